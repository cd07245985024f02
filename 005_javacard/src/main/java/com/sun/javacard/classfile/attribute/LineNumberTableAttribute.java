/*
 * Reads the offset-to-line pairs of a LineNumberTable attribute and answers which source line
 * covers a given code offset. CodeAttribute uses the answer to label its instructions.
 */
package com.sun.javacard.classfile.attribute;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class LineNumberTableAttribute extends Attribute {
    private LineNumberEntry[] entries;

    LineNumberTableAttribute(final ConstantPool constantPool) {
        super(constantPool);
    }

    @Override
    public final void parse(final DataInputStream dataInputStream) throws IOException {
        // The body length is skipped; the entry count decides how many four-byte pairs follow.
        dataInputStream.readInt();
        final int count = dataInputStream.readUnsignedShort();
        entries = new LineNumberEntry[count];
        for (int i = 0; i < count; ++i) {
            final int startPc = dataInputStream.readUnsignedShort();
            final int lineNumber = dataInputStream.readUnsignedShort();
            entries[i] = new LineNumberEntry(startPc, lineNumber);
        }
    }

    /** Returns the line of the closest entry starting at or before the offset, or -1. */
    public final int getLineNumber(final int offset) {
        int lineNumber = -1;
        int distance = -1;
        for (int i = 0; i < entries.length; ++i) {
            final LineNumberEntry entry = entries[i];
            if (entry.startPc <= offset) {
                if (distance == -1) {
                    distance = offset - entry.startPc;
                    lineNumber = entry.lineNumber;
                }
                else if (offset - entry.startPc < distance) {
                    distance = offset - entry.startPc;
                    lineNumber = entry.lineNumber;
                }
            }
        }
        return lineNumber;
    }
}
