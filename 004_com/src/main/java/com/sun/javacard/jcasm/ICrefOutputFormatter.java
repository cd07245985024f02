package com.sun.javacard.jcasm;

// Gives access to the Cref output formatter's current package
// and its exported reference manager.
public interface ICrefOutputFormatter {

  /**
   * Largest value a signed 16-bit short can hold.
   */
  public static final int METHOD_LIMIT = 32767;

  public ITableManager getExportedRefManager();

  public JCPackage getCurrentPackage();
}
