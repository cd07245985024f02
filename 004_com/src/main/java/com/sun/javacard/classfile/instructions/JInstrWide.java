/*
 * Decodes a wide-prefixed instruction by reading the inner opcode and a 16-bit index, plus a
 * signed 16-bit constant only when the inner opcode is 0x84; that same opcode also decides the
 * reported size.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;
import com.sun.javacard.converter.util.Notifier;

import java.io.DataInputStream;
import java.io.IOException;

public class JInstrWide extends JInstruction {

	private int instr_opcode;
	private int index;
	private int constant;

	public JInstrWide(JConstantPool cp, int pc, int opcode) {
		super(cp, pc, opcode);
	}

	public int getSizeInBytes() {
		// The 4 bytes are the wide byte, the inner opcode and the index, and 0x84 adds two
		// constant bytes; the value is only right after parse has set instr_opcode.
		if ((byte)instr_opcode == (byte)0x84) return 6;
		return 4;
	}

	public int getInstrOpcode() {
		return instr_opcode;
	}

	public int getIndex() {
		return index;
	}

	public int getConstant() {
		return constant;
	}

	public void parse(DataInputStream data_stream) throws IOException{
		instr_opcode = data_stream.readUnsignedByte();
		index = data_stream.readUnsignedShort();
		// For any other inner opcode the error key wide.1 goes to Notifier, and constant keeps its
		// default of 0.
		if ((byte)instr_opcode == (byte)0x84) constant = data_stream.readShort();
		else Notifier.error("wide.1");
	}

}
