package com.sun.javacard.offcardverifier;

/**
 * Something in a CAP file that carries an AID: a length and a pointer to the AID bytes.
 */
public interface AIDintf {
    int AID_length();
    /**
     * Points to the first of the AID_length() bytes of the AID.
     */
    Safeptr AID();
}
