/*
 * Handles a branch whose offset is a four-byte signed integer; with the opcode it occupies five
 * bytes.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JInstrIntBranch extends JInstruction {

    private int int_offset;

    public JInstrIntBranch(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getSizeInBytes() { return 5; }

    public int getBranchOffset() {
	return int_offset;
    }

    public void parse(DataInputStream dis) throws IOException {
	// DataInputStream reads the four bytes big-endian, which matches class file byte order.
	int_offset = dis.readInt();
    }
}
