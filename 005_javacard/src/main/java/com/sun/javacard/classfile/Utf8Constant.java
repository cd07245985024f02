/*
 * Holds one UTF-8 string entry of a constant pool, keeping both the decoded string and its encoded
 * bytes, so the length that is written and printed is a byte count, not a character count.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.converter.ConverterFatalError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Constant pool UTF-8 information.
 */
public final class Utf8Constant extends PoolEntry {
    private String value;
	private byte[] bytes;

    /**
     * Leaves value and bytes null until read fills them.
     */
    public Utf8Constant(ConstantPool pool) {}
    
    /** Constructs an entry for the given string */
    public Utf8Constant(ConstantPool pool, String value) {
        this.value = value;
        try {
        	// "UTF8" is standard UTF-8, not the modified form of DataOutput.writeUTF; for example
        	// "é" encodes to 2 bytes.
        	bytes = value.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
        	// An encoding failure is turned into a fatal converter error instead of a checked
        	// exception.
        	throw new ConverterFatalError(e.getMessage());
        }
    }

    /** Reads the component from an input stream. */
    @Override
    public final void read(DataInputStream stream) throws IOException {
    	// The two-byte unsigned length limits an entry to 65535 bytes.
    	bytes = new byte[stream.readUnsignedShort()];
    	stream.readFully(bytes);
		value = new String(bytes, "UTF8");
    }

    public final String getValue() {
    	return value;
    }

    /** Print the component to a text stream */
    @Override
    public final void print(PrintWriter p, int indent) {
        StringBuffer blk = new StringBuffer();
        for (int i = 0; i < indent; i++)
            blk.append("\t");
        String pad = blk.toString();
    	p.println(pad + "Constant_Utf8_info {");
    	p.println(pad + "\ttag\t1");
    	p.println(pad + "\tlength\t" + bytes.length);
    	p.println(pad + "\tbytes\t" + value);
    	p.println(pad + "}");
    }

    /** Write the component to an output stream */
    @Override
    public final void write(DataOutputStream stream) throws IOException {
    	stream.writeByte(1);
    	stream.writeShort(bytes.length);
    	stream.write(bytes, 0, bytes.length);
    }

}
