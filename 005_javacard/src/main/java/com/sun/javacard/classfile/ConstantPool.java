package com.sun.javacard.classfile;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A constant pool is an array of various constants used in other components
 * and class methods.
 */
public final class ConstantPool {
    /**
     * An entry's position in this vector is its pool index, so entries must never be removed or
     * reordered.
     */
    Vector entries;

    /** Constructs an empty pool */
    public ConstantPool() {
    	entries = new Vector(50);
    }

    /** Converts the constant pool to an array of entries */
    public final PoolEntry[] toArray() {
        PoolEntry[] array = new PoolEntry[entries.size()];
        entries.copyInto(array);
        return array;
    }

    /** Retrieves the entry at the given index, for reading only */
    public final PoolEntry getEntry(int index) {
    	try {
        	// Vector throws ArrayIndexOutOfBoundsException for a bad index, including a negative
        	// one; this turns it into a format error.
        	return (PoolEntry)entries.elementAt(index);
    	} catch (ArrayIndexOutOfBoundsException e) {
			throw new ExportFormatException();
    	}
    }

    /** Retrieves a class reference at the given index */
    public final ClassRefConstant getClassRef(int index)
    {
        PoolEntry o = getEntry(index);
        if (o instanceof ClassRefConstant) {
        	return (ClassRefConstant)o;
        } else {
			throw new ExportFormatException();
        }
    }
    
    /** Retrieves a UTF-8 entry at the given index */
    public final Utf8Constant getUtf8(int index)
    {
        PoolEntry o = getEntry(index);
        if (o instanceof Utf8Constant) {
        	return (Utf8Constant)o;
        } else {
			throw new ExportFormatException();
        }
    }

    /** Adds a new class name if it does not already exist */
    public final int addClassRef(String name)
    {
        // The search runs on a snapshot copy of the entries.
        PoolEntry[] array = new PoolEntry[entries.size()];
        entries.copyInto(array);
        ClassRefConstant c;

        for (int i = 0; i < array.length; i++) {
            if (array[i] instanceof ClassRefConstant) {
            	c = (ClassRefConstant)array[i];
                // Every existing class reference must be resolved or built with a name, otherwise
                // getName() returns null and this throws.
                if (c.getName().equals(name))
                    return i;
            }
        }
        
        // The constructor may append a UTF-8 entry first, so the size is read only after adding c
        // to get c's own index.
        c = new ClassRefConstant(this, name);
        entries.addElement(c);
        return entries.size() - 1;
    }

    /** Adds a new UTF-8 string if it does not already exist */
    public final int addUtf8(String name)
    {
        PoolEntry[] array = new PoolEntry[entries.size()];
        entries.copyInto(array);
        Utf8Constant c;

        for (int i = 0; i < array.length; i++) {
            if (array[i] instanceof Utf8Constant) {
            	c = (Utf8Constant)array[i];
                if (c.getValue().equals(name))
                    return i;
            }
        }
        
        c = new Utf8Constant(this, name);
        entries.addElement(c);
        return entries.size() - 1;
    }

	/** Prints the constant pool to a text stream. */
	public final void print(PrintWriter p, int indent) {
        StringBuffer blk = new StringBuffer();
        // The indent argument and this padding are unused; every entry prints with an indent of
        // two.
        for (int i = 0; i < 2; i++)
            blk.append("\t");
        PoolEntry c;
        
        Enumeration e = entries.elements();
        while (e.hasMoreElements()) {
        	c = (PoolEntry) e.nextElement();
        	c.print(p, 2);
        }
	}

}
