/*
 * Wraps a fixed byte array: read fills the whole array, so its length sets how many bytes are
 * consumed, and write emits those bytes unchanged.
 */
package com.sun.javacard.debugproxy.types;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Bytes already encoded, written as they are.
 */
public class RawDataPacketElement implements PacketElement {

    private final byte[] data;

    public RawDataPacketElement(byte[] data) {
        this.data = data;
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        in.readFully(data);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.write(data);
    }
}
