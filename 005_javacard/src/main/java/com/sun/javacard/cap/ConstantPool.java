package com.sun.javacard.cap;

import com.sun.javacard.model.CardUtils;
import com.sun.javacard.model.ClassBytes;

import java.util.Vector;

/**
 * This class represents a link table for the package. Entries are tagged
 * 0 (package name), 1 (package), 2 (method reference) or
 * 3 (class reference).
 */
public final class ConstantPool {
	/**
	 * Entries are kept in insertion order, and lookups scan the whole vector linearly.
	 */
	private Vector entries = new Vector(20);
	private ClassBytes[] components;
	
	/**
	 * Add a package to the linktable. If the package is already there, simply
	 * returns its entry.
	 */
	public final ConstantEntry addPackage(String packageName, int aidLength) {
		ConstantEntry entry = null, e;
		String packageNameNoSlash;
		int maxMinorVersion;
	
		// A tag-1 entry with the same unnormalized name is reused, so no duplicate package entries
		// are created.
		if ((e = findPackage(packageName)) != null)
			return e;

		packageNameNoSlash = CardUtils.normalizeName(packageName);

		/* Look for an existing name entry, remembering the value of the
		 * last name entry seen. */
		maxMinorVersion = -1;
		for (int i = 0; i < entries.size(); i++) {
			ConstantEntry el = (ConstantEntry)entries.elementAt(i);
			if (el.getTag() == 0) {
				maxMinorVersion = el.getValue();
				if (el.getText().equals(packageNameNoSlash)) {
					entry = el;
					break; /* already present */
				}
			}
		}

		// The name entry is added only once, but a new tag-1 entry is still created for it.
		if (entry == null) { /* not present */
			entry = new ConstantEntry(0, packageNameNoSlash, 
				maxMinorVersion + 1);
			entries.addElement(entry);
		}
		int value = entry.getValue();
		// The name entry value goes in the high bits and the low eight bits of aidLength go in the
		// low byte. Value 2 with aidLength 5 gives 0x205.
		value = value << 8;
		value |= aidLength & 0xff;
		entry = new ConstantEntry(1, packageName, value);
		entries.addElement(entry);
		return entry;
	}

	/**
	 * Add a method reference to the link table. If the method reference
	 * is already present in the table then its entry is returned.
	 * Otherwise a new entry is added and returned.
	 */
	public final ConstantEntry addMethodRef(String fullPackageName, int packageIndex,
		String className, String methodInfo, int aidLength) {

		ConstantEntry entry, packageEntry;

		if ((entry = findMethodRef(fullPackageName, className, methodInfo)) != null)
			return entry;

		// packageIndex is passed as addPackage's aidLength argument.
		packageEntry = addPackage(fullPackageName, packageIndex);
		
		int value = packageEntry.getValue();
		// This shifts the package value up again, so a tag-2 entry holds three bytes. A package
		// value 0x205 with aidLength 7 gives 0x20507.
		value = value << 8;
		value |= aidLength & 0xff;
		entry = new ConstantEntry(2,
			fullPackageName + "/" + className + methodInfo, value);
		entries.addElement(entry);
		return entry;
	}

	/**
	 * Add a class reference to the link table. If the class reference
	 * is already present in the table then its entry is returned. Otherwise
	 * a new entry is added and returned.
	 */
	public final ConstantEntry addClassRef(String fullPackageName, int packageIndex,
		String className, int aidLength) {

		ConstantEntry entry, packageEntry;
		
		// Duplicates are found by the joined text "pkg/class".
		if ((entry = findClassRef(fullPackageName, className)) != null)
			return entry;

		packageEntry = addPackage(fullPackageName, packageIndex);
		
		int value = packageEntry.getValue();
		// Same three-byte packing as method references.
		value = value << 8;
		value |= aidLength & 0xff;
		entry = new ConstantEntry(3,
			fullPackageName + "/" + className, value);
		entries.addElement(entry);
		return entry;
	}

	/**
	 * Search the link table for a package reference given its name.
	 */
	public final ConstantEntry findPackage(String name) {
		for (int i = 0; i < entries.size(); i++) {
			ConstantEntry pack = (ConstantEntry)entries.elementAt(i);
			if (pack.getTag() == 1 && pack.getText().equals(name))
				return pack;
		}
		return null;
	}
	
	/**
	 * Search the link table for a method reference given its package,
	 * class name and method descriptor.
	 */
	public final ConstantEntry findMethodRef(String pkg, String className, String methodInfo) {
		for (int i = 0; i < entries.size(); i++) {
			ConstantEntry method = (ConstantEntry)entries.elementAt(i);
			// The key is package, slash, class name, then the method info appended with no
			// separator. It must match the text built in addMethodRef.
			if (method.getTag() == 2 &&
				method.getText().equals(pkg + "/" + className + methodInfo))
				return method;
		}
		return null;
	}

	/**
	 * Search the link table for a class reference given its name.
	 */
	public final ConstantEntry findClassRef(String pkg, String className) {
		for (int i = 0; i < entries.size(); i++) {
			ConstantEntry classEntry = (ConstantEntry)entries.elementAt(i);
			if (classEntry.getTag() == 3 &&
				classEntry.getText().equals(pkg + "/" + className))
				return classEntry;
		}
		return null;
	}

	/**
	 * Return an array of the entries in the constant pool.
	 */
	public final ConstantEntry[] getEntries() {
		// Returns a snapshot copy, so later additions do not change the returned array.
		ConstantEntry[] res = new ConstantEntry[entries.size()];
		entries.copyInto(res);
		return res;
	}

	/**
	 * Set the components.
	 */
	public final void setComponents(ClassBytes[] components) {
		this.components = components;
	}

	/**
	 * Get the components.
	 */
	public final ClassBytes[] getComponents() {
		return components;
	}
} /* class ConstantPool */
