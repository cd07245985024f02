/*
 * Translates constant-pushing instructions into output instruction attributes and records the
 * pushed value's kind on the resolver's operand model. convert dispatches on the instruction's
 * slot number. Fixed-value forms become a SimpleInsn, and the signed-byte and short forms carry
 * their operand. The two indexed forms, LdcInstruction and LdcWInstruction, are re-encoded inline
 * by the value's size through compileIndexedConstant. Every branch that builds an attribute,
 * except slot 0, also pushes an entry onto the resolver with a kind matching the width chosen, and
 * slots outside the handled set end in ConverterFatalError.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.ByteConstInsn;
import com.sun.javacard.bytecode.ShortValueInsn;
import com.sun.javacard.bytecode.SimpleInsn;
import com.sun.javacard.bytecode.WideValueInsn;
import com.sun.javacard.instruction.LdcInstruction;
import com.sun.javacard.instruction.LdcWInstruction;
import com.sun.javacard.instruction.SignedByteInstruction;
import com.sun.javacard.instruction.SipushInstruction;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.classfile2.CardUtils;

final class ConstantCompiler extends InstructionTranslator {

    public ConstantCompiler(ConverterContext node, BlockContext blockctx) {
        super(node, blockctx);
    }

    @Override
    public final Attribute convert() throws ConverterUsageException {
        int opcode;
        switch (opcode = insn.getSlot()) {
            case 0: // '\0'
                // Slot 0 emits opcode 0 and leaves the resolver's stack untouched, unlike every
                // other case here.
                result = new SimpleInsn(0);
                break;

            case 1: // '\001'
                result = new SimpleInsn(1);
                // Pushed with kind 10, the only case in this class producing that kind; every push
                // here is a marked one (third argument true).
                resolver.pushMarked(10, entry, true);
                break;

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                // The arithmetic nets to the opcode itself, so slots 2 through 8 map one-to-one;
                // for example, slot 5 emits SimpleInsn(5), and each pushes a kind-1 entry.
                result = new SimpleInsn(opcode + 3 - 3);
                resolver.pushMarked(1, entry, true);
                break;

            case 16: // '\020'
                int byteVal = ((SignedByteInstruction) insn).getValue();
                result = new ByteConstInsn(16, byteVal);
                resolver.pushMarked(1, entry, true);
                break;

            case 17: // '\021'
                int shortVal = ((SipushInstruction) insn).getValue();
                result = new ShortValueInsn(17, shortVal);
                resolver.pushMarked(2, entry, true);
                break;

            case 18: // '\022'
                // The ldc value is not kept as a pool reference: its integer value is re-emitted
                // inline in the form compileIndexedConstant picks.
                result = compileIndexedConstant(((LdcInstruction) insn)
                        .getIntValue());
                break;

            case 19: // '\023'
                result = compileIndexedConstant(((LdcWInstruction) insn)
                        .getIntValue());
                break;

            default:
                throw new ConverterFatalError();
        }
        return result;
    }

    /**
     * Picks the output form from CardUtils.constantSize. Size 1 gives opcode 16 with a kind-1
     * push, size 2 gives opcode 17 with kind 2, and size 3 gives opcode 20 with kind 3, so the
     * pushed kind always equals the size.
     */
    private Attribute compileIndexedConstant(int rawValue)
            throws ConverterUsageException {
        int type;
        switch (type = CardUtils.constantSize(rawValue)) {
            case 1:
                result = new ByteConstInsn(16, rawValue);
                resolver.pushMarked(1, entry, true);
                break;

            case 2:
                result = new ShortValueInsn(17, rawValue);
                resolver.pushMarked(2, entry, true);
                break;

            case 3:
                // Size-3 values are accepted only when the target has a stack map; then warning.7
                // is printed and the settings' warned flag is set. Without one, int.7 is reported
                // and ConverterUsageException aborts the conversion.
                if (target.hasStackMap()) {
                    Log.printWarning(insn.getLabel(), "warning.7",
                            target.getClassName().replace('/', '.'));
                    target.getSettings().setWarned(true);
                    resolver.pushMarked(3, entry, true);
                    result = new WideValueInsn(20, rawValue);
                } else {
                    Log.reportError(insn.getLabel(), "int.7",
                            target.getClassName().replace('/', '.'));
                    throw new ConverterUsageException();
                }
                break;

            default:
                // Any size other than 1, 2 or 3 is treated as an internal error.
                throw new ConverterFatalError();
        }
        return result;
    }
}
