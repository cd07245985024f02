/*
 * Instruction made of its opcode alone, always reported as 1 byte.
 */
package com.sun.javacard.bytecode;

/**
 * A simple 1-byte instruction
 */
public final class SimpleInsn extends Attribute {

    public SimpleInsn(int opcode) {
        super(opcode);
    }

    @Override
    public final int getSize() {
        return 1;
    }

}
