/*
 * Translates local-variable load instructions into output loads, choosing the form from the type
 * the frame table records for the slot. getLocalIndex recovers the source local number, either
 * from the byte operand or from the opcode itself. convert looks that local up with findSlot and
 * emits a load using the number MemberInfo.getMaxLocals returns. It takes the kind from
 * getArgumentSize and then pushes that kind onto the resolver.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.MemberInfo;
import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.ByteOperandInsn;
import com.sun.javacard.bytecode.SimpleInsn;
import com.sun.javacard.instruction.UnsignedByteInstruction;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;

final class LocalLoadCompiler extends InstructionTranslator {

    public LocalLoadCompiler(ConverterContext node, BlockContext blockctx) {
        super(node, blockctx);
    }

    public final int getLocalIndex() {
        int opcode;
        int index;
        switch (opcode = insn.getSlot()) {
            case 21: // '\025'
            case 25: // '\031'
                index = ((UnsignedByteInstruction) insn).getValue();
                break;

            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
            case 29: // '\035'
                // Short forms encode the local in the opcode; for example, slot 28 gives local 2,
                // and slot 44 also gives local 2.
                index = opcode - 26;
                break;

            case 42: // '*'
            case 43: // '+'
            case 44: // ','
            case 45: // '-'
                index = opcode - 42;
                break;

            default:
                throw new ConverterFatalError();
        }
        return index;
    }

    @Override
    public final Attribute convert() throws ConverterUsageException {
        insn.getSlot();
        int index = getLocalIndex();
        MemberInfo info;
        if ((info = target.getFrameTable().findSlot(index, insn)) == null) {
            throw new ConverterFatalError();
        } else {
            int type;
            int localIndex = info.getMaxLocals();
            // Numbers below 4 use a one-byte SimpleInsn whose opcode is a base plus the number: 24
            // for kind 10, 32 for kind 3, and 28 for kinds 1 and 2. For example, kind 10 with
            // number 2 emits 26. Larger numbers use a ByteOperandInsn with opcode 21, 23 or 22.
            switch (type = info.getArgumentSize()) {
                case 10:
                    if (localIndex < 4)
                        result = new SimpleInsn(localIndex + 24);
                    else
                        result = new ByteOperandInsn(21, localIndex);
                    break;

                case 3:
                    // Kind-3 locals pass only with a stack map; without one, int.5 is reported and
                    // ConverterUsageException ends the conversion.
                    if (target.hasStackMap()) {
                        Log.printWarning(insn.getLabel(), "warning.5",
                                target.getClassName().replace('/', '.'));
                        target.getSettings().setWarned(true);
                        if (localIndex < 4)
                            result = new SimpleInsn(localIndex + 32);
                        else
                            result = new ByteOperandInsn(23, localIndex);
                    } else {
                        Log.reportError(insn.getLabel(), "int.5",
                                target.getClassName().replace('/', '.'));
                        throw new ConverterUsageException();
                    }
                    break;

                case 1:
                case 2:
                    if (localIndex < 4)
                        result = new SimpleInsn(localIndex + 28);
                    else
                        result = new ByteOperandInsn(22, localIndex);
                    break;

                default:
                    throw new ConverterFatalError();
            }
            type = info.getArgumentSize();
            // A local already resolved gets a marked push; otherwise pushNew records a fresh
            // entry.
            if (info.isResolved())
                resolver.pushMarked(type, entry, true);
            else
                resolver.pushNew(type, entry);
        }
        return result;
    }
}
