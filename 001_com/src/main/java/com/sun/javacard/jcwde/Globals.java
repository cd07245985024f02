package com.sun.javacard.jcwde;

import java.util.ResourceBundle;

/**
 * This class contains the Globals
 */

public class Globals {

    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 1;

    /** SimAPDU start up port if not configured. */
    public static final int DEFAULT_PORT = 9025;

    /** Switch for debugging. */
    public static boolean debug = false;

    /** Number of reported errors. */
    public static int errors = 0;

    /** Number of reported warnings. */
    public static int warnings = 0;

    /** System dependent end of line */
    public static String eol =
        System.getProperty("line.separator", "\n"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Loaded when Globals is first used; a missing bundle fails at that point with
     * MissingResourceException, before any message can print.
     */
    public static ResourceBundle _messages =
        ResourceBundle.getBundle("com/sun/javacard/jcwde/MessagesBundle"); //$NON-NLS-1$
}
