/*
 * Command-line driver that builds a ROM mask from package description files. It reads options into
 * locals and the shared Globals fields, opens an optional reference file, picks an output
 * formatter by the format word, and gathers input names, expanding @list files. Each input is
 * parsed into a package added to one RomMask, which is then linked, formatted, optionally given
 * debug info and written out. Every failure adds to Globals.errors, each later stage runs only
 * while that count is zero, and the process exits with the count as its status.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.ParseException;
import com.sun.javacard.jcasm.Parser;
import com.sun.javacard.jcasm.mask.jrefmask.JrefOutputFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

public class Main {

    /**
     * Name of the per-package debug file looked for in the same directory as each input file.
     */
    static final String PKG_DEBUG_INFO_FILE_NAME = "debug.msk";
    static final String MASK_DEBUG_INFO_FILE_NAME = "maskdebuginfo.zip";
    public static boolean noBanner = false;
    /**
     * Set by -16bit and -32bit; when both are given, the last one on the command line wins.
     */
    public static boolean FLAG_32_BIT = true;

    public static void main(String args[]) {
	String oFileName = "a.out";	// default output file name
	Vector inputFiles = new Vector();
	String format = null;
	String refFileName = null;
	OutputFormatter of = null;
	boolean debuginfo = false;
	Vector debugInfoFiles = new Vector();

	Globals.mode = 2;

	int i;
	// Scanning stops at the first argument not starting with "-", so i is left pointing at the
	// format word.
	for (i = 0; i < args.length && args[i].startsWith("-"); i++) {
	    if (args[i].equals("-debug")) {	// print debug messages
		Globals.debug = true;
		try {
		    i++;
		    // Integer.decode also accepts hex and octal forms, so "-debug 0x10" gives level 16; a
		    // non-number prints usage and exits with 1.
		    Globals.debugLevel = Integer.decode(args[i]).intValue();
		} catch (NumberFormatException nfe) {
		    usage(true);
		}
	    } else if (args[i].equals("-help")) {
		usage(false);
		System.exit(0);
	    } else if (args[i].equals("-debuginfo")) {
		debuginfo = true;
	    } else if (args[i].equals("-16bit")) {
		FLAG_32_BIT = false;
            } else if (args[i].equals("-32bit")) {
                FLAG_32_BIT = true;	    
	    } else if (args[i].equals("-c")) {	// reference mask file name
		i++;
		if (i < args.length) {
		    refFileName = args[i];
		} else {
		    usage(true);
		}
	    } else if (args[i].startsWith("-c")) {
		refFileName = args[i].substring(2);
	    } else if (args[i].equals("-o")) {	// output file name
		i++;
		if (i < args.length) {
		    oFileName = args[i];
		} else {
		    usage(true);
		}
	    } else if (args[i].startsWith("-o")) {
		oFileName = args[i].substring(2);
	    } else if (args[i].equals("-version")) {
		// print version and then exit
		banner();
		System.exit(0);
	    } else if (args[i].equals("--")) {	// end of options
		i++;
		break;
	    } else {
		Msg.error("maskMain.1", new Object[] { args[i] });
		usage(true);
	    }
	}
	if (!noBanner) {
	    banner();
	}

	// Opened before the formatter is chosen because every formatter constructor takes this reader;
	// it stays null without -c.
	BufferedReader refReader = null;
	if (refFileName != null) {
	    try {
		refReader = new BufferedReader(new FileReader(refFileName));
	    } catch (FileNotFoundException e) {
		System.err.println(e);
		System.exit(1);
	    }
	}

	// get output format
	if (i < args.length) {
	    format = args[i++];

	    try {
		if (format.equals("cref")) {
		    // cref and cref211 set the same target, while a51 and size leave Globals.target
		    // unchanged.
		    Globals.target = 3;
		    of = new CrefOutputFormatter(refReader);
                } else if (format.equals("a51")) {
		    of = new A51OutputFormatter(refReader);
		} else if (format.equals("cref211")) {
		    Globals.target = 3;
		    of = new Cref211OutputFormatter(refReader);
		} else if (format.equals("jref")) {
		    Globals.target = 4;
		    of = new JrefOutputFormatter(refReader);
		} else if (format.equals("size")) {
		    of = new SizeOutputFormatter(refReader);
		} 
		else {
		    Msg.error("maskMain.20", new Object[] { format });
		    usage(true);
		}

		// Debug info is only written through the jref formatter, and this check is what makes the
		// later cast to JrefOutputFormatter hold.
		if (debuginfo && !format.equals("jref")) {
		    Msg.error("maskMain.21", null);
		    usage(true);
		}
	    } catch (IOException e) {
		e.printStackTrace();
		System.exit(1);
	    }
	} else {	// no target format specified
	    usage(true);
	}

	for ( ; i < args.length; i++) {
	    // parse input list from file
	    String arg = args[i];
	    // "@list.txt" reads list.txt and adds one input name per non-empty trimmed line.
	    if (arg.startsWith("@")) {
		arg = arg.substring(1);
		readListFromFile(inputFiles, arg);
	    } else {
		inputFiles.addElement(arg);
	    }
	}
	if (inputFiles.size() == 0) {
	    usage(true);
	}

	// Parse and link input package description files.
	RomMask mask = new RomMask();
	BufferedInputStream b = null;
	Parser mp = null;
	JCPackage jcp = null;
	for (Enumeration e = inputFiles.elements(); e.hasMoreElements(); ) {
	    String inputSpec = (String)e.nextElement();
	    try {
		// A missing input is counted and skipped, so the remaining inputs are still parsed and all
		// their errors reported.
		b = new BufferedInputStream(new FileInputStream(inputSpec));
	    } catch (FileNotFoundException fnfe) {
		System.err.println(fnfe);
		Globals.errors++;
		continue;
	    }

	    if (debuginfo) {
		// try to guess name of debug info file
		int x = inputSpec.lastIndexOf(File.separatorChar);
		// Falls back to '/' when the platform separator is absent: for "pkg/a/x.jca", x is 5 and
		// the name is "pkg/a/debug.msk"; with no separator at all, x is -1 and the name is just
		// "debug.msk".
		if (x < 0) {
		    x = inputSpec.lastIndexOf('/');
		}
		String debugFileName =
		    inputSpec.substring(0, x + 1) +
		    PKG_DEBUG_INFO_FILE_NAME;
		debugInfoFiles.add(new File(debugFileName));
	    }

	    // The parser's entry points are called statically, so the first stream creates it and
	    // every later stream resets it with ReInit.
	    if (mp == null) {
		mp = new Parser(b);
	    } else {
		Parser.ReInit(b);
	    }

	    Parser.inputSpec = inputSpec;
	    try {
		jcp = Parser.PackageDeclaration();
		if (Globals.debug) {
		    System.out.println(jcp);
		}
		mask.addPackage(jcp);

		try {
		    b.close();
		} catch (IOException ioe) {
		    ioe.printStackTrace();
		}

	    } catch (ParseException pe) {
		System.err.println(pe);
		Globals.errors++;
	    }
	}

	// Linking runs only if every input parsed cleanly, and formatting only if linking added no
	// errors.
	if (Globals.errors == 0) {
	    MaskLinker.link(mask);
	    if (Globals.errors == 0) {
		of.format(mask);
	    }
	}

	if (Globals.errors == 0) {
	    if (debuginfo) {
		JrefOutputFormatter jof = (JrefOutputFormatter)of;
		jof.writeDebugInfo(debugInfoFiles);
	    }
	}

	// write the output file
	if (Globals.errors == 0) {
	    try {
		OutputStream os;
		// jref output goes into a zip archive, while every other format is written as plain
		// buffered bytes.
		if (format.equals("jref")) {
		    os  = new
			ZipOutputStream(new FileOutputStream(oFileName));
		} else {
		    os = new BufferedOutputStream(new FileOutputStream(oFileName));
		}
		of.write(os);
		os.flush();
		os.close();
	    } catch (IOException e) {
		// A write failure is printed only and does not raise Globals.errors, so the exit status
		// stays 0.
		e.printStackTrace();
	    }
	}
	
	printStatus();
    }

    /**
     * Prints the warning and error counts unless noBanner is set, then exits with the error count
     * as status, so it never returns.
     */
    static void printStatus() {
	if (!noBanner) {
	    Msg.info("maskMain.2",
		new Object[] {
		    new Integer(Globals.warnings),
		    new Integer(Globals.errors) });
	}
	System.exit(Globals.errors);
    }

    /** Print usage information. */
    private static void usage(boolean die){
	Msg.info("maskMain.10", null);
	Msg.info("maskMain.11", null);
	Msg.info("");
	for (int i = 12; i <= 18; i++) {
	    Msg.info("maskMain." + i, null);
	}
	Msg.info("maskMain.22", null);
	// -help passes false and then exits with 0 itself, while every misuse passes true.
	if (die) {
	    System.exit(1);
	}
    }

    /** Print version banner. */
    private static void banner(){
	Msg.info(ToolsVersion.getToolName(4) + ToolsVersion.getVersion(4));
	Msg.info(ToolsVersion.getCopyrightBanner());
    }

    /**
     * Appends to the caller's list; an unreadable file is counted in Globals.errors rather than
     * stopping the run, and blank lines are skipped.
     */
    static void readListFromFile(Vector<String> listv, String fileName) {
	BufferedReader br;
	try {
	    br = new BufferedReader(new FileReader(fileName));
	    String line;
	    while ((line = br.readLine()) != null) {
		line = line.trim();
		if (line.length() > 0) {
		    listv.addElement(line);
		}
	    }
	    br.close();
	} catch (FileNotFoundException fnfe) {
	    System.err.println(fnfe);
	    Globals.errors++;
	} catch (IOException e) {
	    e.printStackTrace();
	    Globals.errors++;
	}
    }
}
