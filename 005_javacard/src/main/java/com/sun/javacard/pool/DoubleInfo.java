/*
 * Pool entry for an eight-byte double read with readDouble; ConstantPool skips the slot after it,
 * and the default resolve applies.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public final class DoubleInfo extends PoolEntry {

    private double value;
    public final double getValue() { return value; }

    public DoubleInfo(ConstantPool pool) {
	super(pool);
    }

    public final void read(DataInputStream dis) throws IOException {
	value = dis.readDouble();
    }
}
