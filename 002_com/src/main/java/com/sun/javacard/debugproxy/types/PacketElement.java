package com.sun.javacard.debugproxy.types;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A part of a JDWP packet that reads and writes itself.
 */
public interface PacketElement {

    /**
     * Reads the same bytes, in the same order, that write produces.
     */
    void read(DataInputStream in) throws IOException;

    void write(DataOutputStream out) throws IOException;
}
