package com.sun.javacard.offcardverifier;

/**
 * Safeptr class that understands the structure of a type descriptor
 * from a methodDescriptor.
 */
public class TypeDescriptor extends Safeptr {
    TypeDescriptor (Safeptr p) {
	super (p);
    }

    int constantPoolCount () {
	return u2 (0);
    }

    int constantPoolType (int n) {
	return u2 (2+n*2);
    }

    public Safeptr at (int ofs) {
	return offset (ofs);
    }

    int firstTypeByte () {
	// Type bytes begin after the 2-byte count and one 2-byte entry per constant pool type; e.g. 3
	// entries put them at offset 8.
	return 2+constantPoolCount () * 2;
    }

    int lastTypeByte () {
	// Last valid index in the component when measured from this pointer.
	return componentData.length-ofs-1;
    }
}
