/*
 * Checked exception carrying an optional message and no other state.
 */
package com.sun.javacard.jcasm.cap;

public class CapGenWrapperException extends Exception {
    public CapGenWrapperException() {}
    public CapGenWrapperException(String error) {
        super(error);
    }
}
