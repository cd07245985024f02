package com.sun.javacard.converter.util;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Static reporter for converter messages. Every key passed with parameters must exist in
 * MessagesBundle, since ResourceBundle.getString throws MissingResourceException for an unknown
 * key.
 */
public class Notifier{
  
  private static final int NO_LINE_NUMBER = -1;
 
  protected static ResourceBundle messages =
    ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");
  protected static boolean no_warn = false;
  protected static boolean no_banner = false;
  /**
   * Writers flush automatically, so each println reaches its stream at once.
   */
  protected static PrintWriter progress_writer =
    new PrintWriter(System.out, true);
  protected static PrintWriter error_writer =
    new PrintWriter(System.err, true);
  protected static PrintWriter output_writer =
    new PrintWriter(System.out, true);
  /**
   * The counts only increase; nothing shown here resets them.
   */
  protected static int error_count = 0;
  protected static int warning_count = 0;
  protected static boolean verbose = false;
  
  
  public static int getErrorCount(){
    return error_count;
  }

  public static int getWarningCount(){
    return warning_count;
  }
  
  public static PrintWriter getProgressWriter(){
    return progress_writer;
  }
  
  public static PrintWriter getErrorWriter(){
    return error_writer;
  }
  
  public static PrintWriter getOutputWriter(){
    return output_writer;
  }
  
  public static void setNoWarningFlag(boolean nof){
    no_warn = nof;
  }
  
  public static boolean getNoWarningFlag(){
    return no_warn;
  }
  
  public static void setNoBannerFlag(boolean nof){
    no_banner = nof;
  }
  
  public static boolean getNoBannerFlag(){
    return no_banner;
  }
  
  public static void setVerboseFlag(boolean bf){
    verbose = bf;
  }
  
  public static boolean getVerboseFlag(){
    return verbose;
  }
  
  public static void setProgressWriter(PrintWriter w){
    progress_writer = w;
  }
  
  public static void setErrorWriter(PrintWriter w){
    error_writer = w;
  }
  
  public static void setOutputWriter(PrintWriter w){
    output_writer = w;
  }
  
  /**
   * no_banner silences everything sent to output_writer, not only the banner; errors and warnings
   * still print.
   */
  public static void newLine(){
    if (!no_banner)
      output_writer.println();
  }
  
  /**
   * Prints out message
   */
  public static void out(String mKey){

    if (!no_banner)
      output_writer.println(text(mKey));

  }
  
  /**
   * Prints out String text
   */
  public static void outPrintLn(String outText){

    if (!no_banner)
      output_writer.println(outText);

  }

  
  /**
   * Prints out message with a single parameter that is
   * inserted at the first placeholder
   */
  public static void out(String key, String param){
    if (!no_banner){
      Object[] params = {param};
      output_writer.println(MessageFormat.format(messages.getString(key),
                                        params));
    }
  }
  
  /**
   * Prints out message with the specified parameters that
   * are inserted successively at the placeholders.
   */
  public static void out(String key, Object[] params){
    if (!no_banner){
      output_writer.println(MessageFormat.format(messages.getString(key),
                                        params));
      
    }
  }
  
  /**
   * The message of a key; the assembler and a few others pass finished text instead of a key,
   * which is printed as it is.
   */
  private static String text(String key){
    return messages.containsKey(key) ? messages.getString(key) : key;
  }

  /**
   * Prints the stack trace of an unexpected failure.
   */
  public static void logStackTrace(Throwable t){
    t.printStackTrace(error_writer);
  }

  /** Prints out message in Java Run Time
   */
  public static void error(int lineNumber, String key){
    // Counted before printing, whatever the line number.
    error_count ++;
    // A line number of 0 or below, NO_LINE_NUMBER included, selects the prefix without a line
    // number.
    if(lineNumber > 0)
      error_writer.print(MessageFormat.format(messages.getString("key.error.linenumber"),String.valueOf(lineNumber)));

    else
      error_writer.print(messages.getString("key.error"));
    // The message is printed as stored, without MessageFormat, so quotes and braces appear as
    // written.
    error_writer.println(text(key));
  }
      
  /** Prints out message in Java Run Time without a line number
   */
  public static void error(String key){
      error(NO_LINE_NUMBER,key);
  } 
  

  
  
  
  
  /** Prints out message with line number and a single parameter in Java Run Time
   */
  public static void error(int lineNumber, String key, String param){
    // Wraps param so that it fills placeholder {0}.
    error(lineNumber, key, new Object [] {param});
  }
  
  /** Prints out message without a line number and with a single parameter in Java Run Time
   */
  public static void error(String key, String param){
    error(NO_LINE_NUMBER,key,param);
  }
   
    /** Prints out message with line number and with the specified parameters
     *that are inserted successively at the placeholders in Java Run Time
     */
    public static void error(int lineNumber, String key, Object [] params){
    error_count ++;
    if(lineNumber > 0)
      error_writer.print(MessageFormat.format(messages.getString("key.error.linenumber"),String.valueOf(lineNumber)));
    
    else
      error_writer.print(messages.getString("key.error"));
    error_writer.println(MessageFormat.format(messages.getString(key),
					      params));
  }
  
    /** Prints out message without a line number and 
     * with the specified parameters that
     * are inserted successively at the placeholders in Java Run Time
     */
  public static void error(String key, Object[] params){
      error(NO_LINE_NUMBER,key,params);
  }


/** Prints out message with a line number in Java Run Time
   */
  public static void warning(int lineNumber,String key){
    warning_count ++;
    // Counted even while warnings are suppressed, so getWarningCount includes warnings that were
    // not printed.
    if (no_warn) return;
    if(lineNumber > 0)
      error_writer.print(MessageFormat.format(messages.getString("key.warning.linenumber"),String.valueOf(lineNumber)));
    
    else
      error_writer.print(messages.getString("key.warning"));
    error_writer.println(text(key));
  }
      /** Prints out message without line number in Java Run Time
   */
  public static void warning(String key){
      warning(NO_LINE_NUMBER,key);
  } 
  

  
  
  
  /**
   * Prints out message with line number and a single parameter in Java Run Time
   */
  public static void warning(int lineNumber, String key, String param){
    warning(lineNumber, key, new Object [] {param});
  }
    /**
   * Prints out message without line number and with a single parameter in Java Run Time
   */
  public static void warning(String key, String param){
      warning(NO_LINE_NUMBER,key,param);
  }
  /** Prints out message with line number and with the specified parameters that
   * are inserted successively at the placeholders in Java Run Time
   */

      public static void warning(int lineNumber, String key, Object[] params){
    warning_count ++;
    if (no_warn) return;
    if(lineNumber > 0)
      error_writer.print(MessageFormat.format(messages.getString("key.warning.linenumber"),String.valueOf(lineNumber)));
    
    else
      error_writer.print(messages.getString("key.warning"));
    error_writer.println(MessageFormat.format(messages.getString(key),
					      params));
  }
  

  /** Prints out message without line number and with the specified parameters that
   * are inserted successively at the placeholders in Java Run Time
   */
  public static void warning(String key, Object[] params){
      warning(NO_LINE_NUMBER,key, params);
  }
  

    /** Prints out message if -verbose flag is present in Java Run Time
   */
  public static void progress(String key){
  // Goes through out, so no_banner also hides progress messages.
  if (verbose) 
      out(key);
  }
  
  /** Prints out message conditioned on -verbose flag in Java Run Time
   */
  public static void progress(String key, String param){
  if (verbose) 
      out(key,param);
  }
  
  /** Prints out message conditioned on -verbose flag and with the specified 
  parameters that are inserted successively at the placeholders in Java Run Time
  */
  public static void progress(String key, Object[] params){
  if (verbose) 
      out(key, params);
  }

  /** Prints out message with line number if -verbose flag is present in Java Run Time
   */
  public static void progress(int lineNumber,String key, String param){
    if (verbose) progress(lineNumber,key, new Object[] {param});
  }
    /** Prints out message with line number and conditioned on -verbose flag with the 
    * specified parameters that are inserted successively at the placeholders in Java Run Time
    */

  public static void progress(int lineNumber,String key, Object[] params){
     // Writes to error_writer with the warning prefixes but does not change warning_count; the
     // line number is passed as an Integer, so a plain {0} is formatted with locale grouping (1234
     // may print as "1,234").
     if (verbose) {
    if(lineNumber > 0)
      error_writer.print(MessageFormat.format(messages.getString("key.warning.linenumber"),Integer.valueOf(lineNumber)));
    
    else
      error_writer.print(messages.getString("key.warning"));
    error_writer.println(MessageFormat.format(messages.getString(key),
					      params));
  }
  
  }
  
}
