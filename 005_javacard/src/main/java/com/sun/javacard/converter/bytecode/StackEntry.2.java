package com.sun.javacard.converter.bytecode;

final class StackEntry {

    private int kind;
    private int value;
    private int index;
    private int[] array;
    /**
     * New entries start as unique; only dup and getstatic clear this.
     */
    private boolean unique = true;

    public final void setUnique(boolean val) {
        unique = val;
    }

    public final boolean isUnique() {
        return unique;
    }

    StackEntry(int kind, int value) {
        this.kind = kind;
        this.value = value;
    }

    StackEntry(int kind, int index, int[] vector) {
        this.kind = kind;
        this.index = index;
        array = vector;
    }

    /**
     * The kind argument is ignored, and the entry is always an array entry.
     */
    StackEntry(int kind, int[] value) {
        this.kind = 10;
        array = value;
    }

    final int getKind() {
        return kind;
    }

    final int getValue() {
        return value;
    }

    final int getIndex() {
        return index;
    }

    final int[] getArray() {
        return array;
    }

    /**
     * copy() shares the array rather than duplicating it.
     */
    public final StackEntry copy() {
        StackEntry entry = new StackEntry(kind, index, array);
        entry.value = value;
        entry.unique = unique;
        return entry;
    }
}
