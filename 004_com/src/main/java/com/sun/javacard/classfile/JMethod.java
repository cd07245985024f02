/*
 * Reads one method entry of a class file, then resolves its name and descriptor through the shared
 * constant pool and picks out its Code and Exceptions attributes. parse must run before resolve.
 * The code and exception queries give null or false until resolve has run. The MethodDefinition
 * constructor instead builds a public abstract method with no pool and no attributes, carrying
 * only a name and descriptor.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.classfile.attributes.JAttribute;
import com.sun.javacard.classfile.attributes.JCodeAttr;
import com.sun.javacard.classfile.attributes.JExceptionsAttr;
import com.sun.javacard.classfile.constants.JConstantPool;
import com.sun.javacard.classfile.instructions.JInstruction;

import java.io.DataInputStream;
import java.io.IOException;

public class JMethod extends MethodDefinition {

  private JConstantPool constant_pool;

  private int name_index;
  private int descriptor_index;
  private JAttribute[] attributes = null;

  // null if the method has no such attribute
  private JCodeAttr code_attr = null;
  /**
   * Null until resolve finds an Exceptions attribute; read by throwsRemoteExceptionOrSuper.
   */
  private JExceptionsAttr exc_attr = null;

  public JCodeAttr getCodeAttr() {
    return code_attr;
  }
  
  /*@ pure @*/ public JInstruction getCode() {
    // A method without a Code attribute, or one not yet resolved, has no instructions.
    if (code_attr == null) {
      return null;
    }
    return code_attr.getCode();
  }
  
  /*@ pure @*/public JAttribute[] getAttributes() {
    return attributes;
  }
  
  public JMethod(JConstantPool constant_pool) {
    super();
    this.constant_pool = constant_pool;
  }
  
  public JMethod(MethodDefinition def) {
    super();
    
    // 0x0001 | 0x0400 = 0x0401; the flags of def are not taken over.
    access_flags = ACC_PUBLIC | ACC_ABSTRACT;
    this.method_name = def.getMethodName();
    descriptor = def.getMethodDescriptor();
    token = 0xff; // no token
  }
  
  public void parse(DataInputStream in) throws IOException {
    // Written straight to the field, so bit 0x0040 is kept here, unlike in setAccessFlags.
    access_flags = in.readUnsignedShort();
    name_index = in.readUnsignedShort();
    descriptor_index = in.readUnsignedShort();
    
    int numberOfAttrs = in.readUnsignedShort();
    
    int index;
    JAttribute attr;
    
    attributes = new JAttribute[numberOfAttrs];
    // The index comes first, then the attribute's own bytes; reading them in another order would
    // misread the stream.
    for (int i = 0; i < numberOfAttrs; i++) {
      index = in.readUnsignedShort();
      attr = JAttribute.create(constant_pool, index);

      attr.parse(in);
      attributes[i] = attr;
    }
    
  }
  
  public void resolve() {
    method_name = constant_pool.getConstantUtf8(name_index).getString();
    descriptor = constant_pool.getConstantUtf8(descriptor_index).getString();
    
    // check for code and exception attribute
    for (JAttribute attr : attributes) {
      attr.resolve();
      // Each attribute is resolved before it is kept; if several Code or Exceptions attributes
      // appear, the last one wins.
      if (attr instanceof JCodeAttr) {
        code_attr = (JCodeAttr) attr;
      } else if (attr instanceof JExceptionsAttr) {
        exc_attr = (JExceptionsAttr) attr;
      }
    } // for attributes
  }
  
  /**
   * Returns whether the method throws one of the following 
   * exceptions described by the Exceptions attribute:
   * <ul>
   *  <li>java.lang.Throwable</li>
   *  <li>java.lang.Exception</li>
   *  <li>java.io.IOException</li>
   *  <li>java.rmi.RemoteException</li>
   * </ul>
   */
  public boolean throwsRemoteExceptionOrSuper() {
    if (exc_attr == null) return false;
    
    // Names are compared in slash-separated form; e.g. "java/lang/Exception" matches,
    // "java/lang/RuntimeException" does not.
    for (String name : exc_attr.getExcNames()) {
      if (name.equals("java/lang/Throwable")  
          || name.equals("java/lang/Exception")
          || name.equals("java/io/IOException")
          || name.equals("java/rmi/RemoteException")) {
        return true;
      }
    }

    return false;
  }
  
  
}
