/*
 * Stores a named byte array with a slot, kind and flags; the copy constructor carries all five
 * fields over and shares the same array.
 */
package com.sun.javacard.classfile2;

/***
 * Holds a named byte array together with a slot, a kind and flags.
 */
public class ClassBytes {
    protected String name;
    protected byte[] data;
    /**
     * Starts at 255; within this class only the copy constructor changes it.
     */
    private int slot = 255;
    protected byte kind;
    protected byte flags;

    public ClassBytes() {}

    public ClassBytes(ClassBytes src) {
        this.name = src.name;
        // Copies the reference only, so edits to the bytes show in both objects.
        this.data = src.data;
        this.slot = src.slot;
        this.kind = src.kind;
        this.flags = src.flags;
    }

    public final String getName2() { return name; }

    public final byte[] getData() { return data; }

    public final void setData(byte[] data) { this.data = data; }

    public final byte getKind() { return kind; }

    public final void setKind(byte kind) { this.kind = kind; }

    public final byte getFlags() { return flags; }

    public final void setFlags(byte flags) { this.flags = flags; }
}
