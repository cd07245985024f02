package com.oracle.javacard.jcdebugproxy;

/**
 * A CAP file without a Debug component.
 */
public class DebugComponentMissingException extends Exception {

    public DebugComponentMissingException(String message, String capName) {
        super(message);
    }
}
