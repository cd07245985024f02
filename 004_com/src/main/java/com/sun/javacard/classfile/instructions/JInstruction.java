/*
 * Base for one decoded bytecode instruction: it holds the constant pool, pc and opcode, links to
 * the previous and next instructions, flags for basic-block and catch/finally leaders, a source
 * line number and a label. The static create method picks a subclass from the opcode's load
 * category. Subclasses override getSizeInBytes and may override parse and resolve, which do
 * nothing here.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class JInstruction {

	protected JConstantPool cp;
	protected int pc;
	protected int opcode;

	protected boolean basic_block_leader;
	protected boolean catch_finally_block_leader;

	/**
	 * Neither link is set by the constructor or by the other setter, so whoever builds the
	 * sequence must set both directions.
	 */
	protected JInstruction next_instr = null;
	protected JInstruction prev_instr = null;

	/**
	 * Stays -1 until a line number is assigned.
	 */
	protected int source_line_number = -1;

	protected boolean label_mark;
	protected int label;

	public int getOpcode() {
		return opcode;
	}

	public int getPC() {
		return pc;
	}

	public String getMnemonic() {
		return JavaByteCode.getMnemonic(opcode);
	}

	public void setBasicBlockLeader(boolean value) {
		basic_block_leader = value;
	}

	public boolean isBasicBlockLeader() {
		return basic_block_leader;
	}

	public boolean isCatchFinallyBlockLeader() {
		return catch_finally_block_leader;
	}

	public void setCatchFinallyBlockLeader(boolean value) {
		catch_finally_block_leader = value;
	}

	public JInstruction getNextInstr() {
		return next_instr;
	}

	public void setNextInstr(JInstruction instr) {
		next_instr = instr;
	}

	public JInstruction getPrevInstr() {
		return prev_instr;
	}

	public void setPrevInstr(JInstruction instr) {
		prev_instr = instr;
	}

	/**
	 * The length can depend on operands, so for the switch and wide forms it is valid only after
	 * parse.
	 */
	public abstract int getSizeInBytes();

	public int getSourceLineNumber() {
		return source_line_number;
	}

	public void setSournceLineNumber(int num) {
		source_line_number = num;
	}

	public int getLabel() {
		return label;
	}

	public void setLabel(int l) {
		label = l;
	}

	public JInstruction(JConstantPool cp, int pc, int opcode) {
		this.cp = cp;
		this.pc = pc;
		this.opcode = opcode;
	}

	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void resolve() {
	}

	/**
	 * Reads no operands by default, which is enough for instructions that have none.
	 */
	public void parse(DataInputStream data_stream) throws IOException {
	}

	// Picks the instruction class from the opcode's load category.
	public final static JInstruction create(JConstantPool cp, int pc, int opcode) {
		int category = JavaByteCode.getLoadCategory(opcode);
		switch(category) {
		case 1:
			return new JInstrNoOperands(cp, pc, opcode);
		case 64:
			return new JInstrCpByteRef(cp, pc, opcode);
		case 768:
			return new JInstrCpShortRef(cp, pc, opcode);
		case 16:
			return new JInstrByteIndex(cp, pc, opcode);
		case 32:
			return new JInstrByteValue(cp, pc, opcode);
		case 256:
			return new JInstrShortValue(cp, pc, opcode);
		case 512:
			return new JInstrShortBranch(cp, pc, opcode);
		case 12288:
			return new JInstrIntBranch(cp, pc, opcode);
		case 4096:
			return new JInstrTableSwitch(cp, pc, opcode);
		case 8192:
			return new JInstrLookupSwitch(cp, pc, opcode);
		case 1024:
			return new JInstrFieldRef(cp, pc, opcode);
		case 1280:
			return new JInstrMethodRef(cp, pc, opcode);
		case 1792:
			return new JInstrInterfaceRef(cp, pc, opcode);
		case 1536:
			return new JInstrClassRef(cp, pc, opcode);
		case 48:
			return new JInstrIinc(cp, pc, opcode);
		case 20480:
			return new JInstrMultiArray(cp, pc, opcode);
		case 16384:
			return new JInstrWide(cp, pc, opcode);
		}
		// Any category not matched by a case yields null rather than an exception, so callers must
		// check the result.
		return null;
	}

}
