package com.sun.javacard.offcardverifier;

/**
 * Provides access to a sized component. Sized components store their
 * length in byte 2, followed by their data from offset 3.
 */
final class SizedComponent extends SafePointer implements ComponentProvider
{
    /**Creates a sized component pointed at the given point. */
    SizedComponent(SafePointer pointer)
    {
        super(pointer);
    }

    public final int getLength()
    {
        // A single byte, so the length is at most 255.
        return readUnsignedByte(2);
    }

    public final SafePointer getComponent()
    {
        // Data starts after the 3-byte prefix, whose last byte is the length.
        return slice(3);
    }
}
