/*
 * Turns the export files of packages named on the command line into text files. After the banner,
 * leading dash options set the input and output roots, and the first other argument begins the
 * package list. For each package it reads and resolves classdir/<package path>/javacard/<export
 * name>, then prints it to outdir/<package path>/javacard/<name>.tex. Any failure reports an
 * error, prints the counts and exits with status 1. Success prints the counts and exits with 0.
 */
package com.sun.javacard.converter;

import com.sun.javacard.VersionInfo;
import com.sun.javacard.classfile.ExportFile;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.util.CardUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * A program for creating a textual representation of an export file
 */
public class Exp2Text {
  public static void main(String[] args) {
    String classdir = null;
    String outdir = null;

    Log.printNewLine();
    Log.printRaw(VersionInfo.getProductName() + " " + 
      VersionInfo.getToolName(5) + ", " + 
      VersionInfo.getVersionLabel() + " " + 
      VersionInfo.getToolVersion(5));
    Log.printRaw(VersionInfo.getNotice());
    Log.printNewLine();

    // With no arguments, usage is shown and the exit status is 0, not an error.
    if (args.length == 0) {
      printUsage();
      System.exit(0);
    }
    int runningIndex;
    // The scan stops at the first argument not starting with a dash, so runningIndex ends at the
    // first package name.
    for (runningIndex = 0; runningIndex < args.length; runningIndex++) {
      // Command line option
      if (args[ runningIndex ].equals("-classdir") ) {
	      runningIndex++;
	      classdir = args[runningIndex];
      } else if (args[runningIndex].equals("-d")) {
	      runningIndex++;
	      outdir = args[runningIndex];
      } else if (args[runningIndex].equals("-help")) {
	      printUsage();
	      System.exit(0);
      } else {
	      if (args[runningIndex].startsWith("-")) {
	        // Not a package name
          Log.reportError("profile.0", args[runningIndex]);
          printSummary();
          System.exit(1);
      }
      // A package name
	break;
      }
    }

    // we didn't get any package names..
    if (runningIndex == args.length) {
	    // Reached when every argument was taken as an option, as with "-d out" alone.
	    Log.reportError("exp2text.6");
	    printSummary();
	    System.exit(1);
    }

    // The input root defaults to the working directory, and the output root defaults to the input
    // root, so text lands beside the export file.
    if (classdir == null) {
	    classdir = System.getProperty("user.dir");
    }
    if (outdir == null) {
	    outdir = classdir;
    }
    for (int i = runningIndex; i < args.length; i++) {
      // Takes a package name
      String packageName = args[i].replace('.', '/');

      String fname = CardUtils.getExportFileName(packageName);
      // Every dot in the export file name becomes an underscore before ".tex" is added; a name
      // "a.exp" would give "a_exp.tex".
      String outfile = fname.replace('.','_') + ".tex";

      char SLASH = File.separatorChar;

      // Each package gets a fresh ExportFile, so nothing carries over between packages.
      ExportFile export = new ExportFile();
      try {
	      File file;
	      String filename = classdir + 
          SLASH + 
          args[i].replace('.',SLASH) + 
          SLASH + 
          "javacard" +
          SLASH + 
          fname;
	      file = new File(filename);

	      // A missing file, a directory and an unreadable file each get their own message before
	      // any open is tried.
	      if (!file.exists()) {
          Log.reportError("exp2text.0", new String[] {
            fname,
            classdir + 
              SLASH + 
              args[i].replace('.',SLASH) + 
              SLASH + 
              "javacard"
          });
          printSummary();
          System.exit(1);
	      }
	      if (file.isDirectory()) {
                Log.reportError("exp2text.1", new String[] {
		  fname,
                  classdir + 
                    SLASH + 
                    args[i].replace('.',SLASH) + 
                    SLASH + 
                    "javacard"
                });
          printSummary();
          System.exit(1);
        }

	if (!file.canRead()) {
          Log.reportError("exp2text.2", fname);
          printSummary();
          System.exit(1);
	  }

	DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
	// Reading must come before resolve. An exception from either step, including I/O, is reported
	// as the same read failure.
	export.read(in);
	in.close();

	export.resolve();
      } 
      catch (Exception e) {
	Log.reportError("exp2text.4", fname);
        printSummary();
        System.exit(1);
      }
      try {

	// creating the directory.
    File javacardDir = new File(outdir + 
      SLASH + 
      args[i].replace('.',SLASH) + 
      SLASH + 
      "javacard");
	// Parent directories are created as needed, since the output root may differ from the input
	// root.
	if (!javacardDir.exists()) {
	   javacardDir.mkdirs();
	}

	File output = new File(javacardDir, outfile);
	// An existing file that cannot be written is rejected before opening it, which would otherwise
	// truncate it.
	if (output.exists() && !output.canWrite()) {
          Log.reportError("exp2text.3", outfile);
          printSummary();
          System.exit(1);
	}
	PrintWriter out = new PrintWriter(new BufferedOutputStream 
	                                    (new FileOutputStream(output)));
	export.print(out);
      // Closing flushes the buffered writer; without it, the text could stay unwritten.
      out.close();
      } catch (Exception e) {

      e.printStackTrace();

	  Log.reportError("exp2text.5", outfile);
          printSummary();
          System.exit(1);
      }
    }
      printSummary();
      System.exit(0);

  }

  /**
   * Prints usage message
   */
  private static void printUsage() {
    // Prints the seven localized usage lines, keys exp2textusage.0 through exp2textusage.6.
    for (int i = 0; i < 7; i++) {
      Log.printLocalized("exp2textusage." + i);
    }
  }

  /**
   * Prints error summary.
   */
  private static void printSummary() {
    Log.printNewLine();
    Log.printFormatted("out.1",new String[] {
      String.valueOf(Log.getErrorCount()),String.valueOf(Log.getWarningCount())
    });
  }
}
