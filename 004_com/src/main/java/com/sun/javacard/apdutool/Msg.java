/*
 * Static helpers that print or return messages from the MessagesBundle resource bundle, filling
 * arguments in with MessageFormat; warn and error write to the err stream and info to the out
 * stream. The one-argument warn, error and info print their string as given, while the
 * two-argument forms and getMessage treat it as a bundle key.
 */
package com.sun.javacard.apdutool;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Msg {
	
	protected static ResourceBundle messages = 
                ResourceBundle.getBundle("com/sun/javacard/apdutool/MessagesBundle");
	
	public static String eol = System.getProperty("line.separator", "\n");
	
	protected static PrintStream out = System.out;
	
	protected static PrintStream err = System.err;

	/**
	 * These instance methods replace the shared static streams, so the change applies to every
	 * caller of Msg.
	 */
	public void setOut(PrintStream stream){ out = stream;	}
	
	public void setErr(PrintStream stream){ err = stream;	}
	
	public static void warn(String code) {
		err.println(code);
	}

	public static void warn(String code, Object[] args) {
		err.println(MessageFormat.format(messages.getString(code),args));
	}
	
	public static void error(String code) {
		err.println(code);
	}

	public static void error(Exception e) {
		err.println(e.getMessage());
	}

	public static void error(String code, Object[] args) {
		err.println(MessageFormat.format(messages.getString(code),args));
	}

	public static void info(String code) {
		out.println(code);
	}

	public static void info(String code, Object[] args) {
		out.println(MessageFormat.format(messages.getString(code),args));
	}

	public static String getMessage(String code) {
		return messages.getString(code);
	}

	public static String getMessage(String code, Object[] args) {
		return MessageFormat.format(messages.getString(code),args);
	}

	/**
	 * Gives two lowercase hex digits after "0x": masking turns (byte)0xA5, which is -91, into 165
	 * and prints "0xa5", while 5 gives "0x05".
	 */
	public static String toHexString(byte b) {
		int i = (int)b;
		i = i & 0xFF; 
		if ( i > 0x0F )
			return "0x" + Integer.toHexString(i);
		else
			return "0x0" + Integer.toHexString(i);
	}

}
