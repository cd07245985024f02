/*
 * Prints converter messages that are looked up by key in one resource bundle, with all state held
 * in static fields shared by every caller. Informational output goes to standard output, and
 * errors and warnings go to standard error. Both writers flush on each println. Errors and
 * warnings are counted so a caller can check getErrorCount or getWarningCount after a run.
 */
package com.sun.javacard.converter.util;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A utility class for displaying messages to the output streams.
 */
public final class Log {
    private static ResourceBundle messages =
            ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");
    private static boolean warningsSuppressed = false;
    private static boolean infoSuppressed = false;
    private static PrintWriter errorStream =
            new PrintWriter(System.err, true);
    private static PrintWriter infoStream = new PrintWriter(System.out, true);
    private static int errorCount = 0;
    private static int warningCount = 0;
    private static boolean debugEnabled = false;
    
    public static int getErrorCount() {
        return errorCount;
    }
    
    public static int getWarningCount() {
        return warningCount;
    }
    
    public static void suppressWarnings(boolean suppress) {
        warningsSuppressed = true;
    }
    
    public static void suppressInfo(boolean suppress) {
        infoSuppressed = true;
    }
    
    public static void enableDebug(boolean enable) {
        debugEnabled = true;
    }
    
    public static void printNewLine() {
        if (!infoSuppressed)
            infoStream.println();
    }
    
    public static void printLocalized(String key) {
        if (!infoSuppressed)
            infoStream.println(messages.getString(key));
    }
    
    public static void printRaw(String key) {
        if (!infoSuppressed)
            infoStream.println(key);
    }
    
    /**
     * MessageFormat fills numbered placeholders from args; a pattern "File {0} not found" with
     * args {"A.class"} prints "File A.class not found".
     */
    public static void printFormatted(String key, Object[] args) {
        if (!infoSuppressed)
            infoStream.println(MessageFormat.format(messages.getString(key),
                    args));
    }
    
    public static void reportError(String key) {
        // Errors have no suppression flag, so each call both counts and prints.
        errorCount++;
        errorStream.print(messages.getString("key.error"));
        errorStream.println(messages.getString(key));
    }
    
    /**
     * Wraps the single parameter in a one-element array for the Object[] overload.
     */
    public static void reportError(int lineNumber, String key, String parm) {
        reportError(lineNumber, key, new Object[] { parm });
    }
    
    /**
     * -1 means no line number; only values above zero select the line-number prefix key.
     */
    public static void reportError(String key, String parm) {
        reportError(-1, key, parm);
    }
    
    public static void reportError(int lineNumber, String key, Object[] args) {
        errorCount++;
        
        // The prefix is printed without a newline, so the formatted message that follows completes
        // the same line.
        if (lineNumber > 0) {
            errorStream.print(MessageFormat.format
                    (messages.getString("key.error.linenumber"),
                    new String[] { String.valueOf(lineNumber) }));
        } else {
            errorStream.print(messages.getString("key.error"));
        }
        
        errorStream.println(MessageFormat.format(messages.getString(key), args));
    }
    
    public static void reportError(String key, Object[] args) {
        reportError(-1, key, args);
    }
    
    public static void reportWarning(String key) {
        // The count rises before the suppression check, so suppressed warnings are still counted.
        warningCount++;
        if (!warningsSuppressed) {
            errorStream.print(messages.getString("key.warning"));
            errorStream.println(messages.getString(key));
        }
    }
    
    public static void reportWarning(int lineNumber, String key, String parm) {
        reportWarning(lineNumber, key, new Object[] { parm });
    }
    
    /**
     * Private; the public overloads reach it with a line number or with -1.
     */
    private static void reportWarning(int lineNumber, String key, Object[] args) {
        warningCount++;
        if (warningsSuppressed)
            return;
        
        if (lineNumber > 0) {
            errorStream.print(MessageFormat.format
                    (messages.getString("key.warning.linenumber"),
                    new String[] { String.valueOf(lineNumber) }));
        } else {
            errorStream.print(messages.getString("key.warning"));
        }
        errorStream.println(MessageFormat.format(messages.getString(key), args));
    }
        
    public static void reportWarning(String key, Object[] args) {
        reportWarning(-1, key, args);
    }
    
    public static void printDebug(String key) {
        // printLocalized and printFormatted check infoSuppressed, so this debug output is also
        // silenced when info output is suppressed.
        if (debugEnabled)
            printLocalized(key);
    }
    
    public static void printDebug(String key, String parm) {
        if (debugEnabled)
            printFormatted(key, new Object[] { parm });
    }   
    
    public static void printDebug(String key, Object[] args) {
        if (debugEnabled)
            printFormatted(key, args);
    }
    
    public static void printDebug(int lineNumber, String key, String parm) {
        if (debugEnabled)
            printDebug(lineNumber, key, new Object[] { parm });
    }
    
    /**
     * Unlike the overloads without a line number, this writes to the error stream and ignores the
     * info suppression flag.
     */
    public static void printDebug(int lineNumber, String key, Object[] args) {
        if (!debugEnabled)
            return;
        
        if (lineNumber > 0) {
            errorStream.print(MessageFormat.format
                    (messages.getString("key.warning.linenumber"),
                    new String[] { String.valueOf(lineNumber) }));
        } else {
            errorStream.print(messages.getString("key.warning"));
        }
        errorStream.println(MessageFormat.format(messages.getString(key),
                args));
    }
    
}
