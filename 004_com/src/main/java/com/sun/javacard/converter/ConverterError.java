package com.sun.javacard.converter;

/**
 * ConverterError is the superclass of all errors
 * thrown by the converter.
 */
public class ConverterError extends Error {
    /**
     * Creates ConverterError.
     */
    public ConverterError() {
        // The base of converter errors, so catching ConverterError also catches
        // ConverterInternalError.
        super();
    }

    /**
     * Creates ConverterError with the specified detail message.
     *
     * @param message the detail message.
     */
    public ConverterError(String message) {
        // As an Error it is not caught by handlers for Exception.
        super(message);
    }
}
