package com.sun.javacard.converter;

/**
 * Marker subtype of ConverterException, so any handler that catches ConverterException also
 * catches this one.
 */
public class ConversionException extends ConverterException {

    public ConversionException() {
        super();
    }

    public ConversionException(String message) {
        super(message);
    }
}
