/*
 * Wraps a method header and returns the low four bits of its byte 0 and of its byte 1.
 */
package com.sun.javacard.offcardverifier;

public final class CodeAttribute extends SafePointer {
    CodeAttribute(SafePointer pointer) {
	super(pointer);
    }
    final int getLowNibble() {
	return readUnsignedByte(0) & 15;
    }
    final int getHighNibble() {
	return readUnsignedByte(1) & 15;
    }
}
