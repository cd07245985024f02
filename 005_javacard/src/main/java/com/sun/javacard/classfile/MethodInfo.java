/*
 * Holds one exported method: a token, access flags and the pool indices of its name and
 * descriptor. Built from a NameAndType it adds the name and descriptor to the shared pool; read
 * from a stream it must then be linked to turn the indices into strings. Write emits the same
 * seven bytes that read consumes.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.model.NameAndType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;

public final class MethodInfo extends NameAndType {
    private int nameIndex, descriptorIndex;
    private ConstantPool constantPool;

    public MethodInfo (ConstantPool pool) {
        constantPool = pool;
    }

    public MethodInfo (NameAndType info, ConstantPool pool) {
        super (info);
	//strip native and strictfp bits for export file.
	accessFlags = accessFlags & ~Modifier.NATIVE;
	accessFlags = accessFlags & ~Modifier.STRICT;

        constantPool = pool;
        // Indices come from the shared pool, so the pool must be written along with these entries.
        nameIndex = constantPool.addUtf8(name);
        descriptorIndex = constantPool.addUtf8(descriptor);
    }

    /**
     * Layout: one unsigned byte token, two-byte signed flags, then two unsigned two-byte pool
     * indices.
     */
    public final void read (DataInputStream input) throws IOException {
        token = input.readUnsignedByte();
        accessFlags = input.readShort();
        nameIndex = input.readUnsignedShort();
        descriptorIndex = input.readUnsignedShort();
    }

    /**
     * Requires a resolved pool; until this runs after read, name and descriptor are not set from
     * the indices.
     */
    public final void link () {
        name = constantPool.getUtf8(nameIndex).getValue();
        descriptor = constantPool.getUtf8(descriptorIndex).getValue();
    }

    /**
     * Printed access flags use the standard Java modifier names.
     */
    public final void print (PrintWriter out, int tabs) {
        StringBuffer tab_buf = new StringBuffer();
        for (int k = 0; k < tabs; k++)
            tab_buf.append("\t");
        String tab = tab_buf.toString();
        out.println(tab + "method_info {");
        out.println(tab + "\ttoken\t" + Integer.toString(token));
        out.println(tab + "\taccess_flags\t" +
                    Modifier.toString(accessFlags));
        out.println(tab + "\tname_index\t" + nameIndex + "\t\t// " + name);
        out.println(tab + "\tDescriptor_Index\t" + descriptorIndex + "\t\t// "
                    + descriptor);
        out.println(tab + "}");
    }

    public final void write(DataOutputStream output) throws IOException {
        output.writeByte (token);
        output.writeShort (accessFlags);
        output.writeShort (nameIndex);
        output.writeShort (descriptorIndex);
    }
}
