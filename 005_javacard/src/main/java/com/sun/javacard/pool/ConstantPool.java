/*
 * Holds the constant pool as an array indexed by pool number, with slot 0 left empty. read builds
 * one entry per tag and lets it read its own bytes; resolveAll then resolves each non-null entry
 * so names and values become available. Typed getters return null when a slot holds a different
 * kind of entry.
 */
package com.sun.javacard.pool;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConstantPool {
    private PoolEntry[] entries;
	 
    /**
     * size is the pool count; usable indexes run from 1 to size-1.
     */
    public ConstantPool( int size ) {
	entries = new PoolEntry[ size ];	
    }
	
    public final PoolEntry  getEntry( int index )            { return entries[ index ]; }
    public final PoolEntry[] getEntries()                    { return entries; }
    /**
     * Each typed getter tests the stored entry with instanceof, so wrong kinds and empty slots
     * give null, while an index outside the array throws.
     */
    public final Utf8Info   getUtf8( int index )             { PoolEntry entry = entries[index]; return ((entry instanceof Utf8Info)   ? (Utf8Info)entry   : null); }
    public final ClassInfo  getClassInfo( int index )        { PoolEntry entry = entries[index]; return ((entry instanceof ClassInfo)  ? (ClassInfo)entry  : null); }
    public final FieldRefInfo  getFieldRef( int index )      { PoolEntry entry = entries[index]; return ((entry instanceof FieldRefInfo) ? (FieldRefInfo)entry : null); }
    public final MethodRefInfo getMethodRef( int index )     { PoolEntry entry = entries[index]; return ((entry instanceof MethodRefInfo)          ?(MethodRefInfo)entry         : null); }
    public final InterfaceMethodRefInfo getInterfaceMethodRef( int index ) { PoolEntry entry = entries[index]; return ((entry instanceof InterfaceMethodRefInfo)  ?(InterfaceMethodRefInfo)entry : null); }
    public final NameAndTypeInfo getNameAndType( int index ) { PoolEntry entry = entries[index]; return ((entry instanceof NameAndTypeInfo) ?(NameAndTypeInfo)entry : null); }
	
 
    public final void read(DataInputStream dis) throws IOException {
	PoolEntry entry;
	// Starts at 1 because index 0 is never filled.
	for (int i = 1; i < entries.length; i++) {
	    int tag;
	    switch(tag = dis.readUnsignedByte()) {
		case 1 : entry = new Utf8Info(this);
		break;

		case 7 : entry = new ClassInfo(this);
		break;

		case 8 : entry = new StringInfo(this);
		break;

		case 3 : entry = new IntegerInfo(this);
		break;

		case 4 : entry = new FloatInfo(this);
		break;

		case 6 : entry = new DoubleInfo(this);
		break;

		case 5 : entry = new LongInfo(this);
		break;

		case 9 : entry = new FieldRefInfo(this);
		break;

		case 10 : entry = new MethodRefInfo(this);
		break;

		case 11 : entry = new InterfaceMethodRefInfo(this);
		break;					  

		case 12 : entry = new NameAndTypeInfo(this);
		break;

		// An unknown tag leaves entry null, and the read call below then throws
		// NullPointerException.
		default: entry = null;
	    }

	    entries[i] = entry;
	    // Each entry consumes its own payload bytes right after its tag byte.
	    entries[i].read(dis);

	    // DoubleInfo and LongInfo take two slots in the constant pool.	
	    if (tag == 6 || tag == 5) 
		i++;				
	}
    }

    public final void resolveAll(){
	// Entries resolve what they reference on demand, so order here does not matter; null slots,
	// such as the one after a long or double, are skipped.
	for (int i=1; i < entries.length; i++) 
	    if (entries[i] != null)
		entries[i].resolve();	   
    }
}
