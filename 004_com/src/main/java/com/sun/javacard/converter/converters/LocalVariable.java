/*
 * Records one local variable's name, descriptor, start pc, length and slot index as read from a
 * class file entry, alongside a second set of start pc, length and index values that callers
 * assign later through setters. Entries can be chained through the next reference into a singly
 * linked list.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.attributes.JLocalVariable;
import com.sun.javacard.converter.util.DataType;

/**
 * This class represents a local variable.
 *
 */
public class LocalVariable {
	//old variable
	private String name;
	private String descriptor;
	/**
	 * The old values are copied from the JLocalVariable once, in the constructor, and no method
	 * changes them afterwards.
	 */
	private int old_start_pc;
	private int old_length;
	private int old_index;

	//new variable
	private int new_start_pc;
	/**
	 * The new values stay 0 until the matching setter is called.
	 */
	private int new_length;
	private int new_index;

	/**
	 * Null marks the last entry of a chain.
	 */
	private LocalVariable next = null;

	public LocalVariable (JLocalVariable local_var) {
		name          = local_var.getName();
		descriptor    = local_var.getDescriptor();
		old_start_pc  = local_var.getStartPC();
		old_length    = local_var.getLength();
		old_index     = local_var.getIndex();
	}

	/**
	 * Returns type of this variable
	 */
	public int getType() {
		// Derived from the current descriptor on every call, so it follows any setDescriptor
		// change.
		return DataType.getType(descriptor);
	}

	//--------------------------------------------------------------------------
	//
	// Getters/Setters
	//
	//--------------------------------------------------------------------------

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * Set descriptor
	 */
	public void setDescriptor(String descriptor) {
		// The descriptor is the only constructor-set field that can be replaced later.
		this.descriptor = descriptor;
	}

	public int getOldStartPC() {
		return old_start_pc;
	}

	public int getOldLength() {
		return old_length;
	}

	public int getOldIndex() {
		return old_index;
	}

	public int getNewStartPC() {
		return new_start_pc;
	}

	/**
	 * Set new start pc
	 */
	public void setNewStartPC(int pc) {
		this.new_start_pc = pc;
	}

	public int getNewLength() {
		return new_length;
	}

	/**
	 * Set new length
	 */
	public void setNewLength(int length) {
		this.new_length = length;
	}

	public int getNewIndex() {
		return new_index;
	}

	/**
	 * Set new index
	 */
	public void setNewIndex(int index) {
		this.new_index = index;
	}

	public LocalVariable getNext() {
		return next;
	}

	public void setNext(LocalVariable next) {
		this.next = next;
	}



}
