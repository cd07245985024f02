/*
 * Translates three instructions into output instructions and updates the resolver's stack. Slot
 * 168 is a BranchInstruction to a subroutine, slot 169 names a local through an unsigned byte
 * operand, and slot 191 has no operand. They are emitted as opcodes 113, 114 and 147.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.MemberInfo;
import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.ByteOperandInsn;
import com.sun.javacard.bytecode.LocalVarInsn;
import com.sun.javacard.bytecode.SimpleInsn;
import com.sun.javacard.converter.bytecode.BranchInstruction;
import com.sun.javacard.instruction.UnsignedByteInstruction;
import com.sun.javacard.converter.ConverterFatalError;

final class ReferenceCompiler extends InstructionTranslator {

    public ReferenceCompiler(ConverterContext node, BlockContext blockctx) {
        super(node, blockctx);
    }

    @Override
    public final Attribute convert() {
        switch (insn.getSlot()) {
            case 168: {
                BranchInstruction jsrInstr;
                int offset = (jsrInstr = (BranchInstruction) insn).getValue();
                // The branch value is relative, so the target offset is the instruction's own
                // offset plus it; for example, offset 10 with value 6 targets offset 16.
                int jsrOffset = insn.getOffset() + offset;
                int index = -1;
                // Scans the target's node chain from the head. The matching node must already hold
                // an index, and either a missing node or an index still at -1 is fatal.
                for (ConverterContext node = target.getHead(); node != null;) {
                    if (node.getInstruction().getOffset() == jsrOffset) {
                        if (node.getIndex() == -1)
                            throw new ConverterFatalError();
                        index = node.getIndex();
                        break;
                    }
                    node = node.getNext();
                }

                if (index == -1)
                    throw new ConverterFatalError();
                result = new LocalVarInsn(113, index);
                ((LocalVarInsn) result).setWide(true);
                resolver.pushNew(10, entry);
                break;
            }

            case 169: {
                int slot = ((UnsignedByteInstruction) insn).getValue();
                FrameState frameState = target.getFrameTable();
                MemberInfo member = frameState.findSlot(slot, insn);
                // The local number is remapped through the frame table, and this case neither
                // pushes nor pops.
                int maxLocals = member.getMaxLocals();
                result = new ByteOperandInsn(114, maxLocals);
                break;
            }

            case 191: {
                // Pops one entry and pushes a fresh kind-10 entry in its place.
                resolver.pop();
                result = new SimpleInsn(147);
                resolver.pushNew(10, entry);
                break;
            }

            default:
                throw new ConverterFatalError();
        }
        return result;
    }
}
