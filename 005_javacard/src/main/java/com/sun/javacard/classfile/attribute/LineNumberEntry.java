/*
 * Pairs a code byte offset with the source line starting there; the fields are package-visible for
 * the table's lookup.
 */
package com.sun.javacard.classfile.attribute;

public final class LineNumberEntry {
    int startPc;
    int lineNumber;

    public LineNumberEntry(final int startPc, final int lineNumber) {
        this.startPc = startPc;
        this.lineNumber = lineNumber;
    }
}
