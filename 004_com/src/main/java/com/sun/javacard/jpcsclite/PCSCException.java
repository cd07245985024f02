package com.sun.javacard.jpcsclite;

/**
 * The PCSCException wraps the PC/SC error codes from the PC/SC library. 
 * The Java classes can then interact with the PC/SC subsystem in an object-oriented way.
 */ 
public class PCSCException extends Exception {

    /**
     * This stays 0 for the message-only constructors, and 0 means no code is appended to the
     * message.
     */
    private int reason;

    /**
     * Constructs a new exception with no detail message.
     */
    public PCSCException() {
        super();
    }

    /**
     * Constructs a new exception with the specified detail message.
     * @param s detail message string for this instance
     */
    public PCSCException(String s) {
        super(s);
    }

    /**
     * Constructs an exception with a message string and a return code.
     * @param msg detail message string for this instance
     * @param rv return code for this instance
     */
    public PCSCException(String msg, int rv) {
        super(msg);
        reason = rv;
    }

    /**
     * Returns the return code from the PC/SC system call that resulted in this Exception.
     * @return the error/reason/return code
     */
    public final int getReason() {
        return this.reason;
    }

    /**
     * Returns stringified message for this exception.
     * @return message string
     */
    public final String getMessage() {
        String msg;
        msg = super.getMessage();

        // StringifyError is native, so this needs the JNI library to be loaded. Example: message
        // "connect()" with reason 31 gives "connect(): 0x1f, " followed by the native text for 31.
        // A reason of 0 returns the bare message.
        return (reason == 0) ? msg : msg + ": 0x" + Integer.toHexString(reason) + ", "
                + ConnectionType.StringifyError(reason);
    }

    public final String toString() {
        String msg;
        msg = super.getMessage();

        // Unlike Throwable.toString(), no class name is prefixed, so the output is the same as
        // getMessage().
        return (reason == 0) ? msg : msg + ": 0x" + Integer.toHexString(reason) + ", "
                + ConnectionType.StringifyError(reason);
    }
}
