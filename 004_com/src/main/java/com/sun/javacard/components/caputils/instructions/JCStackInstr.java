/*
 * Maps Java Card stack instructions to their Java counterparts by opcode, mostly one to one. DUP_X
 * is decoded from its two operands, and SWAP_X and unmapped DUP_X forms go to notImplementedError
 * instead of producing an instruction.
 */
package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.offcardverifier.Instr;

public class JCStackInstr extends Instruction {

	private byte[] args;

	public JCStackInstr(Instr i) {
		super(i);

		switch (i.opcode) {

		// POP
		case 59:
			javaInstructions.add(new JavaInstruction(87));
			break;

			// POP2
		case 60:
			javaInstructions.add(new JavaInstruction(88));
			break;

			// DUP
		case 61:
			javaInstructions.add(new JavaInstruction(89));
			break;

			// DUP2
		case 62:
			javaInstructions.add(new JavaInstruction(92));
			break;

			// DUP_X
		case 63:
			setDUP_XInstruction(i);
			break;

			// SWAP_X
		case 64:
			notImplementedError("SWAP_X");
			break;

		} // End switch
	}


	// Constructor to expand Author-defined instructions
	public JCStackInstr(int i) {
		super(null);
		javaInstructions.add(new JavaInstruction(i));
	}

	private void setDUP_XInstruction(Instr p) {
		// Puts the first operand in the high nibble and the second in the low one, so operands 1
		// and 2 give 0x12, which becomes dup_x1.
		int key = (p.arg<<4) | p.arg2;
		switch (key) {

		case 0x12: // DUP_X(1, 2)
			javaInstructions.add(new JavaInstruction(90));
			break;             

		case 0x13: // DUP_X(1, 3)
			javaInstructions.add(new JavaInstruction(91));
			break;
			
		default:
			notImplementedError("DUP_X (case " + key + ")");
			break;
		}


	}
}
