/*
 * Instruction that takes its opcode from the caller and carries one operand value; it always
 * reports a size of 2 bytes.
 */
package com.sun.javacard.bytecode;

/**
 * An instruction that takes a byte operand
 */
public final class ByteOperandInsn extends Attribute {

    private int operand;

    public ByteOperandInsn(int opcode, int val) {
        super(opcode);
        operand = val;
    }

    @Override
    public final int getSize() {
        return 2;
    }

    public final int getOperand() {
        return operand;
    }

}
