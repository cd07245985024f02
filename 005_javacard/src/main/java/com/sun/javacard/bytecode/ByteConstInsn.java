package com.sun.javacard.bytecode;

/**
 * An instruction with the fixed opcode 16 that takes a byte operand
 */
public final class ByteConstInsn extends Attribute {

    private int value;

    public ByteConstInsn(int opcode, int val) {
        // The opcode argument is not used. Size stays 2 bytes.
        super(16);
        value = val;
    }

    @Override
    public final int getSize() {
        return 2;
    }

    public final int getValue() {
        return value;
    }

}
