/*
 * Holds a signed two-byte immediate operand; the short-branch subclass reuses both parse and
 * getValue.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JInstrShortValue extends JInstruction {

    protected int short_value;

    public JInstrShortValue(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getSizeInBytes() { return 3; }

    public int getValue() {
	return short_value;
    }

    public void parse(DataInputStream dis) throws IOException {
	// readShort sign-extends, so bytes 0x80 0x00 give -32768.
	short_value =  dis.readShort();
    }
}
