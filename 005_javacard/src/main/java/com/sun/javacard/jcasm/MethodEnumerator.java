/*
 * Walks a MethodInfo array front to back for MethodTable.enumerateMethods; a null array is treated
 * as empty, null slots are returned as they are, and reading past the end throws
 * NoSuchElementException.
 */
package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class MethodEnumerator implements Enumeration {
    private MethodInfo[] methods;

    private int position;

    MethodEnumerator(final MethodInfo[] methods) {
        this.methods = methods;
    }

    public final boolean hasMoreElements() {
        return ((this.methods != null) && (this.position < this.methods.length));
    }

    public final Object nextElement() {
        if ((this.methods != null) && (this.position < this.methods.length)) {
            return this.methods[this.position++];
        } else {
            throw new NoSuchElementException("MethodTableEnumerator");
        } // if ... else
    }
}
