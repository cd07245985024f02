/*
 * Stands for any attribute the factory does not recognise; parse reads its four-byte length and
 * skips that many bytes so the stream lands on the next attribute.
 */
package com.sun.javacard.classfile.attribute;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnknownAttribute extends Attribute {
    private int length;

    UnknownAttribute(final ConstantPool constantPool, final int nameIndex) {
        super(constantPool);
    }

    @Override
    public final void parse(final DataInputStream dataInputStream) throws IOException {
        length = dataInputStream.readInt();
        dataInputStream.skipBytes(length);
    }
}
