/*
 * Instruction that carries two int operands and a wide flag that starts false; getSize reports 3
 * bytes, or 4 after markWide(true), so any offsets computed later move by one byte.
 */
package com.sun.javacard.bytecode;

public final class TwoIntInsn extends Attribute {

    private int first;
    private int second;
    private boolean wide;

    public TwoIntInsn(int opcode, int first, int second) {
        super(opcode);
        this.first = first;
        this.second = second;
    }

    @Override
    public final int getSize() {
        if (!wide) {
           return 3;
        }
        else {
           return 4;
        }
    }

    public final int getFirst() {
        return first;
    }

    public final int getSecond() {
        return second;
    }

    public final void markWide(boolean wide) {
        this.wide = wide;
    }

}
