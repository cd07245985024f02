package com.sun.javacard.cap;

/**
 * This class represents an entry of the link table.
 */
public final class ConstantEntry {
	private int tag;
	private int value;
	private String text;
	
	/**
	 * Create a new ConstantEntry with the given tag, text and value.
	 */
	public ConstantEntry(int tag, String text, int value) {
		this.tag = tag;
		this.text = text;
		this.value = value;
	}
	
	/**
	 * Returns the ConstantEntry's tag.
	 */
	public final int getTag() {
		return tag;
	}
	
	/**
	 * Returns the ConstantEntry's text.
	 */
	public final String getText() {
		return text;
	}
	
	/**
	 * Returns the ConstantEntry's value as an integer.
	 */
	public final int getValue() {
		return value;
	}
	
	/**
	 * Formats and returns the ConstantEntry's value according to its tag.
	 */
	public final String formatValue() {
		int major, minor, sub;
		// The decoding follows the packing in ConstantPool. Tag 1 has two bytes, 0x205 gives
		// "2.5"; tags 2 and 3 have three, 0x20507 gives "2.5.7". Unknown tags return null.
		switch (tag) {
			case 0:
				return String.valueOf(value);
			case 1:
				major = (value >> 8) & 0xff;
				sub = value & 0xff;
				return String.valueOf(major) + "." + String.valueOf(sub);
			case 2:
			case 3:
				major = (value >> 16) & 0xff;
				minor = (value >> 8) & 0xff;
				sub = value & 0xff;
				return String.valueOf(major) + "." + String.valueOf(minor) + "." +
					String.valueOf(sub);
		}
		return null;
	}
} /* class ConstantEntry */
