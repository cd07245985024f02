/*
 * Prints localized messages looked up by key in the MessageBundle resource bundle, with arguments
 * filled in by MessageFormat. warn and error write to err and increment the shared counters in
 * Globals, while info writes to out. The bundle is loaded when the class initializes, so a missing
 * bundle fails on the first use of Msg.
 */
package com.sun.javacard.apdutool;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Message handler class.
 */

public class Msg {
    protected static ResourceBundle messages =ResourceBundle.getBundle("com/sun/javacard/apdutool/MessageBundle");

    public static String eol = System.getProperty("line.separator", "\n");

    protected static PrintStream out = System.out;
    protected static PrintStream err = System.err;

    /**
     * Although this is an instance method, it replaces the static stream shared by every caller.
     */
    public void setOut (PrintStream newOut) {
        out = newOut;
    }
    
    public void setErr (PrintStream newErr) {
        err = newErr;
    }

    public static void warn (String msg) {
	Globals.warnings++;
        err.println(msg);
    }

    public static void warn (String key, Object[] args) {
	Globals.warnings++;
        err.println(MessageFormat.format (messages.getString (key), args));
    }

    public static void error (String msg) {
	Globals.errors++;
        err.println(msg);
    }

    public static void error(Exception e) {
	Globals.errors++;
		err.println(e.getMessage());
	}

    public static void error (String key, Object[] args) {
	Globals.errors++;
        err.println(MessageFormat.format (messages.getString (key), args));
    }

    public static void info (String msg) {
        out.println(msg);
    }
    
    public static void info (String key, Object[] args) {
        out.println(MessageFormat.format (messages.getString (key), args));
    }
    
    /**
     * An unknown key makes getString throw MissingResourceException.
     */
    public static String getMessage (String key) {
        return messages.getString (key);
    }
    
    public static String getMessage (String key, Object[] args) {
        return MessageFormat.format (messages.getString (key), args);
    }

    /**
     * Masking with 0xff turns a negative byte such as -1 into 255, printed as "0xff"; values below
     * 16 get a leading zero, so 10 becomes "0x0a".
     */
    public static String toHexString(byte value) {
	int nvalue = value & 0x0ff;
	if ( nvalue > 0xf)
	    return "0x" + Integer.toHexString(nvalue);
	else
	    return "0x0" + Integer.toHexString(nvalue);
    }
}
