package com.sun.javacard.bytecode;

/**
 * An instruction with the fixed opcode 20 that holds an int value
 */
public final class WideValueInsn extends Attribute {

    private int value;

    public WideValueInsn(int opcode, int val) {
        // The opcode argument is not used. Size is fixed at 5 bytes: one opcode byte plus four
        // value bytes.
        super(20);
        value = val;
    }

    public final int getValue() {
        return value;
    }

    @Override
    public final int getSize() {
        return 5;
    }

}
