/*
 * Field-reference pool entry: read takes a class index and a name-and-type index, and resolve
 * follows both, resolving them first if needed, to cache the class name, field name and
 * descriptor.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public final class FieldRefInfo extends PoolEntry {

    private int classIndex;
    private int natIndex;

    private String className;
    public final String getClassName() { return className; }

    private String name;
    public final String getName() { return name; }

    private String descriptor;
    public final String getDescriptor() { return descriptor; }

    public FieldRefInfo(ConstantPool pool) {
	super(pool);
    }

    public final void resolve() {
	if (resolved)
	    return;

	// A null from either typed getter, when the slot holds another kind, makes the resolved check
	// throw NullPointerException.
	ClassInfo entry = pool.getClassInfo( classIndex );
	if (!entry.resolved)
	    entry.resolve();
	className = entry.getName();

	NameAndTypeInfo entry2 = pool.getNameAndType( natIndex );
	if (!entry2.resolved )
	    entry2.resolve();
	name       = entry2.getName();
	descriptor = entry2.getDescriptor();     

	resolved = true;
    }

    public final void read(DataInputStream dis) throws IOException {
	classIndex = dis.readUnsignedShort();
	natIndex   = dis.readUnsignedShort();
    }
}
