package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.components.caputils.CAPUtil;
import com.sun.javacard.components.caputils.ClassConstantPool;
import com.sun.javacard.components.caputils.Util;
import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.Instr;

import java.util.Vector;

/**
 * Translates one Java Card object instruction into its Java bytecode equivalent, appending to
 * javaInstructions; an opcode not handled in the switch yields no instruction at all.
 */
public class JCObjectInstr extends Instruction {

	// Array type values as expected by the Java newarray instruction
	public static final int CLASS_T_BOOLEAN = 4;
	public static final int CLASS_T_BYTE 	= 8;
	public static final int CLASS_T_SHORT 	= 9;
	public static final int CLASS_T_INT    	= 10;

	private byte[] args;

	/**
	 * Shared by every instruction built here, so each constructor must add at most one instruction
	 * that uses it.
	 */
	Vector<Integer> argVector = new Vector<Integer>();

	public JCObjectInstr(Instr i, ClassConstantPool constPool) {
		super(i);
		switch (i.opcode) {

		// NEW -> new
		case 143:
			// The CAP constant pool index is replaced by the index of the same class in the
			// generated Java class file pool.
			resolveCPIndexAndSetArgs((short) i.arg, constPool);

			javaInstructions.add(new JavaInstruction(187, argVector));
			break;

			// NEWARRAY -> newarray
		case 144:

			// The single operand is the Java array type code, not a pool index; an unknown Java
			// Card type becomes 0.
			argVector.add(new Integer(getArrayType(i.arg)));

			javaInstructions.add(new JavaInstruction(188, argVector));
			break;

			// ANEWARRAY -> anewarray
		case 145:
			resolveCPIndexAndSetArgs((short) i.arg, constPool);
			javaInstructions.add(new JavaInstruction(189, argVector));
			break;

			// ARRAYLENGTH -> arraylength
		case 146:
			javaInstructions.add(new JavaInstruction(190));
			break;

			// CHECKCAST -> checkcast
		case 148:
			// Unlike new and anewarray, these carry a type tag in arg besides the pool index in
			// arg2.
			setObjectTypeCPIndexArg(i.arg, i.arg2, constPool);
			javaInstructions.add(new JavaInstruction(192, argVector));
			break;

			// INSTANCEOF -> instanceof
		case 149:
			setObjectTypeCPIndexArg(i.arg, i.arg2, constPool);
			javaInstructions.add(new JavaInstruction(193, argVector));
			break;

		}

	}

	// Constructor to expand Author-defined instructions (newarray of the given type)
	public JCObjectInstr(int t) {
		super(null);
		argVector.add(new Integer(t));
		javaInstructions.add(new JavaInstruction(188, argVector));
	}


	private void resolveCPIndexAndSetArgs(short iArg1, ClassConstantPool constPool) {
		// Looks up the class by name, so the Java pool index generally differs from the Java Card
		// one.
		int constIndex = constPool.getClassRefIndex(CAPUtil.getRefName(Cap.constantPoolComp.entry(iArg1).classRef()));

		// Fill args with sent value but as big endian order
		byte cpByte[] = Util.getShortBytes((short) constIndex);
		// Generate the two ubyte arguments for this Java instruction
		argVector.add(new Integer(cpByte[0]&0xFF));
		// Two unsigned bytes, high first: index 300 gives 1 and 44.
		argVector.add(new Integer(cpByte[1]&0xFF));

	}

	// Convert a jc array type into a Java counterpart.
	private int getArrayType(int jArrayType) {
		// Java Card codes 10 to 13 map to Java newarray codes 4, 8, 9 and 10.
		switch(jArrayType) {
		case 10: return CLASS_T_BOOLEAN;
		case 11: return CLASS_T_BYTE;
		case 12: return CLASS_T_SHORT;
		case 13: return CLASS_T_INT;

		default:
			// Bad value encountered
			System.out.println("Encountered bad array type");
		}
		// Reached only for unknown types; the caller still emits newarray with operand 0.
		return 0;
	}




	// Param 1: object type (0 for a class reference)
	// Param 2: constant pool index
	// Set argument vector accordingly
	private void setObjectTypeCPIndexArg(int iArg0, int iArg1, ClassConstantPool constPool) {
		int constIndex;
		String typeOfObject = null;

		// Tags 10 to 13 are primitive arrays named by descriptor; tag 14 wraps the referenced
		// class as an object array descriptor. Any other tag leaves typeOfObject null.
		switch (iArg0) {
		case 0:
			typeOfObject = CAPUtil.getRefName(Cap.constantPoolComp.entry(iArg1).classRef());
			break;

		case 10:
			typeOfObject = "[Z";
			break;

		case 11:
			typeOfObject = "[B";
			break;

		case 12:
			typeOfObject =  "[S";
			break;

		case 13:
			typeOfObject = "[I";
			break;

		case 14:
			String s = CAPUtil.getRefName(Cap.constantPoolComp.entry(iArg1).classRef());
			// For example class a/B becomes "[La/B;".
			typeOfObject = "[L" + s + ";";
			break;
			
		}

		constIndex = constPool.getClassRefIndex(typeOfObject);
		// Fill args with sent value but as big endian order
		byte cpByte[] = Util.getShortBytes((short) constIndex);
		// Generate the two ubyte arguments for this Java instruction
		argVector.add(new Integer(cpByte[0]&0xFF));
		argVector.add(new Integer(cpByte[1]&0xFF));

	}


}
