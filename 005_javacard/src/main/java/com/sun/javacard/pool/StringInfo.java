/*
 * String pool entry: read keeps the index of a UTF-8 entry, and resolve copies that entry's text
 * into value, resolving the UTF-8 entry first if needed.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public final class StringInfo extends PoolEntry {

    private int index;
    private String value;
    public final String getValue() { return value; }

    public StringInfo(ConstantPool pool) {
	super(pool);
    }

    public final void resolve() {
	if (resolved) 
	    return;

	Utf8Info entry = pool.getUtf8( index );
	if (!entry.resolved)
	    entry.resolve();
	value = entry.getValue();

	resolved = true;
    }

    public final void read(DataInputStream dis) throws IOException {
	index = dis.readUnsignedShort();
    }
}
