/*
 * Interface-method reference constant; inherits all behaviour from the method-reference
 * superclass.
 */
package com.sun.javacard.classfile.constants;

public class JConstantInterfaceMethodRef extends JConstantMethodRef {
  public JConstantInterfaceMethodRef(JConstantPool parent) {
    // The enclosing constant pool is handed to the superclass.
    super(parent);
  }
}
