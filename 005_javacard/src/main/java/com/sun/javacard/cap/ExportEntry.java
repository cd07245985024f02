package com.sun.javacard.cap;

import com.sun.javacard.model.NameAndType;

/**
 * This class represents an exported class with its exported names.
 */
public final class ExportEntry {
	/**
	 * Holds an exported class together with its names and indices. The arrays are stored as given;
	 * getInfoSize counts one byte per index.
	 */
	private String className;
	private NameAndType[] entries;
	private int[] indices;

	/**
	 * Create a new instance of this class with the given attributes.
	 * @param className the exported class name.
	 * @param entries the exported names.
	 * @param indices the indices of the exported names.
	 */
	public ExportEntry(String className, NameAndType[] entries, int[] indices) {
		this.className = className;
		this.entries = entries;
		this.indices = indices;
	}
	
	/**
	 * Returns this export entry's class name.
	 */
	public final String getClassName() {
		return className;
	}

	/**
	 * Returns this export entry's exported names.
	 */
	public final NameAndType[] getEntries() {
		return entries;
	}

	/**
	 * Returns this export entry's indices.
	 */
	public final int[] getIndices() {
		return indices;
	}
} /* class ExportEntry */
