package com.sun.javacard.bytecode;

import com.sun.javacard.constpool.ClassRef;

/**
 * A constant pool referencing instruction with the fixed opcode 142
 * that also holds an index and a count
 */
public final class FieldRefAttribute extends ConstantRefAttribute {

    private int index;
    private int count;

    public FieldRefAttribute(int opcode, int index, ClassRef con, int count) {
        // The opcode argument is not used; 142 is passed up instead.
        super(142, con);
        this.index = index;
        this.count = count;
    }

    public final int getIndex() {
        return index;
    }

    public final int getCount() {
        return count;
    }

    @Override
    public final int getSize() {
        // Fixed at 5 bytes, overriding the 3 of ConstantRefAttribute, whatever index and count
        // hold.
        return 5;
    }

}
