/*
 * Models one instruction as a node in the converter's control graph. Each node holds the source
 * instruction, its compiled attribute, links to a parent, a next node and a child list, and
 * operand stack maps. The next links form a linear chain that findLoad walks and that
 * ReferenceCompiler scans from the target's head, while children are kept unique by instruction
 * offset. Incoming stack states are combined by mergeStackMap into a baseline, and the working
 * stackMap, whenever set, is a clone of that baseline, so restoreStackMap can restart a node from
 * its entry state. The index starts at -1, which ReferenceCompiler treats as unassigned.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.instruction.Instruction;
import com.sun.javacard.instruction.UnsignedByteInstruction;
import com.sun.javacard.converter.ConverterFatalError;

public final class ConverterContext {
	private Instruction instruction;
	private Attribute compiled;
	private ConverterContext parent;
	private ConverterContext next;
	private ConverterContext[] children;
	private int depth;
	private OperandStack initialStackMap;
	private OperandStack stackMap;
	private int index = -1;
	private boolean ready;
	private boolean done;
	private boolean merged = false;
	private boolean checked = false;

	public ConverterContext(Instruction el) {
		instruction = el;
		children = new ConverterContext[0];
	}

	public final Instruction getInstruction() {
		return instruction;
	}

	public final Attribute getCompiled() {
		return compiled;
	}

	public final void setCompiled(Attribute attr) {
		compiled = attr;
	}

	public final ConverterContext getParent() {
		return parent;
	}

	public final void setParent(ConverterContext node) {
		parent = node;
	}

	public final ConverterContext getNext() {
		return next;
	}

	public final void setNext(ConverterContext node) {
		next = node;
	}

	public final ConverterContext[] getChildren() {
		return children;
	}

	/**
	 * Children are identified by instruction offset: a node whose offset is already present is
	 * ignored, otherwise the array is copied into one a slot longer.
	 */
	public final void addChild(ConverterContext node) {
		int n = children.length;
		for (int i = 0; i < n; i++) {
			ConverterContext entry;
			if ((entry = children[i]).instruction.getOffset() == node.instruction
					.getOffset())
				return;
		}
		ConverterContext[] arrEndColor = new ConverterContext[n + 1];
		System.arraycopy(children, 0, arrEndColor, 0, n);
		arrEndColor[n] = node;
		children = arrEndColor;
	}

	/**
	 * Replaces every child whose instruction offset matches previous_node, without stopping at the
	 * first; if none matches, the list stays unchanged.
	 */
	public final void replaceChild(ConverterContext previous_node,
			ConverterContext new_node) {
		int n = children.length;
		for (int i = 0; i < n; i++) {
			ConverterContext currchildNode;
			if ((currchildNode = children[i]).instruction.getOffset() == previous_node.instruction
					.getOffset()) {
				children[i] = new_node;
			}
		}
	}

	public final OperandStack getStackMap() {
		return stackMap;
	}

	/**
	 * Drops both the baseline and the working map, so the next mergeStackMap call treats its
	 * argument as the first incoming state.
	 */
	public final void reset() {
		initialStackMap = null;
		stackMap = null;
	}

	public final void clearStackMap() {
		stackMap = null;
	}

	/**
	 * The first incoming map becomes the baseline as-is and sets merged. Later maps must have the
	 * same depth or ConverterFatalError is thrown, and they are compared entry by entry from the
	 * last index down.
	 */
	public final void mergeStackMap(OperandStack map) {
		if (initialStackMap == null) {
			initialStackMap = map;
			merged = true;
		} else {
			OperandStack previousMap = initialStackMap;
			StackEntry[] actual = previousMap.getEntries();
			// From here previousMap refers to the incoming map, which is what may replace the
			// baseline below.
			StackEntry[] incoming = (previousMap = map).getEntries();
			if (actual.length != incoming.length)
				throw new ConverterFatalError();

			// entries of kind 10 that differ cannot be merged
			for (int i = actual.length - 1; i >= 0; i--) {
				// Where one side is kind 3, rethrowAtNode is called on the other side's entry. An
				// incoming kind 3 also makes the incoming map the new baseline and sets merged.
				if (actual[i].getKind() != incoming[i].getKind()) {
					if (actual[i].getKind() == 3)
						incoming[i].rethrowAtNode();
					if (incoming[i].getKind() == 3) {
						initialStackMap = previousMap;
						merged = true;
						actual[i].rethrowAtNode();
					}

					if (actual[i].getKind() == 10)
						throw new ConverterFatalError();
					if (incoming[i].getKind() == 10)
						throw new ConverterFatalError();
				}

			}

		}

		// The working map is a clone, so compiling at this node can change it without touching the
		// baseline that later merges compare against.
		stackMap = (OperandStack) initialStackMap.clone();
	}

	public final int getDepth() {
		return depth;
	}

	public final void setDepth(int i) {
		depth = i;
	}

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int i) {
		index = i;
	}

	public final boolean isReady() {
		return ready;
	}

	public final void setReady(boolean flag) {
		ready = true;
	}

	public final boolean isDone() {
		return done;
	}

	public final void setDone(boolean flag) {
		done = true;
	}

	public final void setMerged(boolean flag) {
		merged = flag;
	}

	public final boolean isMerged() {
		return merged;
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void setChecked(boolean flag) {
		checked = true;
	}

	/**
	 * Needs an earlier merge; restarts this node from its merged entry state and clears the
	 * compiled attribute so no stale one is kept.
	 */
	public final void restoreStackMap() {
		if (initialStackMap == null)
			throw new ConverterFatalError();
		stackMap = (OperandStack) initialStackMap.clone();
		compiled = null;
	}

	// Starting at the first child, finds the ret (169) that reads the local
	// written by that child's store instruction.
	public final ConverterContext findSourceLoad() {
		int slot;
		ConverterContext firstChild;
		// Reads children[0], so at least one child is required. Slot 58 takes the local number
		// from its unsigned byte operand, while slots 75 to 78 imply locals 0 to 3; for example,
		// slot 77 searches for local 2.
		switch ((firstChild = children[0]).instruction.getSlot()) {
		case 58:
			slot = ((UnsignedByteInstruction) firstChild.instruction)
					.getValue();
			return firstChild.findLoad(slot);

		case 75: // 'K'
			return firstChild.findLoad(0);

		case 76: // 'L'
			return firstChild.findLoad(1);

		case 77: // 'M'
			return firstChild.findLoad(2);

		case 78: // 'N'
			return firstChild.findLoad(3);
		}
		throw new ConverterFatalError();
	}

	/**
	 * Walks the next chain starting at this node itself and returns the first node with slot 169
	 * whose byte operand equals num, or null when the chain ends.
	 */
	private ConverterContext findLoad(int num) {
		ConverterContext cur = this;
		while (cur != null) {
			if (cur.instruction.getSlot() == 169
					&& ((UnsignedByteInstruction) cur.instruction).getValue() == num) {
				return cur;
			} else {
				cur = cur.next;
			}
		}

		return null;
	}
}
