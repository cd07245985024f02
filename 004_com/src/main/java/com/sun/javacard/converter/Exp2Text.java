/*
 * Turns compiled export files into text files. The arguments are read left to right: -classdir and
 * -d set the input root and the output root, -help prints usage, and the first word without a
 * leading dash starts the list of package names. For each package the export file is read from
 * <classdir>/<package path>/javacard, parsed and resolved by EfExportFile, and written as text
 * under <outdir>/<package path>/javacard. Any failure reports an error, prints the error and
 * warning counts and exits with status 1. Success exits with status 0.
 */
package com.sun.javacard.converter;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.EfExportFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class Exp2Text {

    public static void main(String[] args) {
	String out_path = null;
	String class_root = null;
	String text_file_name = null;

	Notifier.newLine();
        Notifier.outPrintLn
            (ToolsVersion.getToolName(5)+
	     ToolsVersion.getVersion(5));
	Notifier.outPrintLn(ToolsVersion.getCopyrightBanner());
	Notifier.newLine(); 

	// With no arguments the tool only prints usage, and it exits with status 0 rather than 1.
	if (args.length == 0) {
	    usage();
	    System.exit(0);
	}

	int i;
	// The loop breaks at the first word that does not start with a dash, so any dash words after
	// the first package name are taken as package names too.
	for (i=0; i<args.length; i++) {
	    if (args[i].equals("-classdir")) {
		class_root = args[++i];
	    }
	    else if (args[i].equals("-d")) {
		out_path = args[++i];
	    }
	    else if (args[i].equals("-help")) {
		usage();
		System.exit(0);
	    }
	    else if (args[i].startsWith("-")) {
		Notifier.error("profile.0", args[i]);
		outputStatus();
		System.exit(1);
	    }
	    else { // the rest of the options are package names
		break;
	    }
	}

	// Reaching the end means every argument was an option and no package name was given.
	if (i == args.length) {
	    Notifier.error("exp2text.6");
	    outputStatus();
	    System.exit(1);
	}

	// default for both to source path
	if (class_root == null)
	    class_root = System.getProperty("user.dir");
	// This runs after class_root has its default, so with neither option both paths are the
	// working directory.
	if (out_path == null)
	    out_path = class_root;

	for (; i<args.length; i++) {
	    String export_file_path;
	    String export_file_name;

	    export_file_name =
		Names.getExportFileName(args[i].replace('.','/'));
	    // The text file name is the export file name with every dot turned into an underscore,
	    // plus ".tex".
	    text_file_name = export_file_name.replace('.','_') + ".tex";
	    char sep = File.separatorChar;

	    EfExportFile export_file;
	    export_file = new EfExportFile();
	    
	    try {
		// The package name's dots become path separators, so package a.b is looked up under
		// <classdir>/a/b/javacard.
		export_file_path = class_root +
		    sep + args[i].replace('.',sep) +
		    sep + "javacard" + sep + export_file_name;
		File efile = new File(export_file_path);

		// The existence, directory and readability checks each stop the run with their own message
		// before any parsing is tried.
		if (! efile.exists()) {
		    Notifier.error("exp2text.0",
				   new String[] {
				       export_file_name,
				       class_root + sep + args[i].replace('.',sep) +
					   sep + "javacard"});
		    outputStatus();
		    System.exit(1);
		}
		if (efile.isDirectory()) {
		    Notifier.error("exp2text.1",
				   new String[] {
				       export_file_name,
				       class_root + sep + args[i].replace('.',sep) +
					   sep + "javacard"});
		    outputStatus();
		    System.exit(1);
		}
		if (! efile.canRead()) {
		    Notifier.error("exp2text.2",
				   export_file_name);
		    outputStatus();
		    System.exit(1);
		}
		
		// The stream is closed before resolve() runs, so resolve works only on what parse already
		// read; an exception from either one ends in exp2text.4.
		DataInputStream in = new DataInputStream
		    (new BufferedInputStream(new FileInputStream(efile)));
		export_file.parse(in);
		in.close();
		export_file.resolve();

	    } catch (Exception e) {
		Notifier.error("exp2text.4",
			       export_file_name);
		outputStatus();
		System.exit(1);
	    }

	    try {
		File jc_out_path = new File
		    (out_path + sep + args[i].replace('.',sep) +
		     sep + "javacard");
		// The output directory and any missing parents are created on demand.
		if (! jc_out_path.exists())
		    jc_out_path.mkdirs();
		    
		File text_file = new File(jc_out_path, text_file_name);
		// Writability is checked only for a file that already exists; a new file is created by
		// FileOutputStream.
		if (text_file.exists()) {
		    if (! text_file.canWrite()) {
			Notifier.error("exp2text.3", text_file_name);
			outputStatus();
			System.exit(1);
		    }
		}

		PrintWriter text_out = new PrintWriter
		    (new BufferedOutputStream
			(new FileOutputStream(text_file)));
		export_file.toText(text_out);
		text_out.close();

	    } catch (Exception e) {
		e.printStackTrace();
		Notifier.error("exp2text.5",
			       text_file_name);
		outputStatus();
		System.exit(1);
	    }	    
	}

	// Reached only after every named package has been written.
	outputStatus();
	System.exit(0);
    }
    
    public static void usage() {
	// Prints the seven usage lines, keys exp2textusage.0 through exp2textusage.6.
	for (int i=0; i<7; i++) {
	    Notifier.out("exp2textusage."+i);
	}
    }

    public static void outputStatus() {
        Notifier.newLine();  
	Notifier.out("out.1", 
		     new String[] {
			 String.valueOf(Notifier.getErrorCount()),
			 String.valueOf(Notifier.getWarningCount())});
    }
}
