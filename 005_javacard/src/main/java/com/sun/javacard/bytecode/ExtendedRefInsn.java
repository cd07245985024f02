package com.sun.javacard.bytecode;

import com.sun.javacard.constpool.ClassRef;

/**
 * A constant pool referencing instruction that also holds an index.
 */
public final class ExtendedRefInsn extends ConstantRefAttribute {

    private int index;

    public ExtendedRefInsn(int opcode, int index, ClassRef ref) {
        super(opcode, ref);
        this.index = index;
    }

    @Override
    public final int getSize() {
        // Fixed at 4 bytes, one more than ConstantRefAttribute, whatever index holds.
        return 4;
    }

    public final int getIndex() {
        return index;
    }

}
