/*
 * Checked exception with no fields, thrown by CapWriter.convertProgram when conversion fails.
 */
package com.sun.javacard.jcasm.cap;

public final class CapException extends Exception {
}
