/*
 * Maps an object to an integer reference; ExceptionTableEntry uses it for classes outside the
 * current package.
 */
package com.sun.javacard.jcasm;

public interface ITableManager {

  public int getExportedReference(Object obj);
}
