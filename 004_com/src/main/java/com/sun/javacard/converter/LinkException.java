package com.sun.javacard.converter;

/**
 * LinkException represents an conversion activity error, usually attributed 
 * by the failure of successfully linking.  It usually occurs in the context
 * of the conversion of a program as opposed to an implementation bug in the 
 * converter.
 * 
 */
public class LinkException
    extends ConverterException {
    /**
     * Creates LinkException.
     */
    public LinkException() {
	// LinkException and the other ConverterException subclasses are not caught separately in the
	// code shown.
	super();
    }

    /**
     * Creates LinkException with the specified detail message.
     * 
     * @param message the detail message.
     */
    public LinkException(String message) {
	// The message is passed through unchanged to ConverterException.
	super(message);
    }
}
