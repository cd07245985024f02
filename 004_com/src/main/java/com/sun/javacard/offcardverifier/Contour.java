/*
 * Holds an immutable stack of basic block ids for nested try blocks, with the innermost id at
 * index 0. Pushing is done by the two-argument constructor, which copies the base into a new array
 * behind the new id. popUpto removes entries from that front end. equals and hashCode compare the
 * whole sequence in order, so contours can serve as map keys.
 */
package com.sun.javacard.offcardverifier;

import java.util.Arrays;

/**
 * A Contour is a list of integer basic block ids representing
 * a sequence of nested try blocks.
 */
class Contour {
    int[] substack;

    static Contour empty = new Contour();

    Contour(int[] a) {
	substack = a;
    }
    
    Contour() {
	substack = new int[0];
    }
    
    Contour(int a, Contour base) {
	substack = new int[1 + base.substack.length];
        substack[0] = a;
        System.arraycopy(base.substack, 0,
                    substack, 1,
                    base.substack.length);
    }
    
    boolean contains(int a) {
	for (int i : substack) {
	    if (i == a) {
		return true;
	    }
	}
        return false;
    }
    
    // Return the stack without a and items above it -- or null if a is not
    // in the stack.
    Contour popUpto(int a) {
        // For {5,3,8}, popUpto(3) returns {8}, popUpto(8) returns the shared empty contour, and
        // popUpto(9) returns null.
        int i = 0;
        for (; i < substack.length
                  && substack[i] != a; i++);
        if (i == substack.length) {
	    return null;
	}
        if (i == substack.length - 1) {
	    return empty;
	}
	int[] bslice = new int[substack.length - i - 1];
        System.arraycopy(substack, i + 1, bslice , 0, bslice.length);
        return new Contour(bslice);
    }
    
    public boolean equals(Object obj) {
	if (obj == null || !(obj instanceof Contour)) {
	    return false;
	} else {
            Contour bi = (Contour) obj;
            return Arrays.equals(substack, bi.substack);
        }
    }
    
    public int hashCode() {
	int h = 0;
        for (int i : substack) {
	    h = h * 13 + i;
	}
        return h;
    }
    
    public String toString() {
	// An empty contour prints as the empty string, and others print as {5,3,8}.
	if (substack.length == 0) {
	    return "";
	} else {
	    StringBuffer sb = new StringBuffer(10);
            sb.append('{');
	    for (int i = 0; i < substack.length; i++) {
		if (i > 0) {
		    sb.append(',');
		}
		sb.append(substack[i]);
	    }
            sb.append('}');
            return sb.toString();
        }
    }
}
