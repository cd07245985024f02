/*
 * Bundles a CapComponents instance with an ExportLoader in two protected fields that the
 * constructor sets from its arguments.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile.ExportLoader;

/**
 * Pairs a CapComponents instance with its ExportLoader.
 */
public class JcasmClass {

  protected CapComponents classInfo = null;

  protected ExportLoader constantPool = null;

  public JcasmClass(CapComponents classInfo, ExportLoader constantPool) {
    this.classInfo = classInfo;
    this.constantPool = constantPool;
  }
}
