/*
 * Holds a CONSTANT_NameAndType_info entry pairing a name index with a descriptor index, each kept
 * as two bytes. Two entries are equal only when both byte pairs match, and write emits tag 12,
 * then the name index, then the descriptor index.
 */
package com.sun.javacard.components.caputils;

import java.io.ByteArrayOutputStream;

public class CPNameAndTypeInfo extends CPInfo {
	public static final int tag = 12;
	byte[] nameIndex;
	byte[] descriptorIndex;

	public CPNameAndTypeInfo() {
	}

	public CPNameAndTypeInfo(short nameIndex, short descriptorIndex) {
		this.nameIndex = Util.getShortBytes(nameIndex);
		this.descriptorIndex = Util.getShortBytes(descriptorIndex);
	}

	public boolean equals(Object other) {
		if (!(other instanceof CPNameAndTypeInfo))
			return false;
		return (Util.compareByteArrays(this.nameIndex,
				((CPNameAndTypeInfo) other).nameIndex) && Util
				.compareByteArrays(this.descriptorIndex,
						((CPNameAndTypeInfo) other).descriptorIndex));
	}

	void write(ByteArrayOutputStream out) {
		out.write(tag);
		out.write(this.nameIndex, 0, 2);
		out.write(this.descriptorIndex, 0, 2);
	}

	void print() {
		System.out.println("\tCONSTANT_NameAndType_info");
		Util.printArray("\t\tName Index: ", this.nameIndex, 2);
		Util.printArray("\t\tType Index: ", this.descriptorIndex, 2);
	}
}
