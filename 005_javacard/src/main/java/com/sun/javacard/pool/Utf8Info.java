/*
 * UTF-8 pool entry: read takes a two-byte unsigned length, then exactly that many bytes, decoded
 * with the UTF8 charset.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public final class Utf8Info extends PoolEntry {

    private String value;
    public final String getValue () { return value; }

    public Utf8Info(ConstantPool pool) {
	super(pool);
    }

    public final void read(DataInputStream dis) throws IOException {
	int length = dis.readUnsignedShort();
	byte[] bytes = new byte [length];
	// Throws EOFException if the stream ends before length bytes.
	dis.readFully(bytes);
	value = new String(bytes, "UTF8");
    }
}
