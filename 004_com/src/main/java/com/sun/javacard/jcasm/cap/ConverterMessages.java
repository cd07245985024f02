/*
 * Turns message keys into localized text by reading patterns from one resource bundle and filling
 * them in with MessageFormat. Every format overload boxes its int arguments as Integer, packs
 * everything into an Object array and ends in the two-argument array form. Every println overload
 * formats its arguments the same way and writes the line to one shared static stream. The stream
 * is System.out until printTo replaces it.
 */
package com.sun.javacard.jcasm.cap;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ConverterMessages {

    /**
     * The bundle is loaded when the class is initialized, so a missing bundle makes that
     * initialization fail. An unknown key makes getString throw MissingResourceException on every
     * format call.
     */
    private static ResourceBundle messages =
	ResourceBundle.getBundle("com/sun/javacard/jcasm/cap/MessagesBundle");

    /**
     * This static stream is shared by all println overloads, so printTo changes where every later
     * message goes.
     */
    private static PrintStream output = System.out;

    static int numWarning = 0;

    /**
     * The null cast picks the array overload of MessageFormat.format. Any placeholder left in the
     * pattern is then printed as "{0}" instead of being filled. Single quotes are still treated as
     * quoting, so a literal apostrophe has to be doubled in the bundle.
     */
    static String format(String msg) {
        return MessageFormat.format(messages.getString(msg), (Object[]) null);
    }

    /**
     * All other format overloads end here; args fill the placeholders in order, so args[0] goes
     * into {0}.
     */
    static String format(String msg, Object args[]) {
        return MessageFormat.format(messages.getString(msg), args);
    }

    /**
     * A caller whose argument has the static type Object[] gets the array overload instead, and
     * its elements are spread over the placeholders.
     */
    static String format(String msg, Object args) {
        return format(msg, new Object[] {args});
    }

    static  String format(String msg, Object args, Object args1) {
        return format(msg, new Object[] {args, args1});
    }

    static  String format(String msg, Object args, Object args1, Object args2) {
        return format(msg, new Object[] {args, args1, args2});
    }

    /**
     * Boxing as Integer lets MessageFormat format the value as a number, so 1234 in a plain {0}
     * shows with the default locale's grouping, for example "1,234".
     */
    static  String format(String msg, int arg0) {
        return format(msg, new Object[] {new Integer(arg0)});
    }

    static  String format(String msg, int arg0, int arg1) {
	return format(msg, new Object[] {new Integer(arg0),
					 new Integer(arg1)});
    }

    static  String format(String msg, int arg0, Object arg1) {
	return format(msg, new Object[] {new Integer(arg0), arg1});
    }

    static  String format(String msg, Object arg0, int arg1) {
	return format(msg, new Object[] {arg0, new Integer(arg1)});
    }

    static  String format(String msg, int arg0, Object arg1, Object arg2) {
	return format(msg, new Object[] {new Integer(arg0), arg1, arg2});
    }

    static  String format(String msg, Object arg0, int arg1, int arg2) {
	return format(msg, new Object[] {arg0, new Integer(arg1),
					 new Integer(arg2)});
    }

    static  String format(String msg, int arg0, int arg1, int arg2) {
	return format(msg, new Object[] {new Integer(arg0), new Integer(arg1),
					 new Integer(arg2)});
    }

    static  String format(String msg, int arg0, int arg1, int arg2, int arg3) {
	return  format(msg, new Object[] {new Integer(arg0), new Integer(arg1),
					  new Integer(arg2), new Integer(arg3)});
    }

    static  String format(String msg, Object arg0, Object arg1, 
			  int arg2, int arg3) {
	return format(msg, new Object[] {arg0,arg1, new Integer(arg2),
					 new Integer(arg3)});
    }

    static  String format(String msg, Object arg0, int arg1, 
			  int arg2, int arg3, int arg4) {
	return format(msg, new Object[] {arg0, new Integer(arg1),
					 new Integer(arg2), new Integer(arg3),
					 new Integer(arg4)});
    }

    static  String format(String msg, Object arg0, Object arg1, int arg2, 
			  int arg3, int arg4, int arg5) {
	return format(msg, new Object[] {arg0, arg1,  new Integer(arg2),
					 new Integer(arg3), new Integer(arg4),
					 new Integer(arg5)});
    }

    static void printTo(PrintStream ps) {
        output = ps;
    }

    /**
     * Each println formats with the format overload of the same shape and prints the result plus a
     * line separator to output.
     */
    static void println(String msg) {
        output.println(format(msg));
    }

    static void println(String msg, Object args[]) {
        output.println(format(msg, args));
    }

    static void println(String msg, Object args) {
        output.println(format(msg, args));
    }

    static   void println(String msg, Object args, Object args1) {
        output.println(format(msg, args, args1));
    }

    static  void println(String msg, Object args, Object args1, Object args2) {
        output.println(format(msg, args, args1, args2));
    }

    static  void println(String msg, int arg0) {
        output.println(format(msg, arg0));
    }

    static  void println(String msg, int arg0, int arg1) {
	output.println(format(msg, arg0, arg1));
    }

    static  void println(String msg, int arg0, Object arg1) {
	output.println(format(msg, arg0, arg1));
    }

    static  void println(String msg, int arg0, Object arg1, Object arg2) {
	output.println(format(msg, arg0, arg1, arg2));
    }

    static  void println(String msg, int arg0, int arg1, int arg2) {
	output.println(format(msg, arg0, arg1, arg2));
    }

    static  void println(String msg, Object arg0, int arg1, int arg2) {
	output.println(format(msg, arg0, arg1, arg2));
    }

   static  void println(String msg, Object arg0, Object arg1, int arg2, int arg3) {
	output.println(format(msg, arg0, arg1, arg2, arg3));
    }

    static void println(String msg, Object arg0, Object arg1, int arg2, int arg3, int arg4, int arg5) {
	output.println(format(msg, arg0, arg1, arg2, arg3, arg4,arg5));
    }

}
