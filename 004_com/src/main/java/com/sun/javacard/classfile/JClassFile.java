package com.sun.javacard.classfile;

import com.sun.javacard.basicstructure.ClassDefinition;
import com.sun.javacard.classfile.attributes.JAttribute;
import com.sun.javacard.classfile.attributes.JSourceFileAttr;
import com.sun.javacard.classfile.constants.JConstant;
import com.sun.javacard.classfile.constants.JConstantClass;
import com.sun.javacard.classfile.constants.JConstantPool;
import com.sun.javacard.converter.PrecheckException;
import com.sun.javacard.converter.util.Notifier;

import java.io.DataInputStream;
import java.io.IOException;

public class JClassFile extends ClassDefinition {
  
 
  //////////////////////////////////////////
  // Fields
  
  private int magic;
  
  private int major_version;
  private int minor_version;
  
  private int this_class_index;
  private int super_class_index;
  
  private JConstantPool constant_pool;
  
  private int[] interface_indexes;
  private String[] interface_names;

  private JField[] fields;
  private JMethod[] methods;
  private JAttribute[] attributes;


  
  //////////////////////////////////////////
  // Accessing
  
  public int getMagic() {
    return magic;
  }
  
  public int getMajorVersion() {
    return major_version;
  }
  
  public int getMinorVersion() {
    return minor_version;
  }
  
  public String[] getInterfaceNames() {
    return interface_names;
  }
  
  public JField[] getFields() {
    return fields;
  }
  
  public JMethod[] getMethods() {
    return methods;
  }
  
  public JConstantPool getConstantPool() {
    return constant_pool;
  }
  
  public JAttribute[] getAttributes() {
    return attributes;
  }




  public JClassFile() {
    super();
  }


  //////////////////////////////////////////
  // Implement

  /**
   * Convert the class's descriptor-string to strings that can be printed
   * out. In order to do this, we need to convert
   *
   * -the class's ConstantClass via the ConstantPool to a ConstantUtf8 String
   * -the super class's ConstantClass via the ConstantPool to a ConstantUtf8 String
   * -a ConstantClass for each interface via the ConstantPool to a ConstantUtf8 String
   */
  public void resolve() throws PrecheckException {
    
    // resolve the ConstantPool
    constant_pool.resolve();
    
    // resolve the class name
    class_name = constant_pool.getConstantClass(this_class_index).getClassName();
    
    // check class/interface for JDK50 features, i.e. assertions and enum types
    checkJDK50Features();
    
    // resolve the super class name
    if (super_class_index != 0x00) {
      super_class_name = (constant_pool.getConstantClass(super_class_index)).getClassName();
    } else {
      super_class_name = null;
    }
    
    // resolve the interface names
    interface_names = new String[interface_indexes.length];
    for (int i = 0; i < interface_names.length; i++) {
      interface_names[i] = (constant_pool.getConstantClass(interface_indexes[i])).getClassName();
    }
    
    // resolve the class's attributes
    for (JAttribute attribute : attributes) {
      attribute.resolve();
      
      // some of the attributes are of further use
      if (attribute instanceof JSourceFileAttr) {
        source_file_name = ((JSourceFileAttr) attribute).getFileName();
      }
    }
    
    // resolve the class's fields
    for (JField field : fields) {
      field.resolve();
    }
    
    // resolve the class's methods
    for (JMethod method : methods) {
      method.resolve();
    }
  }
  
  
  private static final int ACC_ENUM = 0x4000; //16384
  
  private void checkJDK50Features() 
    throws PrecheckException
  {
    
    ////////////////////////////////////////////////////////////
    // detect assertion, i.e., java/lang/AssertionError, if any
    
    final int cpCount = constant_pool.getConstants().length;
    // Any class constant naming AssertionError, even one that is never used, rejects the whole
    // class.
    for (int i = 0; i < cpCount; i++) {
      JConstant constant = constant_pool.getAt(i);
      if (constant instanceof JConstantClass) {
        JConstantClass cls = (JConstantClass) constant;
        if ("java/lang/AssertionError".equals(cls.getClassName())) {
          // error
          Notifier.error("subset.64", 
              new Object[] { class_name.replace('/', '.') });
          throw new PrecheckException();
        }
      }
    } // for constants
    
    
    ////////////////////////////////////////////////////////////
    // detect enum type
    
    int ACC_ENUMR = access_flags & ACC_ENUM;
    if (ACC_ENUMR != 0) {
      // report the enclosing class name, without any inner class suffix
      String name = class_name.replace('/', '.');
      // An index of 0 is skipped so that a name starting with '$' is kept whole.
      int index = name.lastIndexOf('$');
      if (index > 0) name = name.substring(0, index);
      
      // error - enum
      Notifier.error("subset.65", 
          new Object[] { name });
      throw new PrecheckException();
    } // if

  }
  


  /**
   * Reads in class-file order: magic, versions, constant pool, flags, this/super, interfaces,
   * fields, methods, attributes. Names stay unresolved until resolve() runs.
   */
  public void parse(DataInputStream in) throws IOException, PrecheckException {
    magic = in.readInt();
    
    minor_version = in.readUnsignedShort();
    major_version = in.readUnsignedShort();
    
    // read the class's constants from the constant pool
    constant_pool = new JConstantPool(in.readUnsignedShort());
    constant_pool.parse(in);
    
    // get the class modifier flags
    access_flags = in.readUnsignedShort();
    
    this_class_index = in.readUnsignedShort();
    super_class_index = in.readUnsignedShort();
    
    // get all interfaces that the class implements
    interface_indexes = new int[in.readUnsignedShort()];
    for (int i = 0; i < interface_indexes.length; i++) {
      interface_indexes[i] = in.readUnsignedShort();
    }

    // parse fields
    fields = new JField[in.readUnsignedShort()];
    for (int i = 0; i < fields.length; i++) {
      fields[i] = new JField(constant_pool);
      fields[i].parse(in);
    }

    // parse methods
    methods = new JMethod[in.readUnsignedShort()];
    for (int i = 0; i < methods.length; i++) {
      methods[i] = new JMethod(constant_pool);
      methods[i].parse(in);
    }
    
    // parse class or interface attributes
    attributes = new JAttribute[in.readUnsignedShort()];
    int index;
    for(int i = 0; i < attributes.length; i++) {
      index = in.readUnsignedShort();
      
      // The attribute kind is chosen from the name index in the pool, before the pool is resolved.
      attributes[i] = JAttribute.create(constant_pool, index);
      attributes[i].parse(in);
    }
    
  }
  
  public JField getField(String fieldName, String fieldDescriptor) {
    // Needs resolve() to have run first, or the names are null and the comparison throws.
    for (JField field : fields) {
      if (field.getFieldName().equals(fieldName)
          && field.getFieldDescriptor().equals(fieldDescriptor)) {
        return field;
      }
    }
    return null;
  }
  
  /**
   * get JMethod object by the name and descriptor of the method
   * @param methodName name of the method looked for
   * @param methodDescriptor descriptor of the method looked for, e.g. "(SII)I"
   * @return JMethod object if found or null
   */
  public JMethod getMethod(String methodName, String methodDescriptor) {
    for (JMethod method : methods) {
      if (method.getMethodName().equals(methodName)
          && method.getMethodDescriptor().equals(methodDescriptor)) {
        return method;
      }
    }
    
    return null;
  }
  
  public void addMethod(JMethod method) {
    // Grows the array by one on each call, so adding n methods costs O(n²) copying.
    JMethod[] newMethods = new JMethod[methods.length + 1];
    System.arraycopy(methods, 0, newMethods, 0, methods.length);
    newMethods[methods.length] = method;
    methods = newMethods;
  }
 
  
}
