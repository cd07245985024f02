/*
 * Command-line entry point of the assembler. It parses options, parses one input file into a
 * package, links it and writes the output file, then exits with the error count if anything
 * failed. Options are read until the first argument that does not start with "-" or until "--".
 * The next argument is the input file, and any arguments after it are not read. Each later stage
 * runs only while Globals.errors is zero, and on any error the output file is deleted before exit.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.ParseException;
import com.sun.javacard.jcasm.Parser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("PMD")
/**
 * Class com.sun.javacard.jcasm.cap.Main implements the main class.
 */
public class Main {

  public static boolean noBanner = false;

  public static void main(String[] argv) {

    int i;
    File outFile = null;
    String inFileName = null;

    Globals.mode = 1;

    // Parse the command line args.

    for (i = 0;
         i < argv.length && argv[i].startsWith("-");
         i++) {

      if (argv[i].equals("-debug")) {
        Globals.debug = true;
        // -debug takes the next argument as its level, parsed with Integer.decode, so "0x10" is
        // accepted. A non-numeric value prints usage and exits with status 1.
        try {
          // Parse out the debug level.
          Globals.debugLevel = Integer.decode(argv[++i]).intValue();
        } catch (NumberFormatException nfe) {
          usage(true);
        }
      }

      else if (argv[i].equals("-help")) {
        usage(false);
        System.exit(0);
      }

      else if (argv[i].equals("-nobanner")) {
        noBanner = true;
      }

      else if (argv[i].equals("-o")) {
        // "-o" takes the following argument as the output path. It is tested before the startsWith
        // branch, so the bare form is not treated as an empty attached name.
        if (++i < argv.length) {
          outFile = new File(argv[i]);
        } else {
          usage(true);
        }
      }

      else if (argv[i].startsWith("-o")) {
        // Attached form: "-oout.cap" sets the output to "out.cap".
        outFile = new File(argv[i].substring(2));
      }

      else if (argv[i].equals("-version")) {
        banner();
        System.exit(0);
      }

      // End of options
      else if (argv[i].equals("--")) {
        // Skips past "--", so the next argument is taken as the input file even if it begins with
        // "-".
        i++;
        break;
      }

      else {
        // An unknown option is reported, then usage exits with status 1.
        Msg.error("main.1", new Object[] { argv[i] });
        usage(true);
      }
    }

    // With no input file left, usage prints and exits with status 1.
    if (i < argv.length) {
      inFileName = argv[i++];
    } else {
      usage(true);
    }

    String capfile;
    File inputFile = new File(inFileName);
    try {
      capfile = inputFile.getCanonicalPath();
    } catch (IOException e) {
      // If the canonical path cannot be resolved, an empty string is used.
      capfile = "";
    }

    // Debug cap file name derived from the input path
    if (Globals.debug) {
      Object debugcap = null;
      int pos = capfile.lastIndexOf(File.pathSeparatorChar);
      if (pos == -1) {
        debugcap = "debug.cap";
      } else {
        debugcap = capfile.substring(0, pos) + "debug.cap";
      }
    }
    if (!noBanner)
      banner();

    BufferedInputStream br = null;

    try {

      // Open the input file.
      br = new BufferedInputStream(new FileInputStream(inFileName));
      // The parser keeps its state in static members. PackageDeclaration below is called
      // statically and reads from the stream given here.
      new Parser(br);
      Parser.inputSpec = inFileName;
    } catch (FileNotFoundException fe) {
      Msg.error("main.16", new Object[] { inFileName });
      System.exit(1);
    }

    // There must be a package name.

    JCPackage pkg = null;

    try {
      // A ParseException is printed and counted. pkg then stays null, but the error count keeps
      // the later stages from running.
      pkg = Parser.PackageDeclaration();
    } catch (ParseException pe) {
      System.err.println(pe);
      Globals.errors++;
    }

    // Generate CapFile.

    if (Globals.errors == 0) {
      CapFile t = new CapFile(pkg);

      // Link package and add tokens.

      if (Globals.errors == 0) {
        CapLinker.link(pkg);
      }

      // Generate cap file and debug info
      if (Globals.errors == 0) {
        try {
          if (outFile == null) {
            // Without -o, the output goes to a.jar in the working directory.
            outFile = new File("a.jar");
          }

          ConversionProfile profile = new ConversionProfile();
          // using null Enumeration suppresses adding .class entries into jar
          profile.classes = null;
          // Any exception from generation is printed and counted as an error, which leads to the
          // deletion below.
          t.gen(outFile, profile, null);
        } catch (Exception e) {
          System.err.println(e);
          Globals.errors++;
        }
      }
    }

    // Delete the output file if errors occurred.

    if (Globals.errors != 0) {
      try {
        // The finally block makes sure the process exits with the error count as its status, even
        // if the delete throws.
        outFile.delete();
      } finally {
        System.exit(Globals.errors);
      }
    }
  }

  /**
   * Print a usage message, possibly exiting.
   */
  private static void usage(boolean fail) {
    Msg.info("main.10", null);
    Msg.info("main.11", null);
    System.err.println("");
    // Prints usage messages main.12 through main.15.
    for (int i = 12; i < 16; i++) {
      Msg.info("main." + i, null);
    }

    if (fail) {
      System.exit(1);
    }
  }

  /**
   * Print a banner.
   */
  private static void banner() {
    Msg.info(ToolsVersion.getToolName(8)
        + ToolsVersion.getVersion(8));
    Msg.info(ToolsVersion.getCopyrightBanner());
  }

}
