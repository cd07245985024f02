/*
 * Reports verification failures and warnings as localized text. Each constructor formats its
 * message key with its arguments through Messages.format and stores the result as the exception
 * message; the int and Object overloads differ only in argument types. The static warning helpers
 * print a message and count it in Messages.numWarning unless noWarn, set by main's -nowarn, turns
 * them off.
 */
package com.sun.javacard.offcardverifier;

/**
 * Unchecked, so the component checks can throw it without declaring it; main catches it per file
 * and exits with code 2.
 */
public class VerifierError extends RuntimeException {

    public VerifierError(String key) {
        super(Messages.format(key));
    }

    public VerifierError(String key, Object[] args) {
        super(Messages.format(key, args));
    }

    public VerifierError(String key, Object arg) {
        super(Messages.format(key, arg));
    }

    public VerifierError(String key, Object arg1, Object arg2) {
        super(Messages.format(key, arg1, arg2));
    }

    public VerifierError(String key, Object arg1, Object arg2, Object arg3) {
        super(Messages.format(key, arg1, arg2, arg3));
    }

    public VerifierError(String key, int arg) {
        super(Messages.format(key, arg));
    }

    public VerifierError(String key, int arg1, int arg2) {
        super(Messages.format(key, arg1, arg2));
    }

    public VerifierError(String key, int arg1, Object arg2) {
        super(Messages.format(key, arg1, arg2));
    }

    public VerifierError(String key, Object arg1, int arg2) {
        super(Messages.format(key, arg1, arg2));
    }

    public VerifierError(String key, int arg1, Object arg2, Object arg3) {
        super(Messages.format(key, arg1, arg2, arg3));
    }

    public VerifierError(String key, Object arg1, int arg2, int arg3) {
        super(Messages.format(key, arg1, arg2, arg3));
    }

    public VerifierError(String key, int arg1, int arg2, int arg3) {
        super(Messages.format(key, arg1, arg2, arg3));
    }

    public VerifierError(String key, int arg1, int arg2, int arg3, int arg4) {
        super(Messages.format(key, arg1, arg2, arg3, arg4));
    }

    public VerifierError(String key, Object arg1, int arg2, int arg3, int arg4, int arg5) {
        super(Messages.format(key, arg1, arg2, arg3, arg4, arg5));
    }
    
    public VerifierError(String key, Object arg1, Object arg2, int arg3, int arg4, int arg5, int arg6) {
        super(Messages.format(key, arg1, arg2, arg3, arg4, arg5, arg6));
    }
       
    /**
     * Counting each printed warning is what lets main report a per-file total after resetting
     * numWarning.
     */
    public static void warning(String key) {
        if (!noWarn) {
            Messages.println(key);
            Messages.numWarning++;
        }
    }

    public static void warning(String key, Object arg1) {
        if (!noWarn) {
            Messages.println(key, arg1);
            Messages.numWarning++;
        }
    }

    public static void warning(String key, Object arg1, Object arg2) {
        if (!noWarn) {
            Messages.println(key, arg1, arg2);
            Messages.numWarning++;
        }
    }

    public static void warning(String key, int arg1) {
        if (!noWarn) {
            Messages.println(key, arg1);
            Messages.numWarning++;
        }
    }
    
    /**
     * Unlike the fixed-argument forms, this one passes args to Messages.warning rather than
     * Messages.println.
     */
    public static void warning(String key, Object... args) {
        if (!noWarn) {
            Messages.warning(key, args);
            Messages.numWarning++;
        }
    }
    
    /**
     * Printed regardless of noWarn and never counted as a warning.
     */
    public static void generalMessage(String key) {
        Messages.println(key);
    }

    /**
     * Static, so once set it silences warnings for every later check in the same process.
     */
    static boolean noWarn = false;
}
