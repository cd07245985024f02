/*
 * Uses the same flag handling as the single-file verifier but requires exactly two export-file
 * arguments. The two paths must differ as strings, both must end in ".exp", and both must have the
 * same final name component. Both files are read, then CompareVersion.compare checks them against
 * each other. Any VerifierError prints a severe message with the warning count and exits with
 * status 2.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.offcardverifier.exportfile.CompareVersion;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;

/**
 * Program entry point for revision checking.
 */
class VerifyRev {

  static int verbose = 1; // default verbosity

  public static void main(String[] argv) {

    boolean banner = true;

    // Check for flag parameters

    int i;
    for (i = 0;
	 i<argv.length && argv[i].length()>0 && argv[i].charAt(0)=='-';
	 i++) {
      String s = argv[i];

      if (s.equals("-verbose")) {
	verbose++;
	continue;
      } else if (s.equals("-nobanner")) {
	banner = false;
	continue;
      } else if (s.equals("-nowarn")) {
	VerifierError.noWarn = true;
	continue;
      } else if (s.equals("-help")) {
	printUsage();
	return;
      } else if (s.equals("-version")) {
	Messages.println("MainRev.3",
			 ToolsVersion.getVersion(2));
	Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
	return;
      } else {
	printUsage();
	return;
      }
    }

    // Two arguments must follow the flags, e.g. "-verbose a/x.exp b/x.exp" gives i=1 with length
    // 3.
    if (!(i+2 == argv.length)) {
      printUsage();
      return;
    }

    if (verbose >= 1 && banner) {
      Messages.println("MainRev.3",
		       ToolsVersion.getVersion(2));
      Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
    }

    String ef1_name = argv[i];
    String ef2_name = argv[i+1];
    // Only the literal strings are compared here, not the files they resolve to.
    if (ef1_name.equals(ef2_name)) {
      printUsage();
      return;
    }
    if (!(ef1_name.endsWith(".exp") && ef2_name.endsWith(".exp"))) {
      printUsage();
      return;
    }
    File ef1_file = new File(ef1_name);
    File ef2_file = new File(ef2_name);
    // getName compares the last path component, so "old/pkg.exp" and "new/pkg.exp" pass while
    // "a.exp" and "b.exp" print usage.
    if (! ef1_file.getName().equals(ef2_file.getName())) {
      printUsage();
      return;
    }

    if (verbose >= 1)
      Messages.println("MainRev.4", ef1_name, ef2_name);

    try {
      // Both files are read before comparing, and a failure in either lands in the same handler.
      ExportFile ef1 = ExportFile.readFromFile(ef1_file, false);
      ExportFile ef2 = ExportFile.readFromFile(ef2_file, false);
      CompareVersion.compare(ef1, ef2);
    } catch (VerifierError e) {
      Messages.printSevere("MainRev.2", Messages.numWarning, e.getMessage(),
			   Messages.format("MainRev.7"));
      Runtime.getRuntime().exit(2);
    } 
    Messages.println("MainRev.5", Messages.numWarning);
  }

  private static void printUsage() {
    Messages.println("MainRev.1");
  }
}
