/*
 * Holds a CONSTANT_Integer_info entry: the int is stored as four bytes when constructed, equals
 * compares those bytes, and write emits tag 3 followed by them.
 */
package com.sun.javacard.components.caputils;

import java.io.ByteArrayOutputStream;

public class CPIntegerInfo extends CPInfo {
	public static final int tag = 3;
	byte[] intBytes;

	public CPIntegerInfo() {
	}

	public CPIntegerInfo(int integerVal) {
		this.intBytes = Util.getIntBytes(integerVal);
	}

	public boolean equals(Object other) {
		if (!(other instanceof CPIntegerInfo))
			return false;
		return Util.compareByteArrays(this.intBytes,
				((CPIntegerInfo) other).intBytes);
	}

	void write(ByteArrayOutputStream out) {
		out.write(tag);
		out.write(intBytes, 0, 4);
	}

	void print() {
		System.out.println("\tCONSTANT_Integer_info");
		Util.printArray("\t\tInteger Bytes: ", intBytes, 4);
	}
}
