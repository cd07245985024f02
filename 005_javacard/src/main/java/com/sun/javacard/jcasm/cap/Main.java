/*
 * Command-line driver that reads one source file and parses it into a CapPackage through
 * TableEntry's static parser. It then builds a CapWriter, links the program and writes the result
 * to the output file, which is a.jar unless -o names another. Each stage runs only while
 * CardUtils.indentWidth is 0, the count that Formatter's error reporters increment, so a failing
 * stage stops the ones after it. On any error the output file is deleted and the process exits
 * with that count as its status.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.VersionInfo;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.ParseException;
import com.sun.javacard.jcasm.TableEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Main {
  private static boolean noBanner;

  public static void main(String[] argv) {
    File zipName = null;
    String inputFile = null;
    com.sun.javacard.classfile2.CardUtils.fileCount = 1;
    int optionW = 0;
    // Options are read until the first argument without a leading dash. The option -- ends
    // parsing, so the argument after it is the input even if it starts with a dash.
    for (; optionW < argv.length; optionW++) {
      if (!argv[optionW].startsWith("-")) {
        break;
      }
      // Consumes the following argument, decoded with Integer.decode so that 16 and 0x10 both
      // work, into CardUtils.maxErrors; a non-number prints usage and exits.
      if (argv[optionW].equals("-debug")) {
        com.sun.javacard.classfile2.CardUtils.verbose = true;
        try {
          com.sun.javacard.classfile2.CardUtils.maxErrors = Integer
              .decode(argv[++optionW]).intValue();
        } catch (NumberFormatException e) {
          printUsage(true);
        }
      } else if (argv[optionW].equals("-help")) {
        printUsage(false);
        System.exit(0);
      } else if (argv[optionW].equals("-nobanner")) {
        noBanner = true;
      } else if (argv[optionW].equals("-o")) {
        // The exact -o is tested before the prefix case below so that the name is taken from the
        // next argument rather than read as an empty name.
        if (++optionW < argv.length) {
          zipName = new File(argv[optionW]);
        } else {
          printUsage(true);
        }
      } else if (argv[optionW].startsWith("-o")) {
        // Handles the joined form, such as -oout.jar, where the name follows the option directly.
        zipName = new File(argv[optionW].substring(2));
      } else if (argv[optionW].equals("-version")) {
        printBanner();
        System.exit(0);
      } else if (argv[optionW].equals("--")) {
        optionW++;
        break;
      } else {
        // An unknown option is reported, and then usage exits with status 1.
        Formatter.errorFormatted("main.1", new Object[] { argv[optionW] });
        printUsage(true);
      }
    }
    // Only the first non-option argument is used and any further ones are ignored; with none,
    // usage exits.
    if (optionW < argv.length) {
      inputFile = argv[optionW];
    } else {
      printUsage(true);
    }
    File dbgFile = new File(inputFile);
    String dbgName;
    try {
      dbgName = dbgFile.getCanonicalPath();
    } catch (IOException e) {
      dbgName = "";
    }
    int i;
    if (com.sun.javacard.classfile2.CardUtils.verbose
        && (i = dbgName.lastIndexOf(File.pathSeparatorChar)) != -1) {
      dbgName = dbgName.substring(0, i) + "debug.cap";
    }
    if (!noBanner) {
      printBanner();
    }
    try {
      BufferedInputStream cis = new BufferedInputStream(
          new FileInputStream(inputFile));
      new TableEntry(cis);
      TableEntry.fileName = inputFile;
    } catch (FileNotFoundException e) {
      // A missing input file is reported by name and ends the run with status 1 before any
      // parsing.
      Formatter.errorFormatted("main.16", new Object[] { inputFile });
      System.exit(1);
    }
    CapPackage source = null;
    try {
      source = TableEntry.parse();
    } catch (ParseException e) {
      System.err.println(e);
      com.sun.javacard.classfile2.CardUtils.indentWidth++;
    }
    // The count is rechecked after each stage, so a stage that raises it stops the following ones.
    if (com.sun.javacard.classfile2.CardUtils.indentWidth == 0) {
      CapWriter output = new CapWriter(source);
      if (com.sun.javacard.classfile2.CardUtils.indentWidth == 0) {
        CapWriter.linkProgram(source);
        if (com.sun.javacard.classfile2.CardUtils.indentWidth == 0) {
          try {
            if (zipName == null) {
              zipName = new File("a.jar");
            }
            output.writeCap(zipName);
          } catch (Exception e) {
            System.err.println(e);
            com.sun.javacard.classfile2.CardUtils.indentWidth++;
          }
        }
      }
    }
    // The finally makes the process exit with the error count even if deleting the output throws.
    if (com.sun.javacard.classfile2.CardUtils.indentWidth != 0) {
      try {
        zipName.delete();
      } finally {
        System.exit(com.sun.javacard.classfile2.CardUtils.indentWidth);
      }
    }
  }

  /**
   * Prints the usage messages main.10 through main.15; when error is set it exits with status 1,
   * so callers never continue in that case.
   */
  private static void printUsage(boolean error) {
    Formatter.printFormatted("main.10", null);
    Formatter.printFormatted("main.11", null);
    System.err.println("");
    for (int i = 12; i < 16; i++) {
      Formatter.printFormatted("main." + i, null);
    }
    if (error) {
      System.exit(1);
    }
  }

  private static void printBanner() {
    Formatter.println(VersionInfo.getProductName() + " "
        + VersionInfo.getToolName(8) + ", "
        + VersionInfo.getProductVersion() + " "
        + VersionInfo.getToolVersion(8));
    Formatter.println(VersionInfo.getCopyrightBanner());
  }
}
