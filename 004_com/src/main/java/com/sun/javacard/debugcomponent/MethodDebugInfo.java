/*
 * Builds and serializes the debug record for one method. It holds pool indices for the name and
 * descriptor, a header size chosen from the stack, argument and local counts, and the total
 * bytecode size. It also builds a variable table flattened from the local-variable chains and a
 * line table that groups runs of instructions by source line. getSize counts the same bytes that
 * toBinary emits.
 */
package com.sun.javacard.debugcomponent;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.jcfile.JcLocalVariable;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Vector;

public class MethodDebugInfo extends MethodDefinition {

	private int name_index;
	private int descriptor_index;
	private int location;
	private int header_size;
	private int bytecode_size;

	private VariableInfo[] var_table;
	private LineInfo[] line_table;
	
	public MethodDebugInfo (JcMethod method, DebugComponent debug_component) {
		super(method);
		build(method, debug_component);
	}
	
	private void build(JcMethod method, DebugComponent debug_component) {
		name_index = debug_component.addString(method_name);
		descriptor_index = debug_component.addString(descriptor);
		header_size = 2; ///2 bytes when small, 4 bytes when big
		// Any of the three counts above 15, the largest value four bits hold, selects the 4-byte
		// header; for example, max stack 16 gives 4. Abstract methods get 0 regardless, since that
		// check runs last.
		if (method.getMaxStack() > 15) {
			header_size = 4;
		}
		if (method.getNargs() > 15) {
			header_size = 4;
		}
		if (method.getMaxLocals() > 15) {
			header_size = 4;
		}
		if (method.isAbstract())
			header_size = 0;
		JcInstruction instruction = method.getCode();
		// The bytecode size is the sum of instruction sizes along the getNextInstr chain; a method
		// with no code keeps 0.
		while (instruction != null) {
			bytecode_size += instruction.getSizeInBytes();
			instruction = instruction.getNextInstr();
		}
		
		JcLocalVariable local_variables[] = method.getLocalVariables();	
		Vector<VariableInfo> vector = new Vector<VariableInfo>();
		// Each array entry heads a chain linked by getNext. Every node of every chain becomes one
		// VariableInfo, in array order and then chain order.
		for (JcLocalVariable lv: local_variables) {
		while (lv != null) {
			vector.addElement(new VariableInfo(method, lv, debug_component));
			lv = lv.getNext();
		}
		}
		var_table = new VariableInfo[vector.size()];
		vector.copyInto(var_table);
		instruction = method.getCode();
		Vector<LineInfo> lineVector = new Vector<LineInfo>(20, 10);
		while (instruction != null) {
			JcInstruction tmp = instruction, tmpPrev = instruction;
			int sl = tmp.getSourceLineNumber();
			// Scans forward while the source line stays the same. tmpPrev ends on the first
			// instruction of the next run, or on the last instruction when the code ends.
			while (instruction != null) {
				tmpPrev = instruction;
				if (instruction.getSourceLineNumber() != sl)
					break;
				instruction = instruction.getNextInstr();
			};
			int start_pc = tmp.getPC();
			int end_pc = tmpPrev.getPC();
			if (instruction != null) //next instruction is not null, therefore we calc end instr pc - 1
				end_pc -= 1;
			else
				end_pc += (tmpPrev.getSizeInBytes() - 1);
			lineVector.addElement(new LineInfo(start_pc, end_pc, sl));
		}
		line_table = new LineInfo[lineVector.size()];
		lineVector.copyInto(line_table);
	}

	public int getSize() {
		int size = 0;
		for (VariableInfo var: var_table) {
			size += var.getSize();
		}
		for (LineInfo line: line_table) {
			size += line.getSize();
		}
		// The 15 fixed bytes are seven 2-byte fields plus the 1-byte header size written by
		// toBinary.
		return size + 15;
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
		buffer.append(prefix + "method_debug_info { ");
		buffer.append(prefix + "\tname_index " + name_index + "\t\t//" + method_name);
		buffer.append(prefix + "\tdescriptor_index " + descriptor_index + "\t\t//" + descriptor);
		buffer.append(prefix + "\taccess_flags " + Modifier.toString(access_flags));
		buffer.append(prefix + "\tlocation " + location);
		buffer.append(prefix + "\theader_size " + header_size);
		buffer.append(prefix + "\tbytecode_size " + bytecode_size);
		buffer.append(prefix + "\tvariable_count " + var_table.length);
		buffer.append(prefix + "\tline_count " + line_table.length);
		for (VariableInfo var: var_table) {
			buffer.append(var.toString(tabs + 1));
		}	
		for (LineInfo line: line_table) {
			buffer.append(line.toString(tabs + 1));
		}	
		buffer.append(prefix + "}");
		return buffer.toString();
	}
	
	public void toBinary(DataOutputStream dos) throws IOException {
		dos.writeShort(this.name_index);
		dos.writeShort(this.descriptor_index);
		dos.writeShort(this.access_flags);
		dos.writeShort(this.location);
		dos.writeByte(this.header_size);
		dos.writeShort(this.bytecode_size);
		dos.writeShort(this.var_table.length);
		dos.writeShort(this.line_table.length);
		for (VariableInfo var: var_table) {
			var.toBinary(dos);
		}	
		for (LineInfo line: line_table) {
			line.toBinary(dos);
		}	
		dos.flush();
	}

}
