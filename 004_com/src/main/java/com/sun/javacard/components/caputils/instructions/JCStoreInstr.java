package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.offcardverifier.Instr;

import java.util.Vector;

/**
 * Translates Java Card store instructions into Java stores; short stores become an i2s followed by
 * the matching int store.
 */
public class JCStoreInstr extends Instruction {

	private byte[] args;
	private Vector<Integer> argVector = new Vector<Integer>();

	public JCStoreInstr(Instr i) {
		super(i);

		switch (i.opcode) {

		// ASTORE
		case 40:
			argVector.add(new Integer(i.arg&0xff));
			javaInstructions.add(new JavaInstruction(58, argVector));
			break;

			// SSTORE: i2s, then falls through to ISTORE
		case 41:
			// The break is left out on purpose so the ISTORE case also runs and uses the same
			// local index.
			javaInstructions.add(new JavaInstruction(147));

			// ISTORE
		case 42:
			argVector.add(new Integer(i.arg&0xff));
			javaInstructions.add(new JavaInstruction(54, argVector));
			break;

			// ASTORE_0
		case 43:
			javaInstructions.add(new JavaInstruction(75));
			break;

			// ASTORE_1
		case 44:
			javaInstructions.add(new JavaInstruction(76));
			break;

			// ASTORE_2
		case 45:
			javaInstructions.add(new JavaInstruction(77));
			break;

			// ASTORE_3
		case 46:
			javaInstructions.add(new JavaInstruction(78));
			break;

			// SSTORE_0: i2s, then falls through to ISTORE_0
		case 47:
			// The break is left out so the ISTORE_0 case below also runs; the next three pairs
			// work the same way.
			javaInstructions.add(new JavaInstruction(147));

			// ISTORE_0
		case 51:
			javaInstructions.add(new JavaInstruction(59));
			break;

			// SSTORE_1: i2s, then falls through to ISTORE_1
		case 48:
			javaInstructions.add(new JavaInstruction(147));

			// ISTORE_1
		case 52:
			javaInstructions.add(new JavaInstruction(60));
			break;

			// SSTORE_2: i2s, then falls through to ISTORE_2
		case 49:
			javaInstructions.add(new JavaInstruction(147));

			// ISTORE_2
		case 53:
			javaInstructions.add(new JavaInstruction(61));
			break;

			// SSTORE_3: i2s, then falls through to ISTORE_3
		case 50:
			javaInstructions.add(new JavaInstruction(147));

			// ISTORE_3
		case 54:
			javaInstructions.add(new JavaInstruction(62));
			break;

			// AASTORE
		case 55:
			javaInstructions.add(new JavaInstruction(83));
			break;

			// BASTORE
		case 56:
			javaInstructions.add(new JavaInstruction(84));
			break;

			// SASTORE
		case 57:
			javaInstructions.add(new JavaInstruction(86));
			break;

			// IASTORE
		case 58:
			javaInstructions.add(new JavaInstruction(79));
			break;

		}
	}

	// Constructor to expand Author-defined instructions
	public JCStoreInstr(int i) {
		super(null);
		javaInstructions.add(new JavaInstruction(i));
	}

}
