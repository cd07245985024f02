/*
 * Class pool entry: read stores the index of its name entry, and resolve later looks up that UTF-8
 * entry, resolving it first if needed, and caches the name.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public final class ClassInfo extends PoolEntry {

    private int nameIndex;
    private String name;
    public final String getName() { return name; }

    public ClassInfo(ConstantPool pool) {
	super(pool);
    }

    public final void resolve() {
	// The flag makes repeated resolve calls return at once.
	if (resolved) 
	    return;

	Utf8Info entry;
	if (!(entry = pool.getUtf8(nameIndex)).resolved )
	    entry.resolve();
	name = entry.getValue();

	resolved = true;
    }

    public final void read(DataInputStream dis) throws IOException {
	nameIndex = dis.readUnsignedShort();
    }
}
