/*
 * Translates local-increment instructions, either the plain IincInstruction or slot 196
 * (WideInstruction), into a TwoIntInsn holding the remapped local number and the constant. Both
 * are allowed only when the target has a stack map. Then warning.5 is printed and the warned flag
 * set; otherwise int.5 is reported and ConverterUsageException thrown. The constant's size picks a
 * byte form (opcode 90) or a wide short form (opcode 151).
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.MemberInfo;
import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.TwoIntInsn;
import com.sun.javacard.instruction.IincInstruction;
import com.sun.javacard.instruction.WideInstruction;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.classfile2.CardUtils;

final class StaticConstCompiler extends InstructionTranslator {

    public StaticConstCompiler(ConverterContext node, BlockContext blockctx) {
        super(node, blockctx);
    }

    @Override
    public final Attribute convert() throws ConverterUsageException {
        if (target.hasStackMap()) {
            Log.printWarning(insn.getLabel(), "warning.5",
                    target.getClassName().replace('/', '.'));
            target.getSettings().setWarned(true);
            int opcode;
            int index;
            int constant;
            if ((opcode = insn.getSlot()) == 196) {
                index = ((WideInstruction) insn).getIndex();
                constant = ((WideInstruction) insn).getConstant();
            } else {
                index = ((IincInstruction) insn).getIndex();
                constant = ((IincInstruction) insn).getConstant();
            }
            MemberInfo info;
            if ((info = target.getFrameTable().findSlot(index, insn)) == null)
                throw new ConverterFatalError();
            // the local is not yet typed: record it as int and report it
            if (target.getFrameTable().getMaxStack() == 0
                    && info.getArgumentSize() != 3
                    && !info.isResolved()) {
                // Reached only when getMaxStack is 0, the slot's kind isn't already 3 and it isn't
                // resolved. The retyping and markLinked persist, and CodedException carries the
                // local index out in place of an attribute.
                target.getFrameTable().setType(index, "I");
                info.markLinked(true);
                throw new CodedException(index);
            }
            // The local number goes in cast to short and the constant cast to byte or short by its
            // size; a constantSize other than 1 or 2 is an internal error.
            int localIndex = info.getMaxLocals();
            int type;
            TwoIntInsn increment;
            switch (type = CardUtils.constantSize(constant)) {
                case 1:
                    increment = new TwoIntInsn(90,
                            (short) localIndex, (byte) constant);
                    break;

                case 2:
                    (increment = new TwoIntInsn(151,
                            (short) localIndex, (short) constant))
                            .markWide(true);
                    break;

                default:
                    throw new ConverterFatalError();
            }
            return increment;
        }
        Log.reportError(insn.getLabel(), "int.5",
                target.getClassName().replace('/', '.'));
        throw new ConverterUsageException();
    }
}
