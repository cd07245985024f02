/*
 * Name-and-type pool entry: read takes two UTF-8 indexes, name then descriptor, and resolve looks
 * up both, resolving each if needed, to cache the name and descriptor strings.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public final class NameAndTypeInfo extends PoolEntry {

    private int nameIndex;
    private int descriptorIndex;

    private String name;
    public final String getName() { return name; }

    private String descriptor;
    public final String getDescriptor() { return descriptor; }

    public NameAndTypeInfo(ConstantPool pool) {
	super(pool);
    }

    public final void resolve() {
	// FieldRefInfo and MethodRefInfo call resolve only when the flag is false, but the guard also
	// covers direct calls.
	if (resolved) 
	    return;

	Utf8Info entry;
	if (!(entry = pool.getUtf8(nameIndex)).resolved)
	    entry.resolve();
	name = entry.getValue();

	Utf8Info entry2;
	if (!(entry2 = pool.getUtf8(descriptorIndex)).resolved) 
	    entry2.resolve();
	descriptor = entry2.getValue();

	resolved = true;
    }

    public final void read(DataInputStream dis) throws IOException {
	nameIndex       = dis.readUnsignedShort();
	descriptorIndex = dis.readUnsignedShort();
    }
}
