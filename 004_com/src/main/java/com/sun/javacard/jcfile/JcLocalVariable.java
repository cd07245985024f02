/*
 * Holds one local variable while it moves from Java bytecode to Java Card code: its name and
 * descriptor, the range and slot read from the class file, and the labels, offsets and slot for
 * the converted code, plus flags for type tracking. Entries can be chained through next.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.classfile.attributes.JLocalVariable;
import com.sun.javacard.converter.util.DataType;

public class JcLocalVariable {
	private String name;
	private String descriptor;
	private int j_start_pc;
	private int j_length;
	private int j_index;
	private int jc_start_pc_label;
	private int jc_end_pc_label;
	private int jc_start_pc;
	private int jc_end_pc;
	private int jc_index;
	private boolean varTypeKnown;
	private boolean isPromoted;
	private boolean multiType;
	private JcLocalVariable next;

	/**
	 * Used when there is no class file entry: both slot numbers come from the caller, while start
	 * pc and length stay 0.
	 */
	public JcLocalVariable(String name, String descriptor, int local_index, int jc_index) {
		this.varTypeKnown = false;
		this.isPromoted = false;
		this.multiType = false;
		this.next = null;
		this.name = name;
		this.descriptor = descriptor;
		this.j_index = local_index;
		this.jc_index = jc_index;
	}

	/**
	 * Copies name, descriptor, start pc, length and slot from the class file attribute; the Java
	 * Card slot stays 0 until setJcIndex is called.
	 */
	public JcLocalVariable(JLocalVariable l) {
		this.varTypeKnown = false;
		this.isPromoted = false;
		this.multiType = false;
		this.next = null;
		this.name = l.getName();
		this.descriptor = l.getDescriptor();
		this.j_start_pc = l.getStartPC();
		this.j_length = l.getLength();
		this.j_index = l.getIndex();
	}

	public boolean isVarTypeKnown() {
		return this.varTypeKnown;
	}

	public void setVarTypeKnown(boolean varTypeKnown) {
		this.varTypeKnown = varTypeKnown;
	}

	public boolean isPromoted() {
		return this.isPromoted;
	}

	public void setPromoted(boolean isPromoted) {
		this.isPromoted = isPromoted;
	}

	/**
	 * Computed from the current descriptor on each call, so setDescriptor changes the result.
	 */
	public int getType() {
		return DataType.getType(this.descriptor);
	}

	public boolean isMultiType() {
		return this.multiType;
	}

	public void setMultiType(boolean multiType) {
		this.multiType = multiType;
	}

	public String getName() {
		return this.name;
	}

	public String getDescriptor() {
		return this.descriptor;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	public int getJStartPC() {
		return this.j_start_pc;
	}

	public int getJLength() {
		return this.j_length;
	}

	/**
	 * Among the Java range fields only the length can be changed; start pc and slot are fixed at
	 * construction.
	 */
	public void setJLength(int length) {
		this.j_length = length;
	}

	public int getJIndex() {
		return this.j_index;
	}

	public int getJcStartPCLabel() {
		return this.jc_start_pc_label;
	}

	public void setJcStartPCLabel(int jc_start_pc_label) {
		this.jc_start_pc_label = jc_start_pc_label;
	}

	public int getJcEndPCLabel() {
		return this.jc_end_pc_label;
	}

	public void setJcEndPCLabel(int jc_end_pc_label) {
		this.jc_end_pc_label = jc_end_pc_label;
	}

	public int getJcIndex() {
		return this.jc_index;
	}

	public void setJcIndex(int jc_index) {
		this.jc_index = jc_index;
	}

	public JcLocalVariable getNext() {
		return this.next;
	}

	public void setNext(JcLocalVariable next) {
		this.next = next;
	}
}
