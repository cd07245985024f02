package com.sun.javacard.converter.bytecode;

/**
 * Exception carrying a converter context and a flag.
 */
public final class PayloadException extends RuntimeException {
    /** Context in failed operation */
    ConverterContext payload;
    /**
     * False unless the two-argument constructor sets it.
     */
    boolean flagged = false;
    public PayloadException(ConverterContext payload) {
        this.payload = payload;
    }
    public PayloadException(ConverterContext payload, boolean flagged) {
        this.payload = payload;
        this.flagged = flagged;
    }
}
