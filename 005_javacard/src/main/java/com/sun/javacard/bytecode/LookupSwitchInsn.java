/*
 * Switch instruction that holds a default target and parallel key and offset arrays, kept as the
 * given references; its size grows with the number of keys.
 */
package com.sun.javacard.bytecode;

/**
 * A lookup switch instruction with a default target, keys and offsets.
 */
public final class LookupSwitchInsn extends Attribute {

    private int[] keys;
    private int[] offsets;
    private int defaultTarget;

    public LookupSwitchInsn(int opcode, int def, int[] keys, int[] off) {
        super(opcode);
        this.defaultTarget = def;
        this.keys = keys;
        this.offsets = off;
    }

    public final int getDefaultTarget() {
        return defaultTarget;
    }

    public final int getCount() {
        return keys.length;
    }

    public final int[] getKeys() {
        return keys;
    }

    public final int[] getOffsets() {
        return offsets;
    }

    @Override
    public final int getSize() {
        // Opcode 118 adds 6 bytes per key and any other opcode adds 4, so 3 keys give 5 + 18 = 23
        // against 5 + 12 = 17.
        if (opcode == 118) {
            return 5 + keys.length * 6;
        } else {
            return 5 + (keys.length << 2);
        }
    }

}
