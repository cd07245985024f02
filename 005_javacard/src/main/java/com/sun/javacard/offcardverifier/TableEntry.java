/*
 * Reads four one-byte fields: type, a byte split into a top-bit flag and a 7-bit index (0x85 gives
 * flagged, index 5), then offset and length.
 */
package com.sun.javacard.offcardverifier;

public final class TableEntry extends SafePointer {

    TableEntry(SafePointer base) {
        super(base);
    }

    public final int getType()  {
        return readUnsignedByte(0);
    }

    public final boolean isFlagged() {
        return (readUnsignedByte(1) & 0x80) != 0;
    }

    public final int getIndex() {
        return 0x7f & readUnsignedByte(1);
    }

    public final int getOffset() {
        return readUnsignedByte(2);
    }

    public final int getLength() {
        return readUnsignedByte(3);
    }
}
