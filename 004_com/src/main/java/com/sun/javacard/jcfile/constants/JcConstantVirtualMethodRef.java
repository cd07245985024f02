/*
 * Another JcConstantMethodRef subtype whose constructor just forwards the class, method name and
 * descriptor.
 */
package com.sun.javacard.jcfile.constants;

public class JcConstantVirtualMethodRef extends JcConstantMethodRef {
  public JcConstantVirtualMethodRef(String className, String methodName, String descriptor) {
    super(className, methodName, descriptor);
  }

}
