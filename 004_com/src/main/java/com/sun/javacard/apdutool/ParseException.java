package com.sun.javacard.apdutool;

/**
 * A script statement that does not follow the syntax; the message names the line.
 */
public class ParseException extends Exception {

    /**
     * The message is passed as given; ScriptParser puts the line number into it.
     */
    public ParseException(String message) {
        super(message);
    }
}
