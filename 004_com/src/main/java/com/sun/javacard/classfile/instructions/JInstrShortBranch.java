/*
 * Two-byte branch: the signed short read by the parent is the offset, so bytes 0xFF 0xFD give -3.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

public class JInstrShortBranch extends JInstrShortValue {

    // using super.getValue to get the branch offset
    
    public JInstrShortBranch(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getBranchOffset() {
	return getValue();
    }
}
