/*
 * Enumerates the elements of a Vector and treats a null Vector as an empty one, so callers can
 * walk an optional list without a null check.
 */
package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

final class VectorEnumerator implements Enumeration {

    private Enumeration e;

    public final boolean hasMoreElements() {
        if (e == null) {
            return false;
        } else {
            return e.hasMoreElements();
        }
    }
    
    public final Object nextElement() {
        // A null vector has no elements, so this throws just as an exhausted Enumeration does.
        if ( e == null ) {
            throw new NoSuchElementException("OperandEnumerator");
        } else {
            return e.nextElement();
        }    
    }

    VectorEnumerator(Vector vector) {
        if ( vector != null ) {
            e = vector.elements();
        }    
    }
}
