package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Instruction holding an unsigned one-byte index (a local variable or a constant pool entry), two
 * bytes in all.
 */
public class JInstrByteIndex extends JInstruction {

    protected int index;

    public JInstrByteIndex(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getIndex() {
	return index;
    }

    public void parse(DataInputStream dis) throws IOException {
	// Read unsigned, so indexes 128 to 255 stay positive; with the opcode byte this makes 2 bytes.
	index = dis.readUnsignedByte();
    }

    public int getSizeInBytes() { return 2; }
}
