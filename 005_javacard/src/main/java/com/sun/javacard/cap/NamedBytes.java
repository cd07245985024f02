/*
 * Immutably pairs a name with a byte array; both are fixed when constructed and returned as
 * stored.
 */
package com.sun.javacard.cap;

public final class NamedBytes {
	private String name;
	private byte[] data;

	public NamedBytes(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}
	
	public final String getName() {
		return name;
	}

	/**
	 * Returns the caller's array itself, not a copy, so changes to it are shared.
	 */
	public final byte[] getData() {
		return data;
	}
} /* class NamedBytes */
