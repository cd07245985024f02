/*
 * Command-line entry that parses arguments into shared static settings, checks that the CAP path
 * is readable, and optionally sends the script to a file instead of System.out. It then builds a
 * CAP from that path, verifies it and writes the script, flushes both writers and exits. parseArgs
 * must run before processCAP, since it sets capPath, pkgName and scriptWriter.
 */
package com.sun.javacard.scriptgen;

import com.sun.javacard.ToolsVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Main entry point for scriptgen tool.
 */
public class Main {

    private static final int SUCCESS = 0;
    private static final int FAILURE = 1;

    private static String pkgName = null;
    private static String capPath = null;
    private static String scriptPath = null;
    private static boolean nobanner = false;
    private static boolean noBeginEnd = false;

    private static PrintWriter scriptWriter
	= new PrintWriter( System.out, true );

    private static PrintWriter logWriter 
	= new PrintWriter( System.err, true );

    private static ResourceBundle msg = 
	ResourceBundle.getBundle(
		"com/sun/javacard/scriptgen/MessagesBundle" );

    /**
     * The exit status is SUCCESS whenever no exception escapes, including after -help, -version or
     * a rejected argument; only an escaping exception gives FAILURE.
     */
    public static void main(String[] args) {
	try {
	    if( parseArgs(args) == SUCCESS ) {
		processCAP( capPath );
	    }
	    // Flushing matters for -o, because that writer is created without auto-flush.
	    terminate();
	}
	catch( Exception e ) {
	    System.exit( FAILURE );
	}
	System.exit( SUCCESS );
    }

    /**
     * If building the CAP throws, the stack trace is printed and no script or closing banner
     * follows.
     */
    private static void processCAP( String path ) {
	CAP cap = null;
	try {
	    cap = new CAP( path, logWriter, msg, pkgName );
	}
	catch( Exception e ) {
	    e.printStackTrace();
	    return;
	}
	// A script is generated only when verifyCAP returns 0; the closing banner line prints either
	// way unless -nobanner was given, to the log, so that the script stays clean.
	if( cap.verifyCAP() == 0 ) {
	    cap.genScript( scriptWriter, noBeginEnd );
	}
	if( ! nobanner )
	    logWriter.println(msg.getString("Main.02"));
    }
     
    /**
     *  Parse command line arguments.
     */
    static int parseArgs( String[] args ) {
	for( int i = 0; i < args.length; i++ ) {
	    // A value option needs a following argument: a trailing "-o" fails this test and is then
	    // reported by the unknown-option branch.
	    if(args[i].equals("-o") && args.length > i + 1) {
		scriptPath = args[++i];
	    } else if(args[i].equals("-package") && args.length > i + 1) {
		pkgName = args[++i];
	    } else if(args[i].equals("-help")) {
		// Returning FAILURE makes main skip processing but still flush and exit.
		usage();
		return FAILURE;
	    } else if(args[i].equals("-version")) {
		banner();
		return FAILURE;
	    } else if(args[i].equals("-nobanner")) {
		nobanner = true;
	    } else if(args[i].equals("-nobeginend")) {
		noBeginEnd = true;
	    } else if(args[i].startsWith("-")) {
		Object[] msgArgs = {args[i]};
		logWriter.println(MessageFormat.format(msg.getString("Main.badArg"), msgArgs));
		banner();
		return FAILURE;
	    } else {
		// Any argument without a leading dash is the CAP path; a later one replaces an earlier
		// one.
		capPath = args[i];
	    }
	}
	if(capPath == null) {
	    logWriter.println(msg.getString("Main.capPath"));
	    usage();
	    return FAILURE;
	} 
	try{
	    File f = new File(capPath);
	    // canRead is also false when the file does not exist.
	    if( !f.canRead()) {
		Object[] msgArgs = {capPath};
		logWriter.println(MessageFormat.format(msg.getString("Main.access"), msgArgs));
		return FAILURE;
	    }
	}catch(Exception e) {
	    logWriter.println(e);
	    return FAILURE;
	}
	if( scriptPath != null ) {
	    try {
		// The output file is opened only after the CAP path passes its checks.
		scriptWriter = 
		    new PrintWriter( new FileOutputStream(scriptPath) );
	    }catch(Exception e) {
		logWriter.println(e);
		return FAILURE;
	    }
	}
	banner();
	return SUCCESS; 
    }

    /**
     *  Flush writers
     */
    static void terminate() {
	logWriter.flush();
	scriptWriter.flush();
    }
    
    /**
     *  Print the usage statement.
     */
    private static void usage() {
	logWriter.println(msg.getString("Main.10"));
	logWriter.println(msg.getString("Main.11"));
	// Prints keys Main.12 to Main.17.
	for( int i = 12; i < 18; i++ ) {
	    logWriter.println(msg.getString("Main." + i));
	}
    }

    /**
     *  Print the banner
     */
    private static void banner() {
	// The flag is read in argument order, so "-version -nobanner" still prints the banner, because
	// -version returns before -nobanner is seen.
	if( nobanner )
	    return;
	// The banner goes to the log, so that without -o it stays out of the script on System.out.
	logWriter.println(com.sun.javacard.ToolsVersion.getToolName(3) + 
			   com.sun.javacard.ToolsVersion.getVersion(3));
	logWriter.println(com.sun.javacard.ToolsVersion.getCopyrightBanner());
    }
}
