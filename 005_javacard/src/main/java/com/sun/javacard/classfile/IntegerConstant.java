package com.sun.javacard.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Constant Integer information.
 */
public final class IntegerConstant extends PoolEntry {
	private int value;

	/**
	 * The pool argument is unused; the value is set later by read().
	 */
	public IntegerConstant(ConstantPool pool) {}

    /** Constructs an entry for a given integer value */
    public IntegerConstant(ConstantPool pool, int value) {
    	this.value = value;
    }

    /** Reads the component from an input stream. */
    @Override
    public final void read(DataInputStream stream) throws IOException {
        // A four-byte big-endian signed value, written back unchanged by write().
        value = stream.readInt();
    }
    
    public final int getValue() {
    	return value;
    }
 
   /** Prints the component to a text stream */
    @Override
    public final void print(PrintWriter p, int indent) {
        StringBuffer blk = new StringBuffer();
        for (int i = 0; i < indent; i++)
            blk.append("\t");
        String pad = blk.toString();
    	p.println(pad + "Constant_Integer_info {");
    	p.println(pad + "\ttag\t3");
    	p.println(pad + "\tbytes\t" + Integer.toString(value));
    	p.println(pad + "}");
    }

    /** Writes the component to an output stream */
    @Override
    public final void write(DataOutputStream stream) throws IOException {
    	// Tag 3 marks an integer constant; read() does not read the tag, so the caller must
    	// consume it first.
    	stream.writeByte(3);
    	stream.writeInt(value);
    }

}
