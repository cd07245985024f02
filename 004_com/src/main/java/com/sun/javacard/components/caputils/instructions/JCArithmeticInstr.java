/*
 * Translates one JC add, subtract, multiply, divide, remainder, negate, shift, logic, local
 * increment or narrowing instruction into Java bytecode, all in the constructor, by appending to
 * the inherited javaInstructions list. Opcodes 65 through 88 come in adjacent pairs that map to
 * the same Java int operation, and the first of each pair also appends i2s so the 32-bit result is
 * cut back to a signed 16-bit value. A local increment expands either to an iload, bipush, iadd,
 * i2s, istore sequence or to a single iinc. An opcode with no case leaves the list empty, and 150
 * or 151 end the process through notImplementedError.
 */
package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.offcardverifier.Instr;

import java.util.Vector;

/**
 * JCArithmeticInstr class, which handles arithmetic instructions from JC to Java.
 * Case labels are JC opcodes; JavaInstruction opcodes are Java bytecode values.
 */
public class JCArithmeticInstr extends Instruction {

    private byte args[];

    /**
     * Constructor for JCArithmeticInstr
     *
     * @param jc  JC ByteCode instruction
     */
    public JCArithmeticInstr(Instr jc) {
        // super sets jcInstruction and creates the empty javaInstructions list, so appends must
        // come after it; the Java instructions run in the order they are appended.
        super(jc);
        // Operand list used only by opcodes 89 and 90.
        Vector v = new Vector();
        switch (jc.opcode) {
            case 65:
                javaInstructions.add(new JavaInstruction(96));   // iadd
                // i2s truncates the int result to 16 bits with sign extension: 32767 + 1 is 32768
                // as an int, then -32768 after i2s.
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            // Second of the pair: the result stays a full 32-bit int, so no i2s follows.
            case 66:
                javaInstructions.add(new JavaInstruction(96));   // iadd
                break;
            case 67:
                javaInstructions.add(new JavaInstruction(100));  // isub
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 68:
                javaInstructions.add(new JavaInstruction(100));  // isub
                break;
            case 69:
                javaInstructions.add(new JavaInstruction(104));  // imul
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 70:
                javaInstructions.add(new JavaInstruction(104));  // imul
                break;
            case 71:
                javaInstructions.add(new JavaInstruction(108));  // idiv
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 72:
                javaInstructions.add(new JavaInstruction(108));  // idiv
                break;
            case 73:
                javaInstructions.add(new JavaInstruction(112));  // irem
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 74:
                javaInstructions.add(new JavaInstruction(112));  // irem
                break;
            // Negating -32768 gives 32768 as an int, which i2s maps back to -32768.
            case 75:
                javaInstructions.add(new JavaInstruction(116));  // ineg
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 76:
                javaInstructions.add(new JavaInstruction(116));  // ineg
                break;
            case 77:
                javaInstructions.add(new JavaInstruction(120));  // ishl
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 78:
                javaInstructions.add(new JavaInstruction(120));  // ishl
                break;
            case 79:
                javaInstructions.add(new JavaInstruction(122));  // ishr
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 80:
                javaInstructions.add(new JavaInstruction(122));  // ishr
                break;
            case 81:
                javaInstructions.add(new JavaInstruction(124));  // iushr
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 82:
                javaInstructions.add(new JavaInstruction(124));  // iushr
                break;
            case 83:
                javaInstructions.add(new JavaInstruction(126));  // iand
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 84:
                javaInstructions.add(new JavaInstruction(126));  // iand
                break;
            case 85:
                javaInstructions.add(new JavaInstruction(128));  // ior
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 86:
                javaInstructions.add(new JavaInstruction(128));  // ior
                break;
            case 87:
                javaInstructions.add(new JavaInstruction(130));  // ixor
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 88:
                javaInstructions.add(new JavaInstruction(130));  // ixor
                break;
            case 89:
                // short increment of a local: load, add constant, truncate, store back
                v.add(new Integer(jc.arg & 0xFF));
                // arg is masked to 0..255 as the local index; with arg 3 and arg2 5 this emits
                // iload 3, bipush 5, iadd, i2s, istore 3.
                javaInstructions.add(new JavaInstruction(21, v));  // iload
                // Each Java instruction gets its own new Vector for its operands instead of
                // reusing v.
                v = new Vector();
                v.add(new Integer(jc.arg2 & 0xFF));
                javaInstructions.add(new JavaInstruction(16, v));  // bipush
                javaInstructions.add(new JavaInstruction(96));     // iadd
                javaInstructions.add(new JavaInstruction(147));    // i2s
                v = new Vector();
                v.add(new Integer(jc.arg & 0xFF));
                javaInstructions.add(new JavaInstruction(54, v));  // istore
                break;
            case 90:
                // Unlike opcode 89, arg and arg2 go into iinc without masking, and no i2s is
                // applied.
                v.add(new Integer(jc.arg));
                v.add(new Integer(jc.arg2));
                javaInstructions.add(new JavaInstruction(132, v));  // iinc
                break;
            case 91:
            // Opcodes 91 and 93 share i2b, which narrows to a signed byte; 92 has no case and
            // emits nothing.
            case 93:
                javaInstructions.add(new JavaInstruction(145));  // i2b
                break;
            // Only i2s is emitted, narrowing the int already on the stack to a short.
            case 94:
                javaInstructions.add(new JavaInstruction(147));  // i2s
                break;
            case 150:
            case 151:
                // notImplementedError prints a message and calls System.exit(1), so the break is
                // never reached.
                notImplementedError("IINC_W");
                break;
            default:
                // The caller then gets an Instruction with no Java output.
                break;
        }
    }

}
