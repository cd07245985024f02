/*
 * Switch instruction for the key range low to high, with a default target and an offsets array;
 * its size grows with the width of the range.
 */
package com.sun.javacard.bytecode;

public final class TableSwitchInsn extends Attribute {

    private int defaultTarget;
    private int low;
    private int high;
    private int[] offsets;

    public TableSwitchInsn(int opcode, int def, int low, int high, 
                           int[] off) {
        super(opcode);
        this.defaultTarget = def;
        this.low = low;
        this.high = high;
        this.offsets = off;
    }

    public final int getDefaultTarget() {
        return defaultTarget;
    }

    public final int getLow() {
        return low;
    }

    public final int getHigh() {
        return high;
    }

    public final int[] getOffsets() {
        return offsets;
    }

    @Override
    public final int getSize() {
        // Each key in the range adds 2 bytes, so low 0 and high 3 give 11 + 8 = 19 for opcode 116
        // and 7 + 8 = 15 otherwise.
        if (opcode == 116) {
            return 11 + ((high - low + 1) << 1);
        } else {
            return 7 + ((high - low + 1) << 1);
        }
    }

}
