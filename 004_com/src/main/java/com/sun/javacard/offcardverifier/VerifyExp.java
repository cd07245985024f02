/*
 * Parses leading dash-prefixed flags, then requires exactly one remaining argument ending in
 * ".exp", reads it as an export file and verifies it. -verbose raises the shared verbosity,
 * -nobanner hides the banner and -nowarn sets VerifierError.noWarn; -help, -version or any unknown
 * flag prints and returns at once. A VerifierError from reading or verifying prints a severe
 * message with the warning count and exits with status 2; otherwise the warning count is printed.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;

/**
 * Program entry point for export file verification.
 */
class VerifyExp {

  static int verbose = 1; // default verbosity

  public static void main(String[] argv) {

    boolean banner = true;

    // Check for flag parameters

    int i;
    // The length check stops an empty argument from reaching charAt; such an argument ends flag
    // parsing instead.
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
	Messages.println("MainExp.3",
			 ToolsVersion.getVersion(2));
	Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
	return;
      } else {
	printUsage();
	return;
      }
    }

    // Exactly one argument must follow the flags, e.g. "-nowarn a.exp" leaves i=1 with length 2.
    if (!(i+1 == argv.length)) {
      printUsage();
      return;
    }

    // verbose starts at 1, so the banner prints unless -nobanner is given.
    if (verbose >= 1 && banner) {
      Messages.println("MainExp.3",
		       ToolsVersion.getVersion(2));
      Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
    }

    String ef_name = argv[i];
    if (!ef_name.endsWith(".exp")) {
      printUsage();
      return;
    }
    File ef_file = new File(ef_name);

    if (verbose >= 1)
      Messages.println("MainExp.4", ef_name);

    try {
      ExportFile ef = ExportFile.readFromFile(ef_file, false);
      ef.verify();
    } catch (VerifierError e) {
      Messages.printSevere("MainExp.2", Messages.numWarning, e.getMessage(),
			   Messages.format("MainExp.6"));
      Runtime.getRuntime().exit(2);
    } 
    Messages.println("MainExp.5", Messages.numWarning);
  }

  private static void printUsage() {
    Messages.println("MainExp.1");
  }
}
