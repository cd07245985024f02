/*
 * Pool entry for an eight-byte long read with readLong; ConstantPool skips the slot after it.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public final class LongInfo extends PoolEntry {

    private long value;
    public final long getValue() { return value; }

    public LongInfo(ConstantPool pool) {
	super(pool);
    }

    public final void read(DataInputStream dis) throws IOException {
	value = dis.readLong();
    }
}
