/*
 * Abstract base for opcodes followed by a two-byte unsigned constant-pool index. parse stores the
 * index in a protected field that subclasses' resolve methods look up.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class JInstrShortIndex extends JInstruction {

    protected int index;

    public JInstrShortIndex(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getIndex() {
	return index;
    }

    public void parse(DataInputStream dis) throws IOException {
	index = dis.readUnsignedShort();
    }

    public int getSizeInBytes() { return 3; }
}
