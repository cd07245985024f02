/*
 * Pool entry holding a signed four-byte int read with readInt; the inherited resolve only marks it
 * resolved.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public final class IntegerInfo extends PoolEntry {

    private int value;
    public final int getValue() { return value; }

    public IntegerInfo(ConstantPool pool) {
	super(pool);
    }

    public final void read(DataInputStream dis) throws IOException {
	value = dis.readInt();
    }
}
