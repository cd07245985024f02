/*
 * Method reference distinguished only by its type; all three arguments pass unchanged to
 * JcConstantMethodRef.
 */
package com.sun.javacard.jcfile.constants;

public class JcConstantStaticMethodRef extends JcConstantMethodRef {
  public JcConstantStaticMethodRef(String className, String methodName, String descriptor) {
    super(className, methodName, descriptor);
  }
}
