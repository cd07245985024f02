package com.sun.javacard.bytecode;

/**
 * An instruction with the fixed opcode 17 that takes 2 bytes of operands
 */
public final class ShortValueInsn extends Attribute {

    private int value;

    public ShortValueInsn(int opcode, int val) {
        // The opcode argument is not used. Opcode 17 with a 2-byte operand gives size 3.
        super(17);
        value = val;
    }

    public final int getValue() {
        return value;
    }

    @Override
    public final int getSize() {
        return 3;
    }

}
