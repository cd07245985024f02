package com.sun.javacard.classfile.attributes;

/**
 * One LineNumberTable entry: the pc where a source line's bytecode begins and that line's number.
 * Both are read as unsigned u2.
 */
public class JLineNumberRecord {
	int start_pc; // where does the line start?
	int line_number; // source line number of the entry

	/**
	 * Create the line number table entry
	 * 
	 * @param start start pc.
	 * @param line line number.
	 */
	public JLineNumberRecord(int start, int line) {
		start_pc = start;
		line_number = line;
	}

    /**
     * Get the line start pc.
     * @return the line start pc.
     */
	public int getStartPc() {
		return start_pc; 
	}
	
	public int getSourceLineNumber() {
		return line_number; 
	}

}
