/*
 * Abstract base for the two switch instructions. parse skips the alignment padding, then reads the
 * four-byte default branch offset.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

// Base class for table switch and lookup switch instructions
public abstract class JInstrSwitch extends JInstruction {

    protected int default_offset;
    protected int num_padding;
    protected int size_in_bytes;

    protected JInstrSwitch(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getDefaultBranchOffset() {
	return default_offset;
    }

    public void parse(DataInputStream dis) throws IOException {
	// The padding makes pc + 1 + padding a multiple of four. For pc 5, 6 % 4 = 2, so 2 bytes are
	// skipped; for pc 3 the remainder is 0 and nothing is skipped.
	num_padding = ((1 + getPC()) % 4);
	if(num_padding != 0) {
	    num_padding = 4 - num_padding;
	}
	for(int i = 0; i < num_padding; i++) {
	    dis.readByte();
	}

	default_offset = dis.readInt();
    }
}
