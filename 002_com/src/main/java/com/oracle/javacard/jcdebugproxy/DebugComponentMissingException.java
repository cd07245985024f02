package com.oracle.javacard.jcdebugproxy;

/**
 * A CAP file without a Debug component.
 */
public class DebugComponentMissingException extends Exception {

    private final String capName;

    public DebugComponentMissingException(String message, String capName) {
        super(message);
        this.capName = capName;
    }

    public String getCapName() {
        return capName;
    }
}
