/*
 * Wraps a JCToolsLogger with integer verbosity levels 0 to 9 that index a table of
 * java.util.logging levels; the starting level comes from the debug.proxy.loglevel system
 * property, defaulting to 2 (WARNING), and the four logging methods behave identically.
 */
package com.sun.javacard.debugproxy;

import com.sun.javacard.tools.util.JCToolsLogger;

import java.util.logging.Level;

public class Log {

     static JCToolsLogger LOGGER  =
        JCToolsLogger.getLogger("com.sun.javacard.debugproxy");


    /**
     * Indexes 8 and 9 both map to ALL; an index outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException in every method here.
     */
    static Level[] levels = {Level.OFF, Level.SEVERE, Level.WARNING,  Level.INFO,
        Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST, Level.ALL, Level.ALL};

    public static final int level = Integer.getInteger("debug.proxy.loglevel", 2);

    public static void setLogLevel(int level) {
        LOGGER.setLevel(levels[level]);
    }


    static {
        setLogLevel(level);
    }

    public static void LOG(int level, String s) {
        LOGGER.log(levels[level], s);
    }


    public static void LOGE(int level, String s) {
        LOGGER.log(levels[level], s);
    }

    public static void LOGN(int level, String s) {
        LOGGER.log(levels[level], s);
    }


    public static void LOGNE(int level, String s) {
        LOGGER.log(levels[level], s);
    }
}
