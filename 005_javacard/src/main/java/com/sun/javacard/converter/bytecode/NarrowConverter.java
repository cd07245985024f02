/*
 * Translates the i2b and i2s narrowing opcodes. The operand is popped from the stack model, a
 * result entry is pushed, and the replacement instruction is returned, or null when the operand's
 * kind makes the conversion need no instruction.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.SimpleInsn;
import com.sun.javacard.converter.ConverterFatalError;

/**
 *   translates the i2b and i2s narrowing conversions
 */
final class NarrowConverter extends InstructionTranslator {
    public NarrowConverter(ConverterContext param, BlockContext insnContext) {
        super(param, insnContext);
    }

    @Override
    public final Attribute convert() {
        // Slot 145 is handled as i2b and 147 as i2s; any other slot, or an operand kind other than
        // 1, 2 or 3, ends in ConverterFatalError.
        int slot = insn.getSlot();
        StackEntry op = resolver.pop();
        // i2b
        if (slot == 145) {
            if (op.getKind() == 3) {
                result = new SimpleInsn(93);
                // A discarded operand passes that state on: the result goes through pushMarked
                // with true instead of pushNew, and the result kind is 1 for i2b.
                if (op.isDiscarded()) {
                    resolver.pushMarked(1, entry, true);
                } else {
                    resolver.pushNew(1, entry);
                }
                return result;
            }
            else if (op.getKind() == 2) {
                result = new SimpleInsn(91);
                if (op.isDiscarded()) {
                    resolver.pushMarked(1, entry, true);
                } else {
                    resolver.pushNew(1, entry);
                }
                return result;
            }
            else if (op.getKind() == 1) {
                // the operand goes back unchanged, no instruction required
                resolver.push(op);
                return null;
            } else {
                throw new ConverterFatalError();
            }
        // i2s
        } else if (slot == 147) {
            if (op.getKind() == 3) {
                result = new SimpleInsn(94);
                if (op.isDiscarded()) {
                    resolver.pushMarked(2, entry, true);
                } else {
                    resolver.pushNew(2, entry);
                }
                return result;
            }
            else if (op.getKind() == 2) {
                // For kinds 2 and 1 the old entry is unmarked and a fresh entry of the same kind
                // is pushed; only kind 3 needs an instruction for i2s.
                op.setMarked(false);
                if (op.isDiscarded()) {
                    resolver.pushMarked(2, entry, true);
                } else {
                    resolver.pushNew(2, entry);
                }
                // no instruction required
                return null;

            } else if (op.getKind() == 1) {
                op.setMarked(false);
                if (op.isDiscarded()) {
                    resolver.pushMarked(1, entry, true);
                } else {
                    resolver.pushNew(1, entry);
                }
                // no instruction required
                return null;

            } else {
                throw new ConverterFatalError();
            }
        }
        throw new ConverterFatalError();
    }
}
