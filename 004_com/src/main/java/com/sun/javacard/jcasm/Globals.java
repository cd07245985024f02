/*
 * Static state shared across the assembler: debug switches and debug output, error and warning
 * counts, the operating mode and the mask target. Exception table code branches on getMode()
 * against MODE_CAPGEN, so the mode has to be set before output is produced. The counters keep
 * accumulating until resetCounters is called.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.debugcomponent.DebugComponent;

public class Globals {

  // JCASM Globals
  public static final int MAJOR_VERSION = 0;
  public static final int MINOR_VERSION = 55;

  public static boolean debug;
  public static int debugLevel;
  public static int errors;
  public static int warnings;
  public static byte[] outputDebugData;
  public static DebugComponent debugComp;
  /**
   * Only compared against MODE_CAPGEN by the exception table code; any other value, including the
   * default 0, takes the non-CAP path.
   */
  public static int mode;
  /** The mask target set by mask.Main: 3 for cref and cref211, 4 for jref, 0 otherwise. */
  public static int target;

  public static final int MODE_CAPGEN = 1;
  public static final int MODE_MASKGEN = 2;
  /**
   * Has the same value, 3, that target takes for cref.
   */
  public static final int CREF = 3;

  // Accessor methods

  public static byte[] getOutputDebugData() {
    return outputDebugData;
  }

  public static void setOutputDebugData(byte[] outputDebugData) {
    Globals.outputDebugData = outputDebugData;
  }

  public static boolean isDebug() {
    return debug;
  }

  public static void setDebug(boolean debug) {
    Globals.debug = debug;
  }

  public static int getDebugLevel() {
    return debugLevel;
  }

  public static void setDebugLevel(int debugLevel) {
    Globals.debugLevel = debugLevel;
  }

  public static int getErrors() {
    return errors;
  }

  /**
   * Sets the error and warning counts back to zero, for the next package read in the same JVM.
   */
  public static void resetCounters() {
    errors = 0;
    warnings = 0;
  }

  public static void incrementErrors() {
    Globals.errors++;
  }

  public static int getWarnings() {
    return warnings;
  }

  public static void incrementWarnings() {
    Globals.warnings++;
  }

  public static DebugComponent getDebugComp() {
    return debugComp;
  }

  public static void setDebugComp(DebugComponent debugComp) {
    Globals.debugComp = debugComp;
  }

  public static int getMode() {
    return mode;
  }

  public static void setMode(int mode) {
    Globals.mode = mode;
  }
}
