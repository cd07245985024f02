/*
 * Identical in code to JcConstantStaticMethodRef; only the subclass type differs for callers to
 * test.
 */
package com.sun.javacard.jcfile.constants;

public class JcConstantSuperMethodRef extends JcConstantMethodRef {
  public JcConstantSuperMethodRef(String className, String methodName, String descriptor) {
    super(className, methodName, descriptor);
  }
}
