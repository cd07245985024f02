/*
 * Holds the single signed byte operand that follows the opcode, so the instruction is two bytes
 * long.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JInstrByteValue extends JInstruction {

    private int byte_value;

    public JInstrByteValue(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getSizeInBytes() { return 2; }

    public int getValue() {
	return byte_value;
    }

    public void parse(DataInputStream dis) throws IOException {
	// readByte sign-extends, so an operand byte of 0xFF is stored as -1 rather than 255.
	int value = dis.readByte();
	byte_value = value;
    }
}
