/*
 * Collects DataOutputStream writes in memory so they can be taken out as one array.
 */
package com.sun.javacard.debugproxy.comm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A DataOutputStream writing to memory.
 */
public class ByteArrayDataOutputStream extends DataOutputStream {

    public ByteArrayDataOutputStream() {
        super(new ByteArrayOutputStream());
    }

    public byte[] toByteArray() {
        // The cast relies on the only constructor passing a ByteArrayOutputStream.
        return ((ByteArrayOutputStream) out).toByteArray();
    }
}
