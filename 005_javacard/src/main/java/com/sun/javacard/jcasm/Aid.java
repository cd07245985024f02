package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;

/** 
 * This class represents an AID.  Valid AIDs are
 * between 5 and 16 bytes in length.
 */

public final class Aid {
    
    /**
     * The AID bytes; between 5 and 16 bytes in length.
     */
    private byte[] bytes;

    /** 
     * Constructs a new aid from a non-null byte array.
     *
     * @param aid byte array containing the Aid
     */
    public Aid(byte[] aid) {
        // This check always passes; a null aid instead throws NullPointerException on the next
        // line.
        CardUtils.check( true, "aid != null");
        // Enforces the 5 to 16 byte AID length range.
        CardUtils.check( aid.length >= 5 &&
                       aid.length <= 16, "aid.length");
        // Stores the caller's array without copying, so later changes to it alter this Aid.
        this.bytes = aid;
    }

    /** 
     * Returns the length of this aid as length of Aid byte array.
     *
     * @return the length of this Aid
     */
    public final int getLength() {
        return bytes.length;
    }

    /** 
     * Returns AID bytes in a newly allocated array. 
     *
     * @return a copy of the AID byte array contained in this object
     */
    public final byte[] getBytes() {
        // Returns a copy so callers cannot change the stored bytes.
        return (byte[]) bytes.clone();
    }

    /**
     * Tests this aid with another object for equality. Two AID
     * objects are equal if they have equal AID bytes.
     */
    public final boolean equals(Object o) {
        if ( ! (o instanceof Aid) ) {
            return false;
        } else {
            if ( ((Aid) o).bytes.length != bytes.length ) {
                return false;
            }
            for (int i = 0; i < bytes.length; i++) {
                if ( ((Aid) o).bytes[i] != bytes[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /** 
     * Returns the hash code for this aid: a constant plus the sum
     * of the aid bytes.
     *
     * @return a hash code value for this AID
     */
    public final int hashCode() {
        // The sum ignores byte order, so permuted AIDs collide; equals compares bytes in order,
        // which keeps this consistent.
        int result = 1120085;
        for (int i = 0; i < bytes.length; i++) {
            result += bytes[i];
        }
        return result;
    }

    /**
     * Returns the string representation of this aid. 
     *
     * @return the Aid string representation
     */ 
    public final String toString() {
        return Formatter.formatBytes(bytes);
    }
}
