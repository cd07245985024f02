package com.sun.javacard.converter.bytecode;

import com.sun.javacard.converter.ConverterFatalError;

/**
 * A single entry of the simulated operand stack. Each entry has a kind, the
 * node that produced it and optionally a jump target.
 * Implements <code>Cloneable</code> to indicate that it can be cloned.
 */
public final class StackEntry implements Cloneable {

	/** The kind of this entry. */
	private int kind;

	/** Marked flag. */
	private boolean marked = false;

	/** Node at which a <code>PayloadException</code> is raised in preference to the producing node. */
	private ConverterContext jumpTarget;

	/** The node that produced this entry. */
	private ConverterContext node;

	/** Discarded flag. */
	private boolean discarded = false;

	private int value;
	private int index;
	private int[] array;
	/**
	 * New entries start as unique; only dup and getstatic clear this.
	 */
	private boolean unique = true;

	/**
	 * Constructs an entry in the stack map.
	 *
	 * @param touch the kind of this entry
	 * @param context the node that produced this entry
	 */
	public StackEntry(int touch, ConverterContext context) {
		kind = touch;
		node = context;
	}

	StackEntry(int kind, int value) {
		this.kind = kind;
		this.value = value;
	}

	StackEntry(int kind, int index, int[] vector) {
		this.kind = kind;
		this.index = index;
		array = vector;
	}

	/**
	 * The kind argument is ignored, and the entry is always an array entry.
	 */
	StackEntry(int kind, int[] value) {
		this.kind = 10;
		array = value;
	}

	public final void setUnique(boolean val) {
		unique = val;
	}

	public final boolean isUnique() {
		return unique;
	}

	final int getValue() {
		return value;
	}

	final int getIndex() {
		return index;
	}

	final int[] getArray() {
		return array;
	}

	/**
	 * copy() shares the array rather than duplicating it.
	 */
	public final StackEntry copy() {
		StackEntry entry = new StackEntry(kind, index, array);
		entry.value = value;
		entry.unique = unique;
		return entry;
	}

	/**
	 * Sets the marked flag for this <code>StackEntry</code>.
	 *
	 * @param bMarked the new setting for the marked flag
	 */
	public final void setMarked(boolean bMarked) {
		marked = bMarked;
	}

	/**
	 * Returns the current setting of the marked flag for this <code>StackEntry</code>.
	 *
	 * @return the current setting of the marked flag for this <code>StackEntry</code>
	 */
	public final boolean isMarked() {
		return marked;
	}

	/**
	 * Returns the current setting of the discarded flag for this <code>StackEntry</code>.
	 *
	 * @return the current setting of the discarded flag for this <code>StackEntry</code>
	 */
	public final boolean isDiscarded() {
		return discarded;
	}

	/**
	 * Sets the discarded flag for this <code>StackEntry</code>.
	 *
	 * @param b the new setting for the discarded flag
	 */
	public final void setDiscarded(boolean b) {
		discarded = b;
	}

	/**
	 * Calculates the size of this entry of the stack, in cells: 2 for
	 * entries of kind 3, otherwise 1.
	 *
	 * @return the size of this entry of the stack, in cells
	 */
	public final int getSize() {
		// The kind can change after a push through markConsumed, so the holding stack must adjust
		// its depth itself, as consumeTop does.
		if (kind != 3) {
			return 1;
		}
		else {
			return 2;
		}
	} // end public final int getSize()

	/**
	 * Returns the kind of this entry of the stack.
	 *
	 * @return the kind of this entry of the stack
	 */
	public final int getKind() {
		return kind;
	}

	/**
	 * Sets the kind of this entry to 3; the argument is not used.
	 *
	 * @param label not used
	 */
	public final void markConsumed(int label) {
		// Only consumeTop in OperandStack should call this, since it adds the extra cell to the
		// stack depth.
		kind = 3;
	}

	/**
	 * Copies this entry. Dies if the superclass's clone() fails.
	 *
	 * @return A shallow copy of this object.
	 */
	public final synchronized Object clone() {
		try {
			// clone the parent class
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new ConverterFatalError();
		}
	} // public final synchronized Object clone()

	/**
	 * Gets the node that produced this <code>StackEntry</code>.
	 *
	 * @return the node that produced this <code>StackEntry</code>.
	 */
	public final ConverterContext getNode() {
		return node;
	}

	/**
	 * Sets the node that produced this <code>StackEntry</code>.
	 *
	 * @param newNode the node that produced this <code>StackEntry</code>.
	 */
	public final void setNode(ConverterContext newNode) {
		node = newNode;
	}

	/**
	 * Sets the jump target of this <code>StackEntry</code>.
	 *
	 * @param newJumpTarget the new jump target
	 */
	public final void setJumpTarget(ConverterContext newJumpTarget) {
		jumpTarget = newJumpTarget;
	}

	/**
	 * Returns the jump target of this <code>StackEntry</code>.
	 *
	 * @return the jump target, or null if none is set
	 */
	public final ConverterContext getJumpTarget() {
		return jumpTarget;
	}

	/**
	 * Throws a <code>PayloadException</code> for the jump target, or for the
	 * producing node when no jump target is set. Entries of kind 10 cause an
	 * internal converter error instead.
	 *
	 * @throws PayloadException flagged error condition
	 */
	public final void rethrowAtNode() {
		// Kind 10 entries are seeded on handler entries with no node, so there is nothing to
		// report against.
		if (kind == 10) {
			throw new ConverterFatalError();
		}
		// The jump target is preferred. pushDuplicate sets it, so a duplicated entry reports the
		// node of the first entry in the chain.
		if (jumpTarget != null) {
			throw new PayloadException(jumpTarget);
		} else {
			throw new PayloadException(node);
		}
	}

	/**
	 * Throws a flagged <code>PayloadException</code> for the jump target, or for the
	 * producing node when no jump target is set. Entries of kind 10 cause an
	 * internal converter error instead. The argument is not used.
	 *
	 * @throws PayloadException flagged error condition
	 */
	public final void rethrowAtJump(boolean bStable) {
		if (kind == 10) {
			throw new ConverterFatalError();
		}
		if (jumpTarget != null) {
			// The flag makes the main loop in BlockContext insert a branch after the target and
			// reconvert the range.
			throw new PayloadException(jumpTarget, true);
		} else {
			throw new PayloadException(node, true);
		}
	}
} // end public final class StackEntry extends Object implements Cloneable
