package com.sun.javacard.classfile;

import com.sun.javacard.basicstructure.PackageDefinition;
import com.sun.javacard.converter.PrecheckException;
import com.sun.javacard.converter.util.Notifier;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class JPackage extends PackageDefinition {
  
 
  //////////////////////////////////////////
  // Fields
  
  /**class file parse results*/
  private JClassFile[] java_classes;
  
  /*@ pure @*/public JClassFile[] getClasses() {
    return java_classes;
  }
  
  public void setClasses(JClassFile[] java_classes) {
    this.java_classes = java_classes;
  }

  
  
  
  public JPackage(String packageName) {
    super();
    this.package_name = packageName;
  }
  
   /**
   * Parses an array of class files into this package's
   * JClassFile objects.
   * 
   * @param files  the class files
   */
  public void parse(File[] files) throws PrecheckException {
    // The array has one slot per file, but a slot stays null when parsing that file fails with
    // IOException.
    java_classes = new JClassFile[files.length];
    JClassFile jclass;
    
    for (int i = 0; i < files.length; i++) {
      jclass = new JClassFile();
      
      try {
        Notifier.progress("progress.1", files[i].getCanonicalPath());
        // The stream is never closed.
        jclass.parse(new DataInputStream(new BufferedInputStream(new FileInputStream(files[i]))));
        java_classes[i] = jclass;
      } catch (IOException io) {
        // can/should continue
        Notifier.error("converter.1", files[i].getName());
      }
    }
    
  }


  
  /**
   * A null slot left by a failed parse is skipped. The first
   * PrecheckException stops the remaining classes from being resolved.
   */
  public void resolve() throws PrecheckException {
    // resolve each class
    for (JClassFile java_class : java_classes) {
      if (java_class != null) {
        java_class.resolve();
      }
    }
  }
  
  
  /**
   * Classname-based query
   * @param className  the search class name
   * @return <code>JClassFile</code>: the search class object, <code>null</code> otherwise
   */
  public JClassFile getClass(String className) {
    // Returns the first match in file order, so a duplicate class name shadows the later class.
    for (JClassFile c : java_classes) {
      if (c != null && c.getClassName().equals(className)) {
        return c;
      }
    }
    
    return null;
  }
  
  public JMethod getMethod(String className, String methodName, String methodDescriptor) {
    JClassFile clazz = getClass(className);
    if (clazz == null) {
      return null;
    }
    
    for (JMethod method : clazz.getMethods()) {
      if (method.getMethodName().equals(methodName) 
          && method.getMethodDescriptor().equals(methodDescriptor)) {
        return method;
      }
    }
    
    return null;
  }
  
  public JField getField(String className, String fieldName, String fieldDescriptor) {
    JClassFile clazz = getClass(className);
    if (clazz == null) {
      return null;
    }
    
    for (JField field : clazz.getFields()) {
      if (field.getFieldName().equals(fieldName) 
          && field.getFieldDescriptor().equals(fieldDescriptor)) {
        return field;
      }
    }
    
    return null;
  }


}
