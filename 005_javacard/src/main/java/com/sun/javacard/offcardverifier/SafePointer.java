package com.sun.javacard.offcardverifier;

/**
 * safe way of reading big endian fields from a byte array
 * an even nibble offset reads the high nibble of its byte
 */
public class SafePointer {
    /**
     * referenced byte array
     */
    byte[] bytes;

    /**
     * array offset
     */
    int offset;

    /**
     * the name of the backing array
     */
    private String name;

    /**
     * creates a new safe pointer from a given byte array
     */
    SafePointer (byte[] h, String name)  {
        this.bytes = h;
        this.name = name;
        this.offset = 0;
    }

    /**
     * clone
     */
    SafePointer(SafePointer ptr) {
        this.bytes = ptr.bytes;
        this.name = ptr.name;
        this.offset = ptr.offset;
    }

    private SafePointer(SafePointer ptr, int offset) {
        this.bytes = ptr.bytes;
        this.name = ptr.name;
        this.offset = offset;
        // An offset equal to the array length is allowed so a pointer may sit just past the end;
        // any read there still fails.
        if(this.offset < 0 || this.offset > this.bytes.length) {
            failOutOfBounds(0);
        }
    }

    /** safe read unsigned byte at given offset */
    final int readUnsignedByte(int offs) {
        // Only the upper bound is checked, so a negative offs reaches the array and throws its own
        // index exception.
        if(offset + offs >= bytes.length)
            failOutOfBounds(offs);
        return (bytes[offset + offs] & 0xff);
    }

    final int readByte(int offs) {
        if(offset + offs >= bytes.length)
            failOutOfBounds(offs);
        return bytes[offset + offs];
    }

    /* big endian read of unsigned 16 bit int at given offset */
    final int readUnsignedShort(int offs)  {
        if((offset + offs + 1) >= bytes.length) {
            failOutOfBounds(offs);
        }
        return (bytes[offset + offs] & 0xff) << 8 | (0xff)&bytes[offset + offs + 1];
    }

    /* big endian read of signed 16 bit int at given offset */
    final int readShort(int offs)  {
        if((offset + offs + 1) >= bytes.length) {
            failOutOfBounds(offs);
        }
        // The high byte is not masked, so its sign extends into the result, giving values from
        // -32768 to 32767.
        return bytes[offset + offs] << 8 | (0xff)& bytes[offset + offs + 1];
    }


    /* read signed 32 bit int at given offset */
    final int readInt(int offs)  {
        if((offset + offs + 3) >= bytes.length) {
            failOutOfBounds(offs);
        }
        return bytes[offset + offs] << 24
            | (0xff & bytes[offset + offs + 1]) << 16
            | (0xff & bytes[offset + offs + 2]) << 8
            | (0xff & bytes[offset + offs + 3]);
    }

    /* read nibble at given offset */
    final int readNibble(int offs) {
        // Nibble offsets count from this pointer, two per byte, high nibble first; nibble 5 is the
        // low half of byte 2.
        if(((offs & 0x1) == 0)) {
            return readUnsignedByte(offs >> 1) >> 4;
        }
        return readUnsignedByte(offs >> 1) & 0xf;
    }

    /**
     * skips n bytes
     */
    final void skip(int idx) {
        offset += idx;
        if(offset < 0 || offset > bytes.length) {
            failOutOfBounds(0);
        }
    }

    /**
     * pointer at the given distance from this one
     */
    final SafePointer slice(int s) {
        // The distance is relative to this pointer's offset, not to the array start.
        return new SafePointer(this, offset + s);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof SafePointer)) {
            return false;
        }
        SafePointer other;
        other = (SafePointer) o;
        // Equality requires the very same array instance and offset, not equal contents; hashCode
        // is not overridden to match.
        if((other.bytes == bytes) && other.offset == offset) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * describes the pointer by name and offset
     */
    @Override
    public String toString() {
        return Messages.format("Safeptr.2", name, offset);
    }

    /**
     * fail out of bounds
     */
    private void failOutOfBounds(int add) {
        throw new VerifierException("Safeptr.1", this.toString(), add);
    }

    /**
     * at end of data?
     */
    final boolean atEnd() {
        if(offset == bytes.length) {
            return true;
        }
        return false;
    }


    /**
     * set tag
     */
    final void setTag(int value, int len) {
        if(offset >= bytes.length) {
            failOutOfBounds(0);
        }
        // Always writes 7 and ignores both arguments.
        bytes[offset] = 0x7;
    }

}
