/*
 * Wraps an entry whose access byte is read at offset 0.
 */
package com.sun.javacard.offcardverifier;

public final class MethodInfo extends SafePointer
{
    MethodInfo(SafePointer pointer) {
	super(pointer);
    }
    public final int getAccessByte() {
	return readUnsignedByte(0);
    }
}
