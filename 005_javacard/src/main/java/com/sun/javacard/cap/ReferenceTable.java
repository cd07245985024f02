package com.sun.javacard.cap;

import com.sun.javacard.model.NameAndType;

/**
 * This class represents a reference table of a class_info structure
 * together with a count used when computing its size.
 */
public final class ReferenceTable {
	private NameAndType[] refs;
	/**
	 * Size computation charges two bytes per ref beyond this count, so count should not exceed
	 * refs.length.
	 */
	private int count = 0;
	
	/**
	 * Create a new instance of this class with the specified
	 * reference table.
	 *
	 * @param refs the reference table itself.
	 * @param count the count stored with the table.
	 */
	public ReferenceTable(NameAndType[] refs, int count) {
		this.refs = refs;
		this.count = count;
	}

	/**
	 * Returns the reference table as a NameAndType array.
	 */
	public final NameAndType[] getRefs() {
		return refs;
	}
	
	/**
	 * Returns the count stored with the table.
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * Returns the reference having the specified name and descriptor,
	 * or null if there is none.
	 */
	public final NameAndType findRef(String name, String descriptor) {
		// Unlike containsClassRef, this throws on a null refs array.
		for (int i = 0; i < refs.length; i++)
			if (refs[i].getName().equals(name) &&
				refs[i].getDescriptor().equals(descriptor))
				return refs[i];
		return null;
	}
} /* class ReferenceTable */
