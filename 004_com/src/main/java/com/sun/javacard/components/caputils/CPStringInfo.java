/*
 * Holds a CONSTANT_String_info entry as a two-byte string index; equals compares the index bytes,
 * and write emits tag 8 followed by them.
 */
package com.sun.javacard.components.caputils;

import java.io.ByteArrayOutputStream;

public class CPStringInfo extends CPInfo {
	public static final int tag = 8;
	byte[] stringIndex;

	private CPStringInfo(short nameIndex) {

	}

	public boolean equals(Object other) {
		if (!(other instanceof CPStringInfo))
			return false;
		return Util.compareByteArrays(this.stringIndex,
				((CPStringInfo) other).stringIndex);
	}

	void write(ByteArrayOutputStream out) {
		out.write(tag);
		out.write(stringIndex, 0, 2);
	}

	public void print() {
		System.out.println("\tCONSTANT_String_info");
		Util.printArray("\t\tString Index: ", stringIndex, 2);
	}
}
