package com.sun.javacard.offcardverifier;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Provides functions all the classes in the verifier can use to
 * format and print localized messages.
 */
final class Messages
{
	/** the resource bundle containing the messages */
	private static ResourceBundle bundle = ResourceBundle.getBundle(
			"com/sun/javacard/offcardverifier/MessagesBundle");
	
	/** the PrintStream used to print messages */
	private static PrintStream output = System.out;
	
	/** verbosity level, 0 by default */
	static int verbosity = 0;
	
	/**
	 * Returns the localized message for a key with no arguments
	 */
	static String format( String key )
	{
		// Even with no arguments the text passes through MessageFormat, so single quotes and
		// braces in the bundle follow its quoting rules.
		return MessageFormat.format(bundle.getString(key), null);
	}
	
	/**
	 * Returns the localized messages from a key with multiple arguments to be
	 * inserted.
	 */
	static String formatArgs( String key, Object[] args )
	{
		// A key missing from the bundle makes getString throw MissingResourceException.
		return MessageFormat.format(bundle.getString(key), args);
	}
	
	/**
	 * Returns the localized messages from a key with a single argument
	 */
	static String formatOne( String key, Object a )
	{
		return formatArgs(key, new Object[]{a});
	}
	
	/**
	 * Returns the localized messages from a key with two arguments
	 */
	static String formatTwo( String key, Object a, Object b )
	{
		return formatArgs(key, new Object[]{a, b});
	}
	
	/**
	 * Returns the localized messages from a key with three arguments
	 */
	static String formatThree( String key, Object a, Object b, Object c )
	{
		return formatArgs(key, new Object[]{a, b, c});
	}
	
	/**
	 * Returns the localized messages from a key and single int argument
	 */
	static String formatInt( String key, int a )
	{
		// MessageFormat formats numbers with locale grouping, so 12345 may print as "12,345".
		return formatArgs(key, new Object[]{new Integer(a)});
	}
	
	/**
	 * Returns the localized messages from a key and two int argument
	 */
	static String formatTwoInts( String key, int a, int b )
	{
		return formatArgs(key, new Object[]{new Integer(a), new Integer(b)});
	}
	
	/**
	 * Returns the localized messages from a key, a single int and a single
	 * Object argument
	 */
	static String formatIntObject( String key, int a, Object b )
	{
		return formatArgs(key, new Object[]{new Integer(a), b});
	}
	
	/**
	 * Returns the localized messages from a key, a single Object and a single
	 * int argument
	 */
	static String formatObjectInt( String key, Object a, int b )
	{
		return formatArgs(key, new Object[]{a, new Integer(b)});
	}
	
	/**
	 * Returns the localized messages from a key, a single int and two
	 * Object arguments
	 */
	static String formatIntTwoObjects( String key, int a, Object b, Object c )
	{
		return formatArgs(key, new Object[]{new Integer(a), b, c});
	}
	
	/**
	 * Returns the localized messages from a key, a single Object and two
	 * int arguments
	 */
	static String formatObjectTwoInts( String key, Object a, int b, int c )
	{
		return formatArgs(key, new Object[]{a, new Integer(b), new Integer(c)});
	}
	
	/**
	 * Returns the localized messages from a key and three int arguments
	 */
	static String formatThreeInts( String key, int a, int b, int c )
	{
		return formatArgs(key, new Object[]{new Integer(a), new Integer(b),
			new Integer(c)});
	}
	
	/**
	 * Returns a formatted messages from a key, given 6 arguments
	 */
	static String formatMessage( String key, Object a, Object b,
			int c, int d, int e, int f )
	{
		// The argument order a, b, c, d, e, f maps to placeholders {0} to {5}.
		return formatArgs(key, new Object[]{a, b, new Integer(c),
			new Integer(d), new Integer(e), new Integer(f)});
	}
	
	/**
	 * Tells the Messages class to use this stream for outputting messages.
	 * Replaces the default stream.
	 */
	 static void setOutput(PrintStream out)
	 {
		 // Affects every later print from any class. A null stream fails on the next print.
		 output = out;
	 }
	
	/** Prints a single instance of a string */
	static void println( String key )
	{
		output.println(format(key));
	}
	
	/** prints a string formatted by more than one entry */
	static void printArgs( String key, Object[] args )
	{
		output.println(formatArgs(key, args));
	}
	
	/** prints a single-argument format to the output stream */
	static void printOne( String key, Object arg )
	{
		output.println(formatOne(key, arg));
	}
	
	/** prints a two-argument format to the output stream */
	static void printTwo( String key, Object one, Object two )
	{
		output.println(formatTwo(key, one, two));
	}
	
	/** Prints a formatted string using an integer argument */
	static void printInt( String key, int a )
	{
		output.println(formatInt(key, a));
	}
	
	/** Prints a string formatted using an int and two Objects */
	static void printIntTwo( String key, int i, Object a, Object b )
	{
		output.println(formatIntTwoObjects(key, i, a, b));
	}
	
	/** Prints a formatted string using four arguments */
	static void printFive( String key, Object a, Object b, int c, int d )
	{
		// Despite the name, only four arguments are passed, filling {0} to {3}.
		output.println(formatArgs(key, new Object[]{a, b, new Integer(c),
			new Integer(d)}));
	}
	/** Prints a formatted string using six arguments */
	static void printMessage( String key, Object a, Object b,
			int c, int d, int e, int f )
	{
		output.println(formatMessage(key, a, b, c, d, e, f));
	}
	
	/**
	 * Prints an already formatted line to the output stream
	 */
	static void printLine(String line) {
		output.println(line);
	}
}
