package com.sun.javacard.converter;

/**
 * ConverterInternalError represents a bug in the implementation.
 * When a ConverterInternalError is thrown by the converter, a
 * diagnostic message together with a 'stack trace' is printed.
 *
 */

public class ConverterInternalError extends ConverterError {
    /**
     * Creates ConverterInternalError.
     */
    public ConverterInternalError() {
        // main catches this before ConverterException and prints its stack trace.
        super();
    }
    /**
     * Creates ConverterInternalError with the specified detail message.
     *
     * @param message the detail message.
     */
    public ConverterInternalError(String message) {
        // The message is kept for the printed stack trace.
        super(message);
    }
}
