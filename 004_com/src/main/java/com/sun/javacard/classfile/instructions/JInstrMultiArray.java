/*
 * Handles multi-dimensional array creation: the class-reference index is read first, then one
 * dimension byte, for four bytes in total.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JInstrMultiArray extends JInstrClassRef {

    private int dimensions;

    public JInstrMultiArray(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getSizeInBytes() { return 4; }

    public int getDimensions() {
	return dimensions;
    }

    public void parse(DataInputStream dis) throws IOException {
	super.parse(dis);
	// readByte is signed, so a dimension byte above 127 is stored as a negative number.
	dimensions = dis.readByte();
    }
}
