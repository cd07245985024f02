/*
 * Formats every verifier message by looking up a key in MessagesBundle and filling its
 * placeholders through MessageFormat, and the println variants print the result to a shared
 * stream. The overloads box int arguments into Integer and put all arguments into an Object array
 * in parameter order, so {0}, {1} and so on in the bundle text follow the argument order of the
 * call. A key missing from the bundle makes getString throw MissingResourceException.
 */
package com.sun.javacard.offcardverifier;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Simple ResourceBundle-based text formatter.  This class is
    used to generate all messages printed by the verifier. */

class Messages {
  /**
   * Loaded once when the class initializes; if the bundle cannot be found, class initialization
   * fails and no message can be printed.
   */
  private static ResourceBundle messages = 
    ResourceBundle.getBundle("com/sun/javacard/offcardverifier/MessagesBundle");
  /**
   * Shared by every println, warning and printSevere call until printTo replaces it.
   */
  private static PrintStream out = System.out;

  static String format(String key) {
    // With null arguments MessageFormat leaves any placeholder in the text as a literal, such as
    // "{0}", and still treats single quotes as quoting characters.
    return MessageFormat.format(messages.getString(key), (Object[]) null);
  }
  static String format(String key, Object[] arg) {
    // Every other format overload ends here, so the lookup and argument order are decided in this
    // one place.
    return MessageFormat.format(messages.getString(key),arg);
  }
  static String format(String key, Object arg) {
    Object[] args = {arg};
    return format(key,args);
  }
  static String format(String key, Object arg1, Object arg2) {
    Object[] args = {arg1,arg2};
    return format(key,args);
  }
  static String format(String key, Object arg1, Object arg2, Object arg3) {
    Object[] args = {arg1,arg2,arg3};
    return format(key,args);
  }
  static String format(String key, int i1) {
    // Integer arguments go through MessageFormat's locale number format when the placeholder has
    // no format type, so 1234 can print as "1,234" in an English locale.
    Object[] args = {new Integer(i1)};
    return format(key,args);
  }
  static String format(String key, int i1, int i2) {
    Object[] args = {new Integer(i1), new Integer(i2)};
    return format(key,args);
  }
  static String format(String key, int i1, Object arg2) {
    Object[] args = {new Integer(i1),arg2};
    return format(key,args);
  }
  static String format(String key, Object arg1, int i2) {
    Object[] args = {arg1, new Integer(i2)};
    return format(key,args);
  }
  static String format(String key, int i1, Object arg2, Object arg3) {
    Object[] args = {new Integer(i1), arg2, arg3};
    return format(key,args);
  }
  static String format(String key, Object arg1, int i1, int i2) {
    Object[] args = {arg1,new Integer(i1),new Integer(i2)};
    return format(key,args);
  }
  static String format(String key, int i1, int i2, int i3) {
    Object[] args = {new Integer(i1),new Integer(i2),new Integer(i3)};
    return format(key,args);
  }
  static String format(String key, int i1, int i2, int i3, int i4) {
    Object[] args = {new Integer(i1),new Integer(i2),new Integer(i3),
                     new Integer(i4)};
    return format(key,args);
  }
  static String format(String key, Object arg1, Object arg2, 
                       int i1, int i2) {
    Object[] args = {arg1,arg2,new Integer(i1),new Integer(i2)};
    return format(key,args);
  }
  static String format(String key, Object arg1, int i1,
                       int i2, int i3, int i4) {
    Object[] args = {arg1,new Integer(i1),new Integer(i2),
                     new Integer(i3),new Integer(i4)};
    return format(key,args);
  }
  static String format(String key, Object arg1, Object arg2, 
                       int i1, int i2, int i3, int i4) {
    Object[] args = {arg1,arg2,new Integer(i1),new Integer(i2),
                     new Integer(i3),new Integer(i4)};
    return format(key,args);
  }
 

  /**
   * Redirects all later output; the previous stream is neither flushed nor closed here.
   */
  static void printTo(PrintStream str) {
    out = str;
  }

  static void println(String key) {
    out.println(format(key));
  }

  static void println(String key, Object[] arg) {
    out.println(format(key,arg));
  }

  static void println(String key, Object arg) {
    out.println(format(key,arg));
  }
  
  static void println(String key, Object arg1, Object arg2) {
    out.println(format(key,arg1,arg2));
  }

  static void println(String key, Object arg1, Object arg2, Object arg3) {
    out.println(format(key,arg1,arg2,arg3));
  }

  static void println(String key, int i1) {
    out.println(format(key,i1));
  }

  static void println(String key, int i1, int i2) {
    out.println(format(key,i1,i2));
  }

  static void println(String key, int i1, Object arg2) {
    out.println(format(key,i1,arg2));
  }

  static void println(String key, int i1, Object arg2, Object arg3) {
    out.println(format(key,i1,arg2,arg3));
  }

  static void println(String key, int i1, int i2, int i3) {
    out.println(format(key,i1,i2,i3));
  }

  static void println(String key, Object arg1, int i1, int i2) {
    out.println(format(key,arg1,i1,i2));
  }

  static void println(String key, Object arg1, Object arg2, int i1, int i2) {
    out.println(format(key,arg1,arg2,i1,i2));
  }

  static void println(String key, 
                      Object arg1, Object arg2, int i1, int i2, int i3, int i4) {
    out.println(format(key,arg1,arg2,i1,i2,i3,i4));
  }

  /**
   * Prints a warning; the caller counts it.
   */
  static void warning(String key, Object... args) {
    // Varargs go straight to the array overload; a call with no arguments passes an empty array,
    // so placeholders print literally.
    out.println(format(key, args));
  }

  /**
   * Prints the message that ends a run on an error: the key's text takes the number of warnings
   * so far, the error message and the trailer.
   */
  static void printSevere(String key, int numWarnings, String msg, String trailer) {
    // The bundle text sees the warning count as {0}, the error message as {1} and the trailer as
    // {2}.
    out.println(format(key, new Object[] {Integer.valueOf(numWarnings), msg, trailer}));
  }

  /**
   * Only declared and initialized here; no method of this class changes it.
   */
  static int numWarning = 0;

  /** Print string as is without looking up message bundle. */
  static void exactPrintLn(String msg) {
    // Skips both the bundle and MessageFormat, so braces and quotes print exactly as given.
    out.println(msg);
  }
}
