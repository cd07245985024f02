/*
 * Reads a LocalVariableTable attribute into LocalVariableEntry objects. On resolve it resolves
 * each entry, then may insert an extra entry at position 1 when slot 0 is directly followed by
 * slot 2.
 */
package com.sun.javacard.classfile.attribute;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class LocalVariableTableAttribute extends Attribute {
    private LocalVariableEntry[] variables;

    public final LocalVariableEntry[] getVariables() {
        return variables;
    }

    public LocalVariableTableAttribute(final ConstantPool constantPool) {
        super(constantPool);
    }

    @Override
    public final void resolve() {
        // This loop uses variables before the null check below, so parse must have run.
        for (int i = 0; i < variables.length; ++i) {
            variables[i].resolve();
        }
        // inserts a synthetic slot-1 entry for the enclosing instance of an inner class
        if (variables != null && variables.length > 1 && variables[0].getName().indexOf(36) != 0 && variables[0].getDescriptor().lastIndexOf(36) >= 0 && variables[0].getIndex() == 0 && variables[1].getIndex() == 2) {
            final LocalVariableEntry localVariableEntry;
            final String descriptor = (localVariableEntry = variables[0]).getDescriptor();
            final LocalVariableEntry[] variables = new LocalVariableEntry[this.variables.length + 1];
            variables[0] = localVariableEntry;
            // The new descriptor is the first one cut before its last '$' and closed with ';', so
            // Lpkg/Outer$Inner; becomes Lpkg/Outer;. It reuses the first entry's start and length.
            variables[1] = new LocalVariableEntry("_" + "outer_this" + "_0", descriptor.substring(0, descriptor.lastIndexOf(36)) + ";", localVariableEntry.getStartPc(), localVariableEntry.getLength(), 1);
            // The remaining entries shift one place right to make room for the inserted entry.
            for (int j = 2; j < variables.length; ++j) {
                variables[j] = this.variables[j - 1];
            }
            this.variables = variables;
        }
    }

    @Override
    public final void parse(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readInt();
        // The body length is skipped; each row is ten bytes read by LocalVariableEntry.parse.
        variables = new LocalVariableEntry[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < variables.length; ++i) {
            variables[i] = new LocalVariableEntry(constantPool);
            variables[i].parse(dataInputStream);
        }
    }
}
