package com.sun.javacard.converter.bytecode;

import com.sun.javacard.converter.ConverterFatalError;

import java.util.Stack;

/**
 * Operand stack used while simulating the execution of a method's byte codes.
 * Implements <code>Cloneable</code> so that copies can be merged into successors.
 */
public final class OperandStack implements Cloneable {

	/**
	 * The largest depth, in cells, that this operand stack has reached.
	 */
	private int maxDepth = 0;

	/**
	 * The current depth, in cells, of this operand stack.
	 */
	private int depth = 0;

	/**
	 * This operand stack, represented as a <code>Stack</code> of <code>StackEntry</code> objects.
	 */
	private Stack entries = new Stack();

	/**
	 * Gets the largest depth, in cells, that this operand stack has reached.
	 *
	 * @return the maximum depth that this operand stack has ever reached
	 */
	public final int getMaxDepth() {
		return maxDepth;
	}

	/**
	 * Gets an array of  <code>StackEntry</code> entries on this stack.
	 *
	 * @return this stack's entries as an array of StackEntry's
	 */
	public final StackEntry[] getEntries() {
		StackEntry[] result = new StackEntry[entries.size()];
		entries.copyInto(result);
		return result;
	}

	/**
	 * Marks the top entry as consumed, which makes it two cells wide, and
	 * adds one cell to the current depth. The argument is not used.
	 * If this stack is empty, there is an internal converter error.
	 *
	 * @param n not used
	 */
	public final void consumeTop(int n) {
		// Callers apply this only to an entry not yet of kind 3. Otherwise depth would grow by one
		// cell while the entry stays two cells wide.
		if (1 > entries.size()) {
			throw new ConverterFatalError();
		}
		int loc = entries.size() - 1;
		StackEntry itm = (StackEntry) entries.elementAt(loc);
		itm.markConsumed(3);
		depth += 1;
		if (depth > maxDepth) {
			maxDepth = depth;
		}
	}

	/**
	 * Returns a <code>StackEntry</code> entry from this stack, with 1 as the top element.
	 * If there is not a sufficient number of elements on the stack, an internal converter
	 * error occurs.
	 *
	 * @param loc an int that indicates the element to be peeked; the desired element must exist
	 * @return the <code>StackEntry</code> at that location in the stack
	 */
	public final StackEntry peekEntry(int loc) {
		// 1 is the top; for example, with 4 entries, loc 1 reads index 3 and loc 4 reads index 0.
		if ((loc <= 0) || (loc > entries.size())) {
			throw new ConverterFatalError();
		}
		int num = entries.size() - loc;
		StackEntry entry = (StackEntry) entries.elementAt(num);
		return entry;
	}

	/**
	 * Pushes a StackEntry item on to this stack.
	 *
	 * @param o a StackEntry that is to be pushed on to this stack
	 */
	public final void push(StackEntry o) {
		depth += o.getSize();
		if (depth > maxDepth) {
			maxDepth = depth;
		}
		entries.push(o);
	}

	/**
	 * Pushes a new StackEntry item, of the specified kind, on to this stack.
	 *
	 * @param kind an integer that indicates the stack entry type
	 * @param context the node that produced the entry
	 */
	public final void pushNew(int kind, ConverterContext context) {
		StackEntry entry = new StackEntry(kind, context);
		entries.push(entry);
		depth += entry.getSize();
		if (depth > maxDepth) {
			maxDepth = depth;
		}
	}

	/**
	 * Pushes a new StackEntry item, of the specified kind, with its discarded flag set.
	 * The flag argument is not used.
	 *
	 * @param kind an integer that indicates the stack entry type
	 * @param context the node that produced the entry
	 * @param discarded not used
	 */
	public final void pushMarked(int kind, ConverterContext context, boolean discarded) {
		StackEntry entry = new StackEntry(kind, context);
		entry.setDiscarded(true);
		entries.push(entry);
		depth += entry.getSize();
		if (depth > maxDepth) {
			maxDepth = depth;
		}
	}

	/**
	 * Removes the top StackEntry entry from this stack, keeping track of the depth.
	 * Returns the stack entry that was just removed.
	 *
	 * @return the stack entry that was removed. If the stack is empty, the method returns null,
	 *         and neither the depth nor the maximum depth is altered.
	 */
	public final StackEntry pop() {
		if (entries.isEmpty()) {
			return null;
		}
		StackEntry x = (StackEntry) entries.pop();
		// The depth drops, but maxDepth keeps the highest value reached.
		depth -= x.getSize();
		return x;
	}

	/**
	 * Pushes a copy of the top StackEntry, produced by the given node.
	 * For entries of kind 1 or 2 the copy keeps the jump target of the
	 * original, or the original's node when it has no jump target.
	 *
	 * @param context the node that produced the copy
	 */
	public final void pushDuplicate(ConverterContext context) {
		// An empty stack makes peek throw EmptyStackException.
		StackEntry old = (StackEntry) entries.peek();
		// The entry is cloned so that setting the node does not change the original, which other
		// stacks may share.
		StackEntry oElement = (StackEntry) old.clone();
		oElement.setNode(context);
		if ((old.getKind() == 1) ||
				(old.getKind() == 2)
				) {
			ConverterContext jump;
			if (old.getJumpTarget() != null) {
				jump = old.getJumpTarget();
			} else {
				jump = old.getNode();
			}
			oElement.setJumpTarget(jump);
		}
		push(oElement);
	}

	/**
	 * Copies this stack. The copy has its own entry stack but shares the entries.
	 * Dies if the superclass's clone() fails.
	 *
	 * @return a copy of this object.
	 */
	public final synchronized Object clone() {
		try {
			OperandStack o;
			o = (OperandStack) super.clone();
			// Only the container is copied. Push and pop are independent, but entries are shared,
			// so markConsumed on one is seen in every copy. depth and maxDepth are copied by
			// super.clone.
			o.entries = (Stack) entries.clone();
			return o;
		}
		catch (CloneNotSupportedException e) {
			throw new ConverterFatalError();
		}
	}
} // end public final class OperandStack extends Object implements Cloneable
