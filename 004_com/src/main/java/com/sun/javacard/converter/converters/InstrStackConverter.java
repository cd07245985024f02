/*
 * Translates stack-manipulation instructions into Java Card forms based on the word sizes of the
 * simulated stack entries, where type 3 (int) marks a two-word entry. Simple cases map to fixed
 * opcodes. The others use opcode 63 (dup_x) or 64 (swap_x), with an operand built by makeMN from
 * two word counts. Each case reads the entry sizes before it applies the same change to
 * operand_stack, so the sizes reflect the stack before the instruction.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.jcfile.instructions.JcInstrByteIndex;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstruction;

class InstrStackConverter extends InstructionConverter {
    
    public InstrStackConverter(InstrContainer instr_container,
				  MethodConverter method_converter) {
	super(instr_container, method_converter);
    }

    @Override
    public JcInstruction convert() {
	int opc = java_instr.getOpcode();
	OperandStackEntry e1, e2, e3, e4;
	JcInstruction instr1, instr2;
	int mn;
	int ew1, ew2, ew3, ew4;
	switch (opc) {
	case 87: // pop
	    // Pops one model entry: 60 removes two words for an int, 59 removes one word otherwise.
	    e1 = operand_stack.pop();
	    // Pop one word, or two words for an int
	    if (e1.getType() == 3) {
		jc_instr = new JcInstrNoOperands(60);
	    }
	    else {
		jc_instr = new JcInstrNoOperands(59);
	    }
	    return jc_instr;

	case 88: // pop2
	    // Removes two model entries. If neither is an int, the two words go with a single 60.
	    e1 = operand_stack.pop();
	    e2 = operand_stack.pop();

	    // Pop two single-word entries
	    if (e2.getType() != 3 &&
		e1.getType() != 3) {
		jc_instr = new JcInstrNoOperands(60);

		return jc_instr;
	    }

	    // Translate pop2 to two consecutive pop/pop2
	    // instructions.

	    // 1. determine first instr
	    if (e1.getType() == 3) {
		// instr1 removes the top entry e1 and instr2 removes e2 beneath it, each sized by its own
		// type.
		instr1 = new JcInstrNoOperands(60);
	    }
	    else {
		instr1 = new JcInstrNoOperands(59);
	    }

	    // 2. determine second instr
	    if (e2.getType() == 3) {
		instr2 = new JcInstrNoOperands(60);
	    }
	    else {
		instr2 = new JcInstrNoOperands(59);
	    }

	    // 3. Link instructions
	    instr1.setNextInstr(instr2);
	    instr2.setPrevInstr(instr1);

	    // Returns the head of the linked pair so that both instructions are emitted in order.
	    jc_instr = instr1;
	    return jc_instr;

	case 89: // dup
	    e1 = operand_stack.peek(1);

	    // Duplicate one word, or two words for an int
	    if (e1.getType() == 3)
		jc_instr = new JcInstrNoOperands(62);
	    else
		jc_instr = new JcInstrNoOperands(61);

	    operand_stack.dup(instr_container);

	    return jc_instr;

	case 92: // dup2
	    e1 = operand_stack.peek(1);
	    e2 = operand_stack.peek(2);
	    
	    ew1 = e1.getSizeInWords();
	    ew2 = e2.getSizeInWords();
	    // Two words are duplicated by dup2, more need dup_x
	    if(ew1 + ew2 == 2) {
		jc_instr = new JcInstrNoOperands(62);
	    } else {
		mn = makeMN(ew1+ew2, 0);
		jc_instr = new JcInstrByteIndex(63, mn);
	    }
	    operand_stack.dup2(instr_container);

	    return jc_instr;

	case 90: // dup_x1
	    e1 = operand_stack.peek(1);
	    e2 = operand_stack.peek(2);

	    // [e2][e1] => [e1][e2][e1]

	    ew1 = e1.getSizeInWords();
	    ew2 = e2.getSizeInWords();
	    // Copies ew1 words and inserts them below ew1+ew2 words; an int on top of a short gives
	    // makeMN(2, 3) = 35.
	    mn = makeMN(ew1, ew1 + ew2);
	    jc_instr = new JcInstrByteIndex(63, mn);

	    operand_stack.dup_x1(instr_container);
	    return jc_instr;

	case 91: // dup_x2
	    e1 = operand_stack.peek(1);
	    e2 = operand_stack.peek(2);
	    e3 = operand_stack.peek(3);

	    // [e3][e2][e1] => [e1][e3][e2][e1]

	    ew1 = e1.getSizeInWords();
	    ew2 = e2.getSizeInWords();
	    ew3 = e3.getSizeInWords();

	    // Copies the top entry's words below all three entries' words.
	    mn = makeMN(ew1, ew1 + ew2 + ew3);
	    jc_instr = new JcInstrByteIndex(63, mn);

	    operand_stack.dup_x2(instr_container);
	    return jc_instr;

	case 93: // dup2_x1
	    e1 = operand_stack.peek(1);
	    e2 = operand_stack.peek(2);
	    e3 = operand_stack.peek(3);

	    // [e3][e2][e1] => [e2][e1][e3][e2][e1]

	    ew1 = e1.getSizeInWords();
	    ew2 = e2.getSizeInWords();
	    ew3 = e3.getSizeInWords();
	    // Copies the top two entries' words below the words of all three entries.
	    mn = makeMN(ew1 + ew2, ew1 + ew2 + ew3);
	    jc_instr = new JcInstrByteIndex(63, mn);

	    operand_stack.dup2_x1(instr_container);
	    return jc_instr;

	case 94: // dup2_x2
	    e1 = operand_stack.peek(1);
	    e2 = operand_stack.peek(2);
	    e3 = operand_stack.peek(3);
	    e4 = operand_stack.peek(4);

	    // [e4][e3][e2][e1] => [e2][e1][e4][e3][e2][e1]

	    ew1 = e1.getSizeInWords();
	    ew2 = e2.getSizeInWords();
	    ew3 = e3.getSizeInWords();
	    ew4 = e4.getSizeInWords();

	    // Copies the top two entries' words below the words of all four entries.
	    mn = makeMN(ew1 + ew2, ew1 + ew2 + ew3 + ew4);
	    jc_instr = new JcInstrByteIndex(63, mn);

	    operand_stack.dup2_x2(instr_container);
	    return jc_instr;

	case 95: // swap
	    e1 = operand_stack.peek(1);
	    e2 = operand_stack.peek(2);

	    // [e1][e2] => [e2][e1]
	    ew1 = e1.getSizeInWords();
	    ew2 = e2.getSizeInWords();
	    // The operand holds the word sizes of the top entry and the entry below it, in that order.
	    mn = makeMN(ew1, ew2);
	    jc_instr = new JcInstrByteIndex(64, mn);

	    operand_stack.swap(instr_container);
	    return jc_instr;

	default:
	    throw new ConverterInternalError();
	}

    }

    /**
     * Puts m in the high four bits and n in the low four bits; for example, makeMN(2, 3) = 0x23 =
     * 35.
     */
    private int makeMN(int m, int n) {
	return (m << 4) | n;
    }
}
