/*
 * Base of constant-pool entries: each reads its own bytes, and resolve marks it done; entries that
 * refer to others override resolve to fill their names first.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class PoolEntry {

    protected ConstantPool pool;
    protected boolean resolved = false;


    public PoolEntry(ConstantPool pool) {
	this.pool = pool;
    }

    public void resolve() {
	resolved = true;
    }

    public abstract void read(DataInputStream dis) throws IOException;
}
