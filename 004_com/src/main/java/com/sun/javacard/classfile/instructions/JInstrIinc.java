/*
 * Reads the two operands of a local-variable increment: an unsigned local index, then a signed
 * delta.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JInstrIinc extends JInstruction {

    private int index;
    private int constant;

    public JInstrIinc(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getSizeInBytes() { return 3; }

    public int getIndex() {
	return index;
    }

    public int getConstant() {
	return constant;
    }

    public void parse(DataInputStream dis) throws IOException {
	// The index is unsigned (0 to 255), while the delta is sign-extended (-128 to 127), so 0xFF
	// means -1.
	index = dis.readUnsignedByte();
	constant = dis.readByte();
    }
}
