/*
 * Reads one field entry of a class file and then turns its indexes into text through the constant
 * pool that JClassFile.parse hands to each field. parse must run before resolve, because resolve
 * reads the indexes and attributes that parse stores. For a static field whose descriptor is one
 * of B, I, S or Z and which has a ConstantValue attribute, resolve also stores the integer
 * constant in the inherited value array.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.basicstructure.FieldDefinition;
import com.sun.javacard.classfile.attributes.JAttribute;
import com.sun.javacard.classfile.attributes.JConstantValueAttr;
import com.sun.javacard.classfile.constants.JConstant;
import com.sun.javacard.classfile.constants.JConstantInteger;
import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

public class JField extends FieldDefinition {
  
  private JConstantPool constant_pool;
  
  private int name_index;
  private int descriptor_index;
  private JAttribute[] attributes;
  private JConstant constant;

  public JConstant getConstant() {
    return constant;
  }
  

  public JField(JConstantPool constant_pool) {
    super();
    this.constant_pool = constant_pool;
  }
  
  public void parse(DataInputStream in) throws IOException {
    access_flags = in.readUnsignedShort();
    name_index = in.readUnsignedShort();
    descriptor_index = in.readUnsignedShort();
    
    int count = in.readUnsignedShort();
    
    JAttribute attr;
    int index;
    attributes = new JAttribute[count];
    // Each attribute starts with a pool index; JAttribute.create builds the attribute object from
    // it and parse then reads that attribute's own bytes, so this order keeps the loop aligned
    // with the stream.
    for (int i = 0; i < count; i++) {
      index = in.readUnsignedShort();
      attr = JAttribute.create(constant_pool, index);
      attr.parse(in);
      attributes[i] = attr;
    }
  }
  
  public void resolve() {
    field_name = constant_pool.getConstantUtf8(name_index).getString();
    descriptor = constant_pool.getConstantUtf8(descriptor_index).getString();
    
    // check for constant field -> handle it here already
    if (Modifier.isStatic(access_flags)) {
      for (JAttribute attr : attributes){
        if (attr instanceof JConstantValueAttr) {
          // Only one-character descriptors can be primitive; e.g. "S" with a constant of 42 gives
          // value {42}, while "J" or "Ljava/lang/String;" leave value untouched.
          if (descriptor.length() == 1) {
            switch (descriptor.charAt(0)) {
              case 'B':
              case 'I':
              case 'S':
              case 'Z':
                /*
                 * a "static final" byte, int, short or boolean: keep its
                 * constant value for the later checks
                 */
                value = new int[1];
                
                JConstantInteger constant = constant_pool.getConstantInteger(((JConstantValueAttr) attr).
                    getValueIndex());
                if (constant != null) {
                  value[0] = constant.getInt();
                } else {
                  // A ConstantValue index that does not yield an integer constant ends resolution
                  // with ClassFormatError.
                  throw new  ClassFormatError();
                }
                // Stops at the first matching attribute, so later attributes are not examined.
                return;
            }
          }
        }
      }
    }
    
  }
  
}
