/*
 * Represents any opcode that carries no operand bytes, so its whole encoding is the single opcode
 * byte.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

// Instruction without any operand
public class JInstrNoOperands extends JInstruction {

    public JInstrNoOperands(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getSizeInBytes() { return 1; }
}
