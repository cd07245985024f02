/*
 * Holds a class file CONSTANT_Class_info entry whose name index is kept as two bytes; equals
 * compares those bytes, and write emits tag 7 followed by them.
 */
package com.sun.javacard.components.caputils;

import java.io.ByteArrayOutputStream;

public class CPClassInfo extends CPInfo {
	public static final int tag = 7;
	byte[] nameIndex;

	public CPClassInfo() {
		super();
	}

	public CPClassInfo(short nameIndex) {
		setNameIndex(nameIndex);
	}

	/**
	 * The index is turned into bytes once here, and both write and equals use those bytes.
	 */
	public void setNameIndex(short nameIndex) {
		this.nameIndex = Util.getShortBytes(nameIndex);
	}

	public boolean equals(Object other) {
		if (!(other instanceof CPClassInfo))
			return false;
		return Util.compareByteArrays(nameIndex, ((CPClassInfo) other).nameIndex);
	}

	public void write(ByteArrayOutputStream out) {
		out.write(tag);
		out.write(nameIndex, 0, 2);
	}

	void print() {
		System.out.println("\tCONSTANT_Class_info");
		Util.printArray("\t\tClass Name Index: ", nameIndex, 2);
	}
}
