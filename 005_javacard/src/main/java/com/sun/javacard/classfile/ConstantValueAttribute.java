/*
 * Holds a field's ConstantValue attribute: a name index and a value index into a shared constant
 * pool, plus the int value those indices resolve to. Objects are either built from a value, which
 * adds both entries to the pool, or filled by read and then resolve, which turns the indices into
 * the name and value. Write sends out only the indices, so the pool must be written alongside for
 * the attribute to mean anything.
 */
package com.sun.javacard.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public final class ConstantValueAttribute extends FileComponent {
    private String attributeName = "ConstantValue";
    private int nameIndex;
    /**
     * The attribute body is always one two-byte pool index, so the length is fixed at 2 and read
     * rejects any other value.
     */
    private int attributeLength = 2;
    private int constantValue;
    private int valueIndex;
    private ConstantPool constantPool;

    public ConstantValueAttribute (ConstantPool pool) {
        constantPool = pool;
    }

    /**
     * Adds the attribute name and the int value to the pool, so the indices are valid for write
     * without calling resolve.
     */
    public ConstantValueAttribute (ConstantPool pool, int value) {
        constantPool = pool;
        nameIndex = pool.addUtf8(attributeName);
        constantValue = value;
        valueIndex = pool.addInt (constantValue);
    }

    /**
     * Must run after read: it turns the indices into the name string and the int value, and throws
     * ExportFormatException if the value entry is not an IntegerConstant.
     */
    @Override
    public final void resolve () {
        attributeName = constantPool.getUtf8(nameIndex).getValue();
        PoolEntry entry;
        if ((entry = constantPool.getEntry(valueIndex)) instanceof IntegerConstant)
            constantValue = ((IntegerConstant)entry).getValue();
        else throw new ExportFormatException();
    }

    /**
     * Reads a two-byte name index, a four-byte length and a two-byte value index; a length other
     * than 2 throws ExportFormatException before the value index is read.
     */
    @Override
    public final void read (DataInputStream input) throws IOException {
        nameIndex = input.readUnsignedShort();
        if (input.readInt() == 2)
            valueIndex = input.readUnsignedShort();
        else throw new ExportFormatException();
    }

    /**
     * Writes the same eight-byte layout that read expects, so a write followed by a read gives
     * back the same indices.
     */
    @Override
    public final void write (DataOutputStream output) throws IOException {
        output.writeShort(nameIndex);
        output.writeInt(attributeLength);
        output.writeShort(valueIndex);
    }

    /**
     * The name and value comments show meaningful text only after resolve or the value constructor
     * has set them.
     */
    @Override
    public final void print (PrintWriter out, int tabs) {
        StringBuffer tab_buf = new StringBuffer();
        for (int k = 0; k < tabs; k++)
            tab_buf.append("\t");
        String tab = tab_buf.toString();
        out.println(tab + "ConstantValue_attribute {");
        out.println(tab + "\tattribute_name_index\t" + nameIndex + "\t\t// " +
                    attributeName);
        out.println(tab + "\tattribute_length\t" + attributeLength);
        out.println(tab + "\tconstantvalue_index\t" + valueIndex + "\t\t// " +
                    "value = " + constantValue);
        out.println(tab + "}");
    }

    public final int getValue () {
        return constantValue;
    }
}
