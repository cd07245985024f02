package com.sun.javacard.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Constant Class Reference information.
 */
public final class ClassRefConstant extends PoolEntry {
	private int nameIndex;
	private String name;
    private ConstantPool pool;

	/** Constructs an empty object that can be used to read a component. */
    public ClassRefConstant(ConstantPool pool) {
        this.pool = pool;
    }

    /** Constructs an entry for a given class name */
    public ClassRefConstant(ConstantPool pool, String name) {
        this.pool = pool;
        // The entries are copied before the search, so any UTF-8 entry added later is not seen
        // here.
        PoolEntry[] entries = pool.toArray();
        this.name = name;
        
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] instanceof Utf8Constant) {
                Utf8Constant c = (Utf8Constant) entries[i];
                if (c.getValue().equals(name)) {
                    nameIndex = i;
                    return;
                }
            }
        }
        
        // No existing UTF-8 entry matched, so a new one is appended and its index kept.
        nameIndex = pool.addUtf8(name);
    }

    /** Reads the component from an input stream. */
    @Override
    public final void read(DataInputStream stream) throws IOException {
        nameIndex = stream.readUnsignedShort();
    }

    /** Attempts to resolve names from other entries in the constant pool */
    @Override
    public final void resolve() {
    	// Throws ExportFormatException if nameIndex is out of range or does not point at a UTF-8
    	// entry.
    	name = pool.getUtf8(nameIndex).getValue();
    }

    /** Prints the component to a text stream */
    @Override
    public final void print(PrintWriter p, int indent) {
        StringBuffer blk = new StringBuffer();
        for (int i = 0; i < indent; i++)
            blk.append("\t");
        String pad = blk.toString();
    	p.println(pad + "Constant_Classref_info {");
    	p.println(pad + "\ttag\t7");
    	p.println(pad + "\tname_index\t" + nameIndex + "\t\t// " + name);
    	p.println(pad + "}");
    }

    /** Writes the component to an output stream */
    @Override
    public final void write(DataOutputStream stream) throws IOException
    {
    	// Tag 7 marks a class reference; read() expects this tag to have been consumed already.
    	stream.writeByte(7);
    	stream.writeShort(nameIndex);
    }

    public final String getName() {
        return name;
    }

}
