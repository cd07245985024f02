/*
 * Turns one method of the loaded CAP file into jcasm form by appending to a JCMethod supplied by
 * the caller. convertByteCodes finds the method's bytecode through the static Cap method
 * component, using the descriptor's method offset and the compact or extended layout. It splits
 * that bytecode into instructions and appends one Statement per instruction, built by
 * getInstruction. setExceptionTableForMethod reads the descriptor's run of handlers from
 * Cap.methodComp and adds one table entry each, with the catch type resolved against the same
 * constant pool. Both methods depend on Cap already holding the component the descriptor points
 * into.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.jcasm.ConstantPool;
import com.sun.javacard.jcasm.ExceptionTableEntry;
import com.sun.javacard.jcasm.Instruction;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.Operand;
import com.sun.javacard.jcasm.Statement;
import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ExnHandlerInfo;
import com.sun.javacard.offcardverifier.Instr;
import com.sun.javacard.offcardverifier.InstrLookupSwitch;
import com.sun.javacard.offcardverifier.InstrTableSwitch;
import com.sun.javacard.offcardverifier.MethodDescriptor;
import com.sun.javacard.offcardverifier.MethodInfo;
import com.sun.javacard.offcardverifier.Safeptr;

public class MethodConverterForMaskgen {

    /*Converts the bytecodes of a method into jcasm statements and adds them to the method.*/
    public static void convertByteCodes(
            MethodDescriptor md, boolean isExtended,
            ConstantPool cp, JCMethod jcm) {
        int i = 0;
        // The descriptor holds only an offset, so the method body is looked up in the method
        // component that Cap currently holds.
        MethodInfo mi = Cap.getMethod().methodInfo(md.methodOffset());
        // The isExtended flag chooses which bytecode layout of MethodInfo is read, and it must
        // match the format the descriptor came from.
        Safeptr jcByteCode
                = isExtended ? mi.bytecodeExtended() : mi.bytecodeCompact();
        // bytecodeCount bounds the decode, so only this method's bytes are turned into
        // instructions.
        Instr insn[] = Instr.instrsBetween(jcByteCode, md.bytecodeCount());
        for (i = 0; i < insn.length; i += insn[i].length()) {
            // Statements are appended in loop order, which keeps the jcasm method's statement
            // order the same as the bytecode order.
            jcm.addStatement(new Statement(getInstruction(insn[i], cp)));
        }
    }

    /*Adds the exception handlers of the method to the exception table of the jcasm method.*/
    public static void setExceptionTableForMethod(MethodDescriptor md, boolean isExtended,
            ConstantPool cp, JCMethod jcm) {
        Operand op;
        // The handlers of one method sit next to each other in the component, starting at
        // exnHandlerIndex. A count of zero adds nothing to the table.
        int exceptionHandlerCount = md.exnHandlerCount();
        int firstExnHandler = md.exnHandlerIndex();
        ExnHandlerInfo exn;
        int i = 0;

        for (i = 0; i < exceptionHandlerCount; i++) {
            exn = Cap.methodComp.exceptionHandler(firstExnHandler + i);
            // The catch type is built as a kind 8 constant pool operand, like the class references
            // in getInstruction. It is then resolved so the entry refers to the pool entry itself,
            // not just the raw index.
            op = new Operand(exn.catchType(), 8, null);
            op.resolve(cp.getConstantPoolEntry(exn.catchType()));
            // Start, end and handler offsets are copied unchanged from the handler info, so they
            // stay relative to the same bytecode that convertByteCodes decodes.
            ExceptionTableEntry entry = new ExceptionTableEntry(jcm,
                    exn.startOffset(), exn.endOffset(), exn.handlerOffset(), op);
            jcm.addExceptionTableEntry(entry);
        }
    }

    /*Converts an instruction into a jcasm instruction with the operands of its opcode.
     * Constant pool operands are resolved against the given constant pool.
     */
    static Instruction getInstruction(Instr instruction, ConstantPool cp) {
        Operand cpOp = null;
        Instruction jcasmInstr = null;
        int i = 0;

        // The opcode alone creates the instruction. Each case below only appends operands, and the
        // order of the addOperand calls becomes the operand order of the jcasm instruction.
        jcasmInstr = new Instruction(instruction.opcode);
        switch (instruction.opcode) {
            case 16:
            case 18:
                jcasmInstr.addOperand(new Operand(instruction.arg, 1,
                        null));
                break;
            case 17:
            case 19:
                jcasmInstr.addOperand(new Operand(instruction.arg, 3,
                        null));
                break;
            case 20:
                jcasmInstr.addOperand(new Operand(instruction.arg, 5,
                        null));
                break;
            case 40:
            case 41:
            case 42:
            case 21:
            case 22:
            case 23:
                jcasmInstr.addOperand(new Operand(instruction.arg, 9, null));
                break;
            case 89:
            case 90:
                // These two opcodes carry two values, arg and then arg2, each with its own kind
                // code.
                jcasmInstr.addOperand(new Operand(instruction.arg, 9, null));
                jcasmInstr.addOperand(new Operand(instruction.arg2, 1, null));
                break;
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
                jcasmInstr.addOperand(new Operand(instruction.arg, 10, null));
                break;
            case 113:
            case 168:
                jcasmInstr.addOperand(new Operand(instruction.arg, 11, null));
                break;
            case 114:
                jcasmInstr.addOperand(new Operand(instruction.arg, 9, null));
                break;
            // For this table switch, the default offset comes first, then the low and high bounds,
            // then one offset per entry of the offsets array. With low 0 and high 2, for example,
            // three offset operands follow the bounds.
            case 115:
            {
                InstrTableSwitch jswitch_instr = (InstrTableSwitch) instruction;
                jcasmInstr.addOperand(new Operand(jswitch_instr.dfl, 11, null));
                jcasmInstr.addOperand(new Operand(jswitch_instr.low, 3, null));
                jcasmInstr.addOperand(new Operand(jswitch_instr.high, 3,null));
                for (i = 0; i < jswitch_instr.offsets.length; i++) {
                    jcasmInstr.addOperand(new Operand(jswitch_instr.offsets[i],
                            11, null));
                }
            }
                break;
            // This case is built the same way as the previous one, except that low and high use
            // kind 5 instead of kind 3.
            case 116:
            {
                InstrTableSwitch jswitch_instr = (InstrTableSwitch) instruction;
                jcasmInstr.addOperand(new Operand(jswitch_instr.dfl, 11, null));
                jcasmInstr.addOperand(new Operand(jswitch_instr.low, 5, null));
                jcasmInstr.addOperand(new Operand(jswitch_instr.high, 5, null));
                for (i = 0; i < jswitch_instr.offsets.length; i++) {
                    jcasmInstr.addOperand(new Operand(jswitch_instr.offsets[i],
                            11, null));
                }
            }
                break;
            // For this lookup switch, the default offset and the case count come first, followed
            // by ncases key and offset pairs. With ncases 2, for example, six operands are added
            // in total. The loop reads ncases rather than the array lengths, so keys and offsets
            // must each hold at least ncases items.
            case 117:
            {
                InstrLookupSwitch lswitch_instr = (InstrLookupSwitch) instruction;
                jcasmInstr.addOperand(new Operand(lswitch_instr.dfl, 11, null));
                jcasmInstr.addOperand(new Operand(lswitch_instr.ncases, 3, null));
                for (i = 0; i < lswitch_instr.ncases; i++) {
                    jcasmInstr.addOperand(new Operand(lswitch_instr.keys[i], 3, null));
                    jcasmInstr.addOperand(new Operand(lswitch_instr.offsets[i], 11, null));
                }
            }
                break;
            // This case matches the previous lookup switch, except that each key uses kind 5.
            case 118:
            {
                InstrLookupSwitch lswitch_instr = (InstrLookupSwitch) instruction;
                jcasmInstr.addOperand(new Operand(lswitch_instr.dfl, 11, null));
                jcasmInstr.addOperand(new Operand(lswitch_instr.ncases, 3, null));
                for (i = 0; i < lswitch_instr.ncases; i++) {
                    jcasmInstr.addOperand(new Operand(lswitch_instr.keys[i], 5, null));
                    jcasmInstr.addOperand(new Operand(lswitch_instr.offsets[i], 11, null));
                }
            }
                break;
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
                jcasmInstr.addOperand(new Operand(instruction.arg, 4, null));
                break;
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 173:
            case 174:
            case 175:
            case 176:
            case 181:
            case 182:
            case 183:
            case 184:
                // Kind 7 operands index the constant pool and are resolved right away, so later
                // output can refer to the entry itself rather than the number.
                cpOp = new Operand(instruction.arg, 7, null);
                cpOp.resolve(cp.getConstantPoolEntry(instruction.arg));
                jcasmInstr.addOperand(cpOp);
                break;
            case 139:
            case 140:
            case 141:
                // These opcodes and the later groups that use kind 8 also resolve their index
                // against the constant pool. Only kinds 7 and 8 are resolved in this method.
                cpOp = new Operand(instruction.arg, 8, null);
                cpOp.resolve(cp.getConstantPoolEntry(instruction.arg));
                jcasmInstr.addOperand(cpOp);
                break;
            case 142:
                // invokeinterface: nargs, the constant pool index, the method token
                jcasmInstr.addOperand(new Operand(instruction.arg3, 2, null));
                // Unlike the other multi-value cases, arg3 is added first here, ahead of arg and
                // arg2.
                cpOp = new Operand(instruction.arg, 8, null);
                cpOp.resolve(cp.getConstantPoolEntry(instruction.arg));
                jcasmInstr.addOperand(cpOp);
                jcasmInstr.addOperand(new Operand(instruction.arg2, 2, null));
                break;
            case 143:
            case 145:
                cpOp = new Operand(instruction.arg, 8, null);
                cpOp.resolve(cp.getConstantPoolEntry(instruction.arg));
                jcasmInstr.addOperand(cpOp);
                break;
            case 144:
                jcasmInstr.addOperand(new Operand(instruction.arg, 2, null));
                break;
            case 148:
            case 149:
                // arg is kept as a raw value, and only arg2 is resolved as a constant pool index.
                jcasmInstr.addOperand(new Operand(instruction.arg, 2, null));
                cpOp = new Operand(instruction.arg2, 8, null);
                cpOp.resolve(cp.getConstantPoolEntry(instruction.arg2));
                jcasmInstr.addOperand(cpOp);
                break;
            case 151:
            case 150:
                // Both values are kept as raw numbers and neither is resolved.
                jcasmInstr.addOperand(new Operand(instruction.arg, 9, null));
                jcasmInstr.addOperand(new Operand(instruction.arg2, 3, null));
                break;
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
                // Every opcode in this group takes one operand of kind 11, the same kind that the
                // switch cases use for their offsets.
                jcasmInstr.addOperand(new Operand(instruction.arg,
                        11, null));
                break;
            case 169:
            case 170:
            case 171:
            case 172:
            case 177:
            case 178:
            case 179:
            case 180:
                cpOp = new Operand(instruction.arg, 8, null);
                cpOp.resolve(cp.getConstantPoolEntry(instruction.arg));
                jcasmInstr.addOperand(cpOp);
                break;
            // Any opcode not listed here produces an instruction with no operands, so it is
            // converted without error.
            default:
                break;
        }
        return jcasmInstr;
    }
}
