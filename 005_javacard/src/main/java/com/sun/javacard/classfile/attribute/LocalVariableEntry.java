/*
 * Describes one local variable: its name, descriptor, slot index and the code range where it is
 * live. Entries read from a class file go through parse, then resolve, which looks up the name and
 * descriptor in the pool. Entries built from strings keep nameIndex at -1, so resolve leaves them
 * as built.
 */
package com.sun.javacard.classfile.attribute;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class LocalVariableEntry {
    private String name;
    private String descriptor;
    private ConstantPool constantPool;
    private int startPc;
    private int length;
    private int nameIndex;
    private int descriptorIndex;
    private int index;

    public final String getName() {
        return name;
    }

    public final String getDescriptor() {
        return descriptor;
    }

    public final int getStartPc() {
        return startPc;
    }

    public final int getLength() {
        return length;
    }

    public final int getIndex() {
        return index;
    }

    LocalVariableEntry(final ConstantPool constantPool) {
        this.constantPool = constantPool;
    }

    /**
     * Builds an entry whose name and descriptor are already strings; setting nameIndex to -1 makes
     * resolve skip the pool lookup.
     */
    LocalVariableEntry(final String name, final String descriptor, final int startPc, final int length, final int index) {
        this.name = name;
        this.descriptor = descriptor;
        this.startPc = startPc;
        this.length = length;
        this.index = 1;
        nameIndex = -1;
    }

    public final void resolve() {
        // A parsed nameIndex is always between 0 and 65535 because it comes from
        // readUnsignedShort, so only string-built entries skip this lookup.
        if (nameIndex >= 0) {
            name = constantPool.getUtf8(nameIndex).getValue();
            descriptor = constantPool.getUtf8(descriptorIndex).getValue();
        }
    }

    /**
     * Reads the five unsigned shorts of one table row in file order: start pc, length, name index,
     * descriptor index and slot.
     */
    public final void parse(final DataInputStream dataInputStream) throws IOException {
        startPc = dataInputStream.readUnsignedShort();
        length = dataInputStream.readUnsignedShort();
        nameIndex = dataInputStream.readUnsignedShort();
        descriptorIndex = dataInputStream.readUnsignedShort();
        index = dataInputStream.readUnsignedShort();
    }
}
