/*
 * Field reference constant that differs from JcConstantStaticFieldRef only by its type; arguments
 * go unchanged to JcConstantFieldRef.
 */
package com.sun.javacard.jcfile.constants;

public class JcConstantInstanceFieldRef extends JcConstantFieldRef {
  public JcConstantInstanceFieldRef(String className, String fieldName, String descriptor) {
    super(className,  fieldName, descriptor);
  }
}
