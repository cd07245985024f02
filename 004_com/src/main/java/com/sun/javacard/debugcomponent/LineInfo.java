/*
 * Stores one line-table entry, mapping an inclusive bytecode range to a source line, and writes it
 * as three 2-byte values.
 */
package com.sun.javacard.debugcomponent;

import java.io.DataOutputStream;
import java.io.IOException;

public class LineInfo {

	private int start_pc;
	private int end_pc;
	private int source_line;
	
	public LineInfo(int start_pc, int end_pc, int source_line) {
		this.start_pc = start_pc;
		this.end_pc = end_pc;
		this.source_line = source_line;
	}

	/**
	 * Matches the three writeShort calls in toBinary; MethodDebugInfo sums these sizes.
	 */
	public int getSize() {
		return 6;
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
		buffer.append(prefix + "line_info { ");
		buffer.append(prefix + "\tstart_pc " + start_pc);
		buffer.append(prefix + "\tend_pc " + end_pc);
		buffer.append(prefix + "\tsource_line " + source_line);
		buffer.append(prefix + "}");
		return buffer.toString();
	}

	/**
	 * end_pc is the last byte of the range as computed by MethodDebugInfo, not one past it.
	 */
	public void toBinary(DataOutputStream dos) throws IOException {
		dos.writeShort(this.start_pc);
		dos.writeShort(this.end_pc);
		dos.writeShort(this.source_line);
	}
	
}
