/*
 * Same code as JcConstantInstanceFieldRef; only the subclass type tells them apart.
 */
package com.sun.javacard.jcfile.constants;

public class JcConstantStaticFieldRef extends JcConstantFieldRef {
  public JcConstantStaticFieldRef(String className, String fieldName, String descriptor) {
    super(className, fieldName, descriptor);
  }
}
