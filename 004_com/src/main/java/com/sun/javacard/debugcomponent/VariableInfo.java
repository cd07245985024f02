/*
 * Builds and serializes the debug record for one local variable. It holds the variable's slot
 * index, pool indices for its name and descriptor, and its live range. The range is converted from
 * label indices to bytecode pcs by walking the method's instruction chain.
 */
package com.sun.javacard.debugcomponent;

import com.sun.javacard.jcfile.JcLocalVariable;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.io.DataOutputStream;
import java.io.IOException;

public class VariableInfo {

	private int index;
	private int name_index;
	private String name;
	private int descriptor_index;
	private String descriptor;
	private int start_pc;
	private int end_pc;
	
	
	public VariableInfo(JcMethod method, JcLocalVariable lv, DebugComponent debug_component) {
		build(method, lv, debug_component);
	}
	
	private void build(JcMethod method, JcLocalVariable lv, DebugComponent debug_component) {
		index = lv.getJcIndex();
		name = lv.getName();
		name_index = debug_component.addString(name);
		descriptor = lv.getDescriptor();
		descriptor_index = debug_component.addString(descriptor);
		start_pc = getPC(method, lv.getJcStartPCLabel());
		end_pc = getPC(method, lv.getJcEndPCLabel());
	}

	/**
	 * One byte for the slot index plus four 2-byte values, matching toBinary.
	 */
	public int getSize() {
		return 9;
	}
	
	public String toString(int tabs) {
		StringBuffer prefixBuffer = new StringBuffer();
		StringBuffer buffer = new StringBuffer();
		prefixBuffer.append("\n");
		int i = 0;
		while (i++ < tabs) {
			prefixBuffer.append("\t");
		}
		String prefix = prefixBuffer.toString();
		buffer.append(prefix + "variable_info { ");
		buffer.append(prefix + "\tname_index " + name_index + "\t\t//" + name);
		buffer.append(prefix + "\tdescriptor_index " + descriptor_index + "\t\t//" + descriptor);
		buffer.append(prefix + "\tstart_pc " + start_pc);
		buffer.append(prefix + "\tlength " + (end_pc - start_pc));
		buffer.append(prefix + "}");
		return buffer.toString();
	}
	
	public void toBinary(DataOutputStream dos) throws IOException {
		// The slot index is written as a single byte.
		dos.writeByte(this.index);
		dos.writeShort(this.name_index);
		dos.writeShort(this.descriptor_index);
		dos.writeShort(this.start_pc);
		// The range is stored as a start and a length; for example, start 4 and end 20 give 16.
		dos.writeShort(this.end_pc - this.start_pc);
	}
	
	private int getPC (JcMethod method, int labelIndex) {
		JcInstruction instr = method.getCode();
		int pc = 0;
		// Label -1 stands for the end of the code, so the result is the total bytecode size, one
		// past the last instruction.
		if (labelIndex == -1) {
			while (instr != null) {
				pc += instr.getSizeInBytes();
				instr = instr.getNextInstr();
			}
			return pc;
		}
		
		while (instr != null) {
			if (labelIndex == instr.getLabel())
				return instr.getPC();
			instr = instr.getNextInstr();
		}
		// A label that matches no instruction yields -1.
		return -1;
	}

}
