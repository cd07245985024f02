/*
 * Views one MethodEntry local variable record; endPc sums its shorts at offsets 5 and 7.
 */
package com.sun.javacard.offcardverifier;

final class LocalVariableEntry extends SafePointer {
	final MethodEntry owner;
    LocalVariableEntry(MethodEntry owner, SafePointer info) {
		super(info);
		this.owner = owner;
	}
	final int endPc() {
		return readUnsignedShort(5) + readUnsignedShort(7);
	}
}
