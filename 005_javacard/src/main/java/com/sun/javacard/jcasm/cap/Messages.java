/*
 * Loads the package's message bundle once, when the class is initialized, and formats its patterns
 * with MessageFormat; the public helpers wrap one or two arguments into the array form.
 */
package com.sun.javacard.jcasm.cap;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats localized messages from the cap package resource bundle.
 * 
 */



public final class Messages {
	private static ResourceBundle bundle;
	static {
		PrintStream out = System.out;
		// If the bundle is missing, the lookup throws during class initialization, so the first
		// use of this class fails.
		bundle = ResourceBundle.getBundle("com/sun/javacard/jcasm/cap/MessagesBundle");
	}

	static String getMessage(String key) {
		return (MessageFormat.format(bundle.getString(key), null));
	}

	private static String formatMessage(String key, Object[] args) {
		return MessageFormat.format(bundle.getString(key), args);
	}

	static String formatMessageWithArg(String key, Object o) {
		return formatMessage(key, new Object[] { o });
	}

	static String formatMessageWithArgs(String key, Object arg1, Object arg2) {
		return formatMessage(key, new Object[] { arg1, arg2 });
	}
}
