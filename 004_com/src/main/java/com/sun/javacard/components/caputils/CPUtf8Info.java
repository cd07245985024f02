/*
 * Holds a CONSTANT_Utf8_info entry: the constructor copies length bytes from buffer, starting at
 * start, and write emits tag 1, the length as two bytes, then the bytes themselves.
 */
package com.sun.javacard.components.caputils;

import java.io.ByteArrayOutputStream;

public class CPUtf8Info extends CPInfo {
	public static final int tag = 1;
	short length;
	byte[] value;

	public CPUtf8Info() {
	}

	public CPUtf8Info(byte[] buffer, int start, short length) {
		this.length = length;
		value = new byte[length];
		System.arraycopy(buffer, start, value, 0, length);
	}

	public boolean equals(Object other) {
		if (!(other instanceof CPUtf8Info))
			return false;
		// Entries are equal only when both the length and the bytes match.
		return (length == ((CPUtf8Info) other).length && Util
				.compareByteArrays(value, ((CPUtf8Info) other).value));
	}

	void write(ByteArrayOutputStream out) {
		out.write(tag);
		byte[] temp = Util.getShortBytes(length);
		out.write(temp, 0, 2);
		out.write(value, 0, length);
	}

	void print() {
		System.out.println("\tCONSTANT_Utf8_info");
		byte[] temp = Util.getShortBytes(length);
		Util.printArray("\t\tUtf8 Length (" + length + "): ", temp, 2);
		String utf8 = new String(value);
		Util.printArray("\t\tUtf8 bytes (" + utf8 + "): ", value, length);
	}
}
