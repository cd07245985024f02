package com.sun.javacard.converter;

/**
 * ExitConverterException represents an error that signals
 * an abnormal converter termination.
 */
public class ExitConverterException extends ConverterException {
    /**
     * Creates ExitConverterException.
     */
    public ExitConverterException() {
        // As a ConverterException, main handles it like any other reported failure and exits with
        // status 1.
        super();
    }

    /**
     * Creates ExitConverterException with the specified detail message.
     *
     * @param message the detail message.
     */
    public ExitConverterException
        (String message) {
        // The message is passed through to the base exception.
        super(message);
    }
}
