/*
 * Holds one package reference entry of a constant pool, built from a ClassBytes object or read
 * from a stream. The package name is stored as the index of a UTF-8 entry, which resolve turns
 * back into a string once the whole pool is loaded. write emits tag 13 and then the layout read
 * consumes, so whoever reads a pool must consume the tag before calling read.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.model.ClassBytes;
import com.sun.javacard.converter.util.ByteUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Constant Package Reference information.
 */
public final class PackageConstant extends PoolEntry {
    private byte flags;
	private int nameIndex;
    private byte minorVersion;
    private byte majorVersion;
	/**
	 * Its length travels as one unsigned byte, so it holds 0 to 255 bytes.
	 */
	private byte[] aid;
	private String name;
    private ConstantPool pool;

	/** Constructs an empty object that can be used to read a component. */
    public PackageConstant(ConstantPool pool) {
        this.pool = pool;
    }

    /** Constructs an entry from a ClassBytes object */
    public PackageConstant(ConstantPool pool, ClassBytes o, byte flags) {
        this.pool = pool;
        this.flags = flags;
        minorVersion = o.getMinorVersion();
        majorVersion = o.getMajorVersion();
        aid = o.getAid();
        name = o.getName();
        
        // Points nameIndex at the first UTF-8 entry equal to the package name; only when none
        // exists does addUtf8 add one.
        PoolEntry[] entries = pool.toArray();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] instanceof Utf8Constant) {
                Utf8Constant c = (Utf8Constant)entries[i];
                if (c.getValue().equals(name)) {
                    nameIndex = i;
                    return;
                }
            }
        }

        nameIndex = pool.addUtf8(name);
    }

    /** Reads the component from an input stream. */
    @Override
    public final void read(DataInputStream stream) throws IOException {
        // Flags and both version numbers are read as signed bytes, while the name index is an
        // unsigned short.
        flags = stream.readByte();
        nameIndex = stream.readUnsignedShort();
        minorVersion = stream.readByte();
        majorVersion = stream.readByte();
        
        aid = new byte[stream.readUnsignedByte()];
        // readFully throws EOFException if the stream ends before the full AID has arrived.
        stream.readFully(aid);
    }

    /** Attempts to resolve name from other entries in the constant pool */
    @Override
    public final void resolve() {
    	// The target UTF-8 entry may come later in the pool, so this must run after all entries
    	// are read; an index that is not UTF-8 makes getUtf8 throw ExportFormatException.
    	name = pool.getUtf8(nameIndex).getValue();
    }

    /** Prints the component to a text stream */
    @Override
    public final void print(PrintWriter p, int indent) {
        StringBuffer blk = new StringBuffer();
        for (int i = 0; i < indent; i++)
            blk.append("\t");
        String pad = blk.toString();
    	p.println(pad + "CONSTANT_Package_info {");
    	p.println(pad + "\ttag\t13");
    	p.println(pad + "\tflags\t" + Integer.toHexString(flags));
    	p.println(pad + "\tname_index\t" + nameIndex + "\t\t// " + name);
    	p.println(pad + "\tminor_version\t" + minorVersion);
    	p.println(pad + "\tmajor_version\t" + majorVersion);
    	p.println(pad + "\taid_length\t" + aid.length);
    	p.println(pad + "\taid\t" + ByteUtil.joinHex(aid, ":"));
    	p.println(pad + "}");
    }

    /** Writes the component to an output stream */
    @Override
    public final void write(DataOutputStream stream) throws IOException
    {
    	// The tag is written here although read does not consume it; the two-byte name index and
    	// the one-byte AID length follow the same order read uses.
    	stream.writeByte(13);
        stream.writeByte(flags);
    	stream.writeShort(nameIndex);
        stream.writeByte(minorVersion);
        stream.writeByte(majorVersion);
        stream.writeByte(aid.length);
        stream.write(aid, 0, aid.length);
    }

    public final byte getMinorVersion() {
        return minorVersion;
    }
    
    public final byte getMajorVersion() {
        return majorVersion;
    }
    
    public final byte[] getAid() {
        return aid;
    }
    
    public final String getName() {
    	return name;
    }

}
