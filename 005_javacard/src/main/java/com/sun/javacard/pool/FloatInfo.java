/*
 * Pool entry holding a four-byte float read with readFloat; the inherited resolve only marks it
 * resolved.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public final class FloatInfo extends PoolEntry {

    private float value;
    public final float getValue() { return value; }

    public FloatInfo(ConstantPool pool) {
	super(pool);
    }

    public final void read(DataInputStream dis) throws IOException {
	value = dis.readFloat();
    }
}
