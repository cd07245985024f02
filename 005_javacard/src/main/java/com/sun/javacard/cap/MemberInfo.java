package com.sun.javacard.cap;

import com.sun.javacard.loader.bytecode.LocalVariable;
import com.sun.javacard.model.CardUtils;

/**
 * Describes a method parameter or local variable.
 */
public final class MemberInfo {
	/**
	 * Entries can be chained through next.
	 */
	private String name;		// name of this variable
	private String descriptor;	// type descriptor string
	private int accessFlags;
	private int index;
	private int stackSize;
	private int offset;
	private int length;
	private int maxLocals;
	private boolean resolved = false;
	private boolean linked = false;
	private MemberInfo next = null;

	/**
	 * Create a new instance of this class.
	 * @param stackSize number of stackwords used.
	 * @param maxLocals maximum number of local variables.
	 */
	public MemberInfo(String name, String descriptor, int stackSize, int maxLocals) {
		this.name = name;
		this.descriptor = descriptor;
		this.stackSize = stackSize;
		this.maxLocals = maxLocals;
	}
	
	/**
	 * Create a new instance of this class based on a local variable
	 * structure.
	 */
	public MemberInfo(LocalVariable local) {
		// This constructor leaves maxLocals, offset and length at zero.
		this.name = local.getName();
		this.descriptor = local.getDescriptor();
		this.accessFlags = local.getAccessFlags();
		this.index = local.getIndex();
		this.stackSize = local.getStackSize();
	}
	
	/**
	 * Returns true if this entry has been marked as resolved.
	 */
	public final boolean isResolved() {
		return resolved;
	}
	
	/**
	 * Marks this argument as resolved.
	 */
	public final void markResolved(boolean resolved) {
		// The argument is ignored, so the flag can only be set, never cleared.
		this.resolved = true;
	}
	
	/**
	 * Returns true if this entry has been marked as linked.
	 */
	public final boolean isLinked() {
		return linked;
	}
	
	/**
	 * Marks this argument as linked.
	 */
	public final void markLinked(boolean linked) {
		// The argument is ignored, so the flag can only be set, never cleared.
		this.linked = true;
	}

	/**
	 * Returns the size of this argument as computed from its descriptor.
	 */
	public final int getArgumentSize() {
		return CardUtils.descriptorSize(descriptor);
	}
	
	/**
	 * Returns the name of this local variable.
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Sets the descriptor of this local variable.
	 */
	public final void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}
	
	/**
	 * Returns the descriptor of this local variable.
	 */
	public final String getDescriptor() {
		return descriptor;
	}
	
	/**
	 * Returns the access flags of this local variable.
	 */
	public final int getAccessFlags() {
		return accessFlags;
	}

	/**
	 * Returns the index of this local variable.
	 */
	public final int getIndex() {
		return index;
	}

	/**
	 * Returns the size of this local variable in stackwords.
	 */
	public final int getStackSize() {
		return stackSize;
	}
	
	/**
	 * Sets the offset of this variable.
	 */
	public final void setOffset(int offset) {
		this.offset = offset;
	}
	
	/**
	 * Returns the offset of this variable.
	 */
	public final int getOffset() {
		return offset;
	}
	
	/**
	 * Sets the length of this variable's valid scope.
	 */
	public final void setLength(int length) {
		this.length = length;
	}
	
	/**
	 * Returns the length of this variable's valid scope.
	 */
	public final int getLength() {
		return length;
	}
	
	/**
	 * Sets the max locals of this variable's scope.
	 */
	public final void setMaxLocals(int maxLocals) {
		this.maxLocals = maxLocals;
	}
	
	/**
	 * Returns the max locals of this variable's scope.
	 */
	public final int getMaxLocals() {
		return maxLocals;
	}

	public final MemberInfo getNext() {
		return next;
	}

	public final void setNext(MemberInfo next) {
		this.next = next;
	}
} /* class MemberInfo */
