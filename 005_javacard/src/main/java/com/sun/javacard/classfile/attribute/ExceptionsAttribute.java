/*
 * Reads the class names a method declares in its throws clause. parse stores the pool index of
 * each name, and resolve maps every index to a class name for getExceptionNames, which stays null
 * until resolve runs.
 */
package com.sun.javacard.classfile.attribute;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class ExceptionsAttribute extends Attribute {
    private int[] exceptionIndexes;
    private String[] exceptionNames;

    public final String[] getExceptionNames() {
        return exceptionNames;
    }

    public ExceptionsAttribute(final ConstantPool constantPool) {
        super(constantPool);
    }

    @Override
    public final void parse(final DataInputStream dataInputStream) throws IOException {
        // The body length is skipped because the count that follows fixes how many indexes are
        // read.
        dataInputStream.readInt();
        exceptionIndexes = new int[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < exceptionIndexes.length; ++i) {
            exceptionIndexes[i] = dataInputStream.readUnsignedShort();
        }
    }

    @Override
    public final void resolve() {
        // Must follow parse, since exceptionIndexes is null before it.
        exceptionNames = new String[exceptionIndexes.length];
        for (int i = 0; i < exceptionIndexes.length; ++i) {
            final int index = exceptionIndexes[i];
            final String name = constantPool.getClassInfo(index).getName();
            exceptionNames[i] = name;
        }
    }
}
