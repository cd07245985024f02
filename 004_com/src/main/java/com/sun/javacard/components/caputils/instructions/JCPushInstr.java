/*
 * Translates Java Card push instructions into Java bytecode pushes: byte and short constants
 * become bipush or sipush with their operand bytes, and int constants are added to the class
 * constant pool and loaded with ldc or ldc_w. The second constructor picks the smallest of these
 * encodings from the value alone. Each constructor adds one JavaInstruction, whose operands are
 * collected in argVector.
 */
package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.components.caputils.ClassConstantPool;
import com.sun.javacard.components.caputils.Util;
import com.sun.javacard.offcardverifier.Instr;

import java.util.Vector;

public class JCPushInstr extends Instruction {

	// Up to 2 arguments
	private Vector<Integer> argVector = new Vector<Integer>();


	public JCPushInstr(Instr i, ClassConstantPool constPool) {
		super(i);
		int constInt = 0;

		switch (i.opcode) {

		// Byte constants
		case 16:
		case 18:
			constInt = i.arg&0xff;
			pushByte(new Integer(constInt));
			break;

			// Short constants
		case 17:
		case 19:
			constInt = i.arg;
			pushShort(constInt);
			break;

			// Int constant
		case 20:
			pushInteger(i.arg, constPool);
			break;

		} // end switch

	}

	// Constructor to expand Author-defined instructions
	public JCPushInstr(int i,  ClassConstantPool constPool) {
		super(null);
		Integer value = null;

		// 1-byte operand ?
		if (i >= -128 && i < 128) {
			pushByte(i);

			// 2-byte operand ?
		} else if (i >= -32768 && i < 32768) {
			pushShort(i);

			// Long operand, store in Pool
		} else {
			pushInteger(i, constPool);


		}



	}


	// bipush
	private void pushByte(int i) {
		argVector.add(new Integer(i));
		javaInstructions.add(new JavaInstruction(16, argVector));
	}

	// sipush
	private void pushShort(int i) {
		// The short is split high byte first, and each byte is masked to 0..255, so 300 gives the
		// operands 1 and 44.
		byte[] shortBytes = Util.getShortBytes((short) i);
		argVector.add(new Integer(shortBytes[0]&0xFF));
		argVector.add(new Integer(shortBytes[1]&0xFF));
		javaInstructions.add(new JavaInstruction(17, argVector));

	}

	// ldc / ldc_w
	private void pushInteger(int i, ClassConstantPool constPool) {
		int index = constPool.addInteger(i);

		// index size is 8 bits ?
		if (index < 255) {
			argVector.add(new Integer(index&0xff));
			javaInstructions.add(new JavaInstruction(18, argVector));
			// 16 bits index size
		} else {
			byte[] shortBytes = Util.getShortBytes((short) index);
			argVector.add(new Integer(shortBytes[0]&0xFF));
			argVector.add(new Integer(shortBytes[1]&0xFF));
			javaInstructions.add(new JavaInstruction(19, argVector));

		}
	}
}
