/*
 * Maps one JC load instruction to Java load bytecode in the constructor, appending to the
 * inherited javaInstructions list. Opcodes 21 to 23 take a local index from jc.arg, masked to
 * 0..255; 24 to 35 use the fixed-slot forms for locals 0 to 3; 36 to 39 become array loads that
 * take their operands from the stack. Where an i2s follows an int load, the loaded value is
 * narrowed to 16 bits before use.
 */
package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.offcardverifier.Instr;

import java.util.Vector;

/**
 * JCLoadInstr class, which handles load instructions from JC to Java.
 * Case labels are JC opcodes; JavaInstruction opcodes are Java bytecode values.
 */
public class JCLoadInstr extends Instruction {
    private byte args[];

    /**
     * Constructor for JCLoadInstr
     *
     * @param jc JCByteCode instruction
     */
    public JCLoadInstr(Instr jc) {
        super(jc);
        // Operand list used only by the indexed loads 21 to 23, each adding one index entry.
        Vector v = new Vector();
        switch (jc.opcode) {
            case 21:
                // Masking keeps the index unsigned, so a byte of -1 gives local 255.
                v.add(new Integer(jc.arg & 0xFF));
                javaInstructions.add(new JavaInstruction(25, v));  // aload
                break;
            case 22:
                v.add(new Integer(jc.arg & 0xFF));
                javaInstructions.add(new JavaInstruction(21, v));  // iload
                // i2s cuts the loaded int to a signed short: 0x12345 becomes 0x2345.
                javaInstructions.add(new JavaInstruction(147));    // i2s
                break;
            case 23:
                v.add(new Integer(jc.arg & 0xFF));
                javaInstructions.add(new JavaInstruction(21, v));  // iload
                break;
            case 24:
                javaInstructions.add(new JavaInstruction(42));  // aload_0
                break;
            case 25:
                javaInstructions.add(new JavaInstruction(43));  // aload_1
                break;
            case 26:
                javaInstructions.add(new JavaInstruction(44));  // aload_2
                break;
            case 27:
                javaInstructions.add(new JavaInstruction(45));  // aload_3
                break;
            // Opcodes 28 to 31 pair each fixed-slot iload with i2s; 32 to 35 load the same slots
            // without narrowing.
            case 28:
                javaInstructions.add(new JavaInstruction(26));   // iload_0
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 29:
                javaInstructions.add(new JavaInstruction(27));   // iload_1
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 30:
                javaInstructions.add(new JavaInstruction(28));   // iload_2
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 31:
                javaInstructions.add(new JavaInstruction(29));   // iload_3
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 32:
                javaInstructions.add(new JavaInstruction(26));  // iload_0
                break;
            case 33:
                javaInstructions.add(new JavaInstruction(27));  // iload_1
                break;
            case 34:
                javaInstructions.add(new JavaInstruction(28));  // iload_2
                break;
            case 35:
                javaInstructions.add(new JavaInstruction(29));  // iload_3
                break;
            // Array loads use the array reference and index already on the stack and carry no
            // operands.
            case 36:
                javaInstructions.add(new JavaInstruction(50));  // aaload
                break;
            case 37:
                javaInstructions.add(new JavaInstruction(51));  // baload
                break;
            case 38:
                javaInstructions.add(new JavaInstruction(53));  // saload
                break;
            case 39:
                javaInstructions.add(new JavaInstruction(46));  // iaload
                break;
            // Unlisted opcodes append nothing, leaving javaInstructions empty.
            default:
                break;
        }
    }
}
