package com.sun.javacard.components.caputils;

import com.sun.javacard.components.caputils.instructions.Instruction;
import com.sun.javacard.components.caputils.instructions.JCArithmeticInstr;
import com.sun.javacard.components.caputils.instructions.JCConstInstr;
import com.sun.javacard.components.caputils.instructions.JCControlInstr;
import com.sun.javacard.components.caputils.instructions.JCFieldAccessInstr;
import com.sun.javacard.components.caputils.instructions.JCInvokeInstr;
import com.sun.javacard.components.caputils.instructions.JCLoadInstr;
import com.sun.javacard.components.caputils.instructions.JCObjectInstr;
import com.sun.javacard.components.caputils.instructions.JCPushInstr;
import com.sun.javacard.components.caputils.instructions.JCStackInstr;
import com.sun.javacard.components.caputils.instructions.JCStoreInstr;
import com.sun.javacard.components.caputils.instructions.JavaInstruction;
import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.Instr;
import com.sun.javacard.offcardverifier.InstrLookupSwitch;
import com.sun.javacard.offcardverifier.InstrTableSwitch;
import com.sun.javacard.offcardverifier.MethodDescriptor;
import com.sun.javacard.offcardverifier.MethodInfo;
import com.sun.javacard.offcardverifier.Safeptr;

import java.util.Vector;

/**
 * Turns the bytecode of a CAP method into Java bytecode: one Instruction per JC instruction, each
 * holding the Java instructions that replace it. Branch and switch offsets are left as zeros by
 * convert and filled in by fixOffsets, once every instruction's Java size is known.
 */
public class BCConverter {

    /**
     * Converts the method's bytecode. An icmp yields no Java code: the branch after it becomes the
     * matching if_icmp.
     */
    public static Vector<Instruction> convert(MethodDescriptor md, boolean isExtended,
            ClassConstantPool cp) {
        // The method component entry at the descriptor's offset. Its bytecode is read in the
        // layout chosen by isExtended.
        MethodInfo mi = Cap.methodComp.methodInfo(md.methodOffset());
        Safeptr code = isExtended ? mi.bytecodeExtended() : mi.bytecodeCompact();
        // insn is indexed by byte offset. The loop reads only the slots where an instruction
        // starts and steps over the rest by each instruction's length.
        Instr[] insn = Instr.instrsBetween(code, md.bytecodeCount());
        Vector<Instruction> v = new Vector<Instruction>();
        Instr cmp = null;
        for (int pc = 0; pc < insn.length; pc += insn[pc].length()) {
            Instr i = insn[pc];
            // The instruction right after an icmp is taken as the branch that tests its result,
            // and the two are folded into one entry.
            if (cmp != null) {
                v.add(new JCControlInstr(cmp, i));
                cmp = null;
                continue;
            }
            int op = i.opcode;
            if (op == 0) {
                v.add(new Instruction(i, new JavaInstruction(0)));  // nop
            } else if (op <= 15) {
                v.add(new JCConstInstr(i));
            } else if (op <= 20) {
                v.add(new JCPushInstr(i, cp));
            } else if (op <= 39) {
                v.add(new JCLoadInstr(i));
            } else if (op <= 58) {
                v.add(new JCStoreInstr(i));
            } else if (op <= 64) {
                v.add(new JCStackInstr(i));
            } else if (op <= 94 || op == 150 || op == 151) {
                v.add(new JCArithmeticInstr(i));
            } else if (op == 95) {
                cmp = i;
                v.add(new JCControlInstr(i, v));
            } else if (op <= 122 || op == 147 || (op >= 152 && op <= 168)) {
                v.add(new JCControlInstr(i, v));
            } else if (op <= 138 || (op >= 169 && op <= 184)) {
                v.add(new JCFieldAccessInstr(i, cp));
            } else if (op <= 142) {
                v.add(new JCInvokeInstr(i, cp));
            } else if (op <= 149) {
                v.add(new JCObjectInstr(i, cp));
            } else {
                new Instruction(i).notImplementedError("opcode " + op);
            }
        }
        return v;
    }

    /**
     * Writes the branch offsets of branches and switches, from the JC targets mapped onto the Java
     * code.
     */
    public static void fixOffsets(Vector<Instruction> v) {
        // Start of the current instruction in each code. Branch offsets are relative to that start
        // on both the card and the Java side.
        int jcPc = 0;
        int javaPc = 0;
        for (Instruction inst : v) {
            Instr jc = inst.getJCInstruction();
            int op = jc.opcode;
            // ifeq up to jsr (96-113) and the wide branches (152-168) go here. The Java branch
            // must be the entry's first Java instruction, and its 2-byte offset goes in operand
            // bytes 0 and 1. Only the low 16 bits of the distance are kept.
            if ((op >= 96 && op <= 113) || (op >= 152 && op <= 168)) {
                Vector<Integer> args = inst.getJavaInstructions().elementAt(0).getArgs();
                put(args, 0, 2, translateOffset(v, jcPc + jc.arg) - javaPc);
            } else if (op == 115 || op == 116) {
                InstrTableSwitch ts = (InstrTableSwitch) jc;
                Vector<Integer> args = inst.getJavaInstructions().elementAt(0).getArgs();
                // A Java tableswitch is opcode, 0-3 padding bytes, default, low, high, then a
                // 4-byte offset per case. Counting back from the end skips the padding, e.g. 3
                // cases and 26 operand bytes give at = 26 - 24 = 2.
                int at = args.size() - (12 + 4 * ts.offsets.length);
                put(args, at, 4, translateOffset(v, jcPc + ts.dfl) - javaPc);
                put(args, at + 4, 4, ts.low);
                put(args, at + 8, 4, ts.high);
                for (int k = 0; k < ts.offsets.length; k++) {
                    put(args, at + 12 + 4 * k, 4, translateOffset(v, jcPc + ts.offsets[k]) - javaPc);
                }
            } else if (op == 117 || op == 118) {
                InstrLookupSwitch ls = (InstrLookupSwitch) jc;
                Vector<Integer> args = inst.getJavaInstructions().elementAt(0).getArgs();
                // Lookupswitch works the same way: default, pair count, then 8-byte key/offset
                // pairs. E.g. 2 cases and 25 operand bytes give at = 25 - 24 = 1.
                int at = args.size() - (8 + 8 * ls.ncases);
                put(args, at, 4, translateOffset(v, jcPc + ls.dfl) - javaPc);
                put(args, at + 4, 4, ls.ncases);
                for (int k = 0; k < ls.ncases; k++) {
                    put(args, at + 8 + 8 * k, 4, ls.keys[k]);
                    put(args, at + 12 + 8 * k, 4, translateOffset(v, jcPc + ls.offsets[k]) - javaPc);
                }
            }
            // Advanced for every entry, branch or not, so both counters start the next entry at
            // its own instruction.
            jcPc += jc.length();
            javaPc += javaSize(inst);
        }
    }

    /**
     * Maps an offset in the CAP method's bytecode onto the Java code: the Java offset of the
     * instruction that starts there, or the Java code's length for the offset just past the end.
     */
    public static short translateOffset(Vector<Instruction> v, int capOffset) {
        // A linear scan from the start on each call, so fixOffsets grows with the square of the
        // entry count.
        int jcPc = 0;
        int javaPc = 0;
        for (Instruction inst : v) {
            // An offset inside an instruction never matches and falls through to the total Java
            // length.
            if (jcPc == capOffset) {
                // The short cast makes a Java position above 32767 come out negative.
                return (short) javaPc;
            }
            jcPc += inst.getJCInstruction().length();
            javaPc += javaSize(inst);
        }
        return (short) javaPc;
    }

    /**
     * An entry with no Java instructions, such as an icmp, counts as 0 bytes.
     */
    private static int javaSize(Instruction inst) {
        int size = 0;
        for (JavaInstruction j : inst.getJavaInstructions()) {
            size += j.getSize();
        }
        return size;
    }

    /** Stores value big-endian in count operand bytes from index at. */
    private static void put(Vector<Integer> args, int at, int count, int value) {
        // set overwrites existing slots, so args must already hold count entries from at; a
        // shorter list throws ArrayIndexOutOfBoundsException. E.g. -5 with count 2 gives 0xFF
        // 0xFB, and 0x1234 gives 0x12 0x34.
        for (int k = 0; k < count; k++) {
            args.set(at + k, Integer.valueOf((value >> (8 * (count - 1 - k))) & 0xFF));
        }
    }
}
