/*
 * Pairs a byte view of one field record with its owning ClassEntry2.
 */
package com.sun.javacard.offcardverifier;

final class FieldEntry extends SafePointer {
	final ClassEntry2 owner;
	FieldEntry(ClassEntry2 owner, SafePointer info) {
		super(info);
		this.owner = owner;
	}
}
