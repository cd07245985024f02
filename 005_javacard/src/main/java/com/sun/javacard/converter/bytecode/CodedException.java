/*
 * Unchecked exception carrying an integer code, which stays zero when the no-argument constructor
 * is used.
 */
package com.sun.javacard.converter.bytecode;

public final class CodedException extends RuntimeException {
    private int code;
    public CodedException() {}
    public CodedException(int code) {
        this.code = code;
    }
    public final int getCode() {
        return code;
    }
}
