/*
 * Mutable settings shared by the option parser, the converter and the harness. The converter also
 * writes into it: it qualifies sourceEntries paths and sets minorMismatch.
 */
package com.sun.javacard.converter;

import java.io.File;

/**
 * Holds the global converter settings
 */
public final class ConverterOptions {
  public boolean verbose = false;
  public boolean checkExisting = false;
  public boolean writeDebugFiles = false;
  public boolean writeMaskFile = false;
  public boolean strict = false;
  public boolean minorMismatch = false;
  /**
   * A bit mask of outputs: 1 is the CAP file, 2 the export file and 4 the text package file; the
   * converter treats a value of exactly 2 as export-only.
   */
  public int options = 0;
  public boolean deleteOutputs = true;

  public String[] exportedPackages = null;

  public String appletName = null;

  public File[] classPath;
  public String outputDir = null;

  public PackageInfo packageInfo = null;
  public SourceEntry[] sourceEntries = null;

  /**
   * Yields outputDir/<package path>/javacard, the same directory Converter.convert writes into, so
   * packageInfo must be set first.
   */
  public final File getJavacardDir() {
    String val = new String(packageInfo.packageName.replace('/',
	      File.separatorChar) + 
      			       File.separatorChar +
			       "javacard");
 
    return new File(outputDir, val);
  }
}
