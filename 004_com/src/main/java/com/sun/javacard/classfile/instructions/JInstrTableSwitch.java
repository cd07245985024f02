/*
 * Parses a table-switch instruction: after the superclass parse, it reads the low and high keys
 * and one branch offset for each key in that range, then records the total byte size.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JInstrTableSwitch extends JInstrSwitch {

	private int low_value;
	private int high_value;
	private int[] branch_offsets;

	public JInstrTableSwitch(JConstantPool cp, int pc, int opcode) {
		super(cp, pc, opcode);
	}

	public int getLowValue() {
		return low_value;
	}

	public int getHighValue() {
		return high_value;
	}

	public int[] getBranchOffsets() {
		return branch_offsets;
	}

	public int getSizeInBytes() {
		return size_in_bytes;
	}

	public void parse(DataInputStream data_stream) throws IOException {
		super.parse(data_stream);
		low_value = data_stream.readInt();
		high_value = data_stream.readInt();
		int num = high_value-low_value+1;
		branch_offsets = new int[num];
		for (int i=0; i<num; i++) branch_offsets[i] = data_stream.readInt();
		// Counts the opcode byte, the padding, and three 4-byte words plus one per offset; for
		// example, low 0, high 2 and padding 3 give 1+3+6*4=28.
		size_in_bytes = 1+num_padding+(3+num)*4;
	}

}
