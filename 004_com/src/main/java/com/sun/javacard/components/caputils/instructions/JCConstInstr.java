package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.offcardverifier.Instr;

/**
 * JCConstInstr class, which handles constant instructions from JC to Java.
 * Case labels are JC opcodes; JavaInstruction opcodes are Java bytecode values.
 */
public class JCConstInstr extends Instruction {

    /**
     * Constructor for JCConstInstr
     *
     * @param jc   JC ByteCode instruction
     */
    public JCConstInstr(Instr jc) {
        super(jc);
        switch (jc.opcode) {
            case 1:
                javaInstructions.add(new JavaInstruction(1));  // aconst_null
                break;
            case 2:
            // Each constant has two JC opcodes, and both give the same Java iconst.
            case 9:
                javaInstructions.add(new JavaInstruction(2));  // iconst_m1
                break;
            case 3:
            case 10:
                javaInstructions.add(new JavaInstruction(3));  // iconst_0
                break;
            case 4:
            case 11:
                javaInstructions.add(new JavaInstruction(4));  // iconst_1
                break;
            case 5:
            case 12:
                javaInstructions.add(new JavaInstruction(5));  // iconst_2
                break;
            case 6:
            case 13:
                javaInstructions.add(new JavaInstruction(6));  // iconst_3
                break;
            case 7:
            case 14:
                javaInstructions.add(new JavaInstruction(7));  // iconst_4
                break;
            case 8:
            case 15:
                javaInstructions.add(new JavaInstruction(8));  // iconst_5
                break;
            default:
                break;
        }
    }

    /**
     * Constructor for JCConstInstr
     *
     * @param val value for iconst instructions
     */
    public JCConstInstr(int val) {
        // There is no JC instruction behind this one, so getJCInstruction returns null.
        super(null);
        switch (val) {
            case -1:
                javaInstructions.add(new JavaInstruction(2));  // iconst_m1
                break;
            case 0:
                javaInstructions.add(new JavaInstruction(3));  // iconst_0
                break;
            case 1:
                javaInstructions.add(new JavaInstruction(4));  // iconst_1
                break;
            case 2:
                javaInstructions.add(new JavaInstruction(5));  // iconst_2
                break;
            case 3:
                javaInstructions.add(new JavaInstruction(6));  // iconst_3
                break;
            case 4:
                javaInstructions.add(new JavaInstruction(7));  // iconst_4
                break;
            case 5:
                javaInstructions.add(new JavaInstruction(8));  // iconst_5
                break;
            default:
                break;
        }
    }

}
