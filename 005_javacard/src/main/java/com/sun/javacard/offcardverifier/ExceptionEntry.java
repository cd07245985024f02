/*
 * Pairs a byte view of one handler record with its owning MethodEntry.
 */
package com.sun.javacard.offcardverifier;

final class ExceptionEntry extends SafePointer {
	final MethodEntry owner;
	ExceptionEntry(MethodEntry owner, SafePointer info) {
		super(info);
		this.owner = owner;
	}
}
