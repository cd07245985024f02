package com.sun.javacard.debugproxy.classparser;

import java.io.Serializable;

/**
 * A local variable of a method: name, type descriptor, code range and slot.
 */
public class LocalVariable implements Serializable {

	private static final long serialVersionUID = 42L;
	private final String name;
	private final String descriptor;
	private final int startPc;
	private final int length;
	private final int index;

	public LocalVariable(String name, String descriptor, int startPc, int length, int index) {
		this.name = name;
		this.descriptor = descriptor;
		this.startPc = startPc;
		this.length = length;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return descriptor;
	}

	public int getCodeIndex() {
		return startPc;
	}

	public int getLength() {
		return length;
	}

	public int getSlot() {
		return index;
	}
}
