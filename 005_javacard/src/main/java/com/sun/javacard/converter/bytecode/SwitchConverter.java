/*
 * Rewrites tableswitch and lookupswitch into a short or an int form. convert pops the switch
 * operand and demands a stack map when that operand is marked or when the int form is chosen. It
 * then maps every relative branch offset to the index of the target instruction in the block
 * through resolveOffset.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.LookupSwitchInsn;
import com.sun.javacard.bytecode.TableSwitchInsn;
import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.instruction.LookupSwitchInstruction;
import com.sun.javacard.instruction.TableSwitchInstruction;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;

final class SwitchConverter extends InstructionTranslator {

    public SwitchConverter(ConverterContext param, BlockContext insnContext) {
        super(param, insnContext);
    }

    @Override
    public final Attribute convert() throws ConverterUsageException {
        /* A tableswitch or lookupswitch is rewritten as its int form
         * when the operand or a value needs 32 bits, otherwise as its
         * short form. The int form requires a stack map.
         */

        int slot = insn.getSlot();

        // tableswitch
        if (slot == 170) {
            TableSwitchInstruction t = (TableSwitchInstruction)insn;

            int rewrite;
            int min = t.getLow();
            int max = t.getHigh();

            // The operand is popped first because its kind and mark decide the form.
            StackEntry arg = resolver.pop();

            // a marked operand can only be handled with a stack map
            if (arg.isMarked()) {
                // A marked operand without a stack map is reported as int.21 and aborts; with one,
                // the operand is rethrown at its node.
                if (!target.hasStackMap()) {
                    Log.reportError(insn.getLabel(),
                                    "int.21",
                                    target.getClassName().replace('/', '.'));
                    throw new ConverterUsageException();
                }
                arg.rethrowAtNode();
            }

            // 116 is the int form: chosen when the operand kind is 3 or either bound has constant
            // size 3, so a kind 2 operand still gets it when high is such a value.
            if (arg.getKind() == 3
                || CardUtils.constantSize(min) == 3
                || CardUtils.constantSize(max) == 3) {

                rewrite = 116;

            } else {
                rewrite = 115;
            }

            if (rewrite == 116) {
                // The int form logs warning.8 at debug level and switches the block settings to
                // lenient; without a stack map it is reported as int.8 instead.
                if (!target.hasStackMap()) {
                    Log.reportError(insn.getLabel(),
                                    "int.8",
                                    target.getClassName().replace('/', '.'));
                    throw new ConverterUsageException();
                }
                Log.printDebug(insn.getLabel(),
                                    "warning.8",
                                    target.getClassName().replace('/', '.'));

                target.getSettings().setLenient(true);

                // Only operands of a kind other than 3 are rethrown here, so a marked one is
                // rethrown a second time.
                if (arg.getKind() != 3) {
                    arg.rethrowAtNode();
                }
            }

            // The default and each case offset are resolved relative to this switch, keeping the
            // case order of the original table.
            int defaultOffset = resolveOffset(t.getDefaultOffset());
            int[] offsets = t.getOffsets();
            int[] newOffsets = new int[offsets.length];
            for (int i = 0; i < offsets.length; i++) {
                newOffsets[i] = resolveOffset(offsets[i]);
            }
            result = new TableSwitchInsn(rewrite, defaultOffset, min, max,
                                         newOffsets);
            return result;
        // lookupswitch
        } else if (slot == 171) {
            LookupSwitchInstruction l;
            l = (LookupSwitchInstruction)insn;

            // Resolving before the pop is fine, as resolveOffset reads only insn and the block,
            // not the stack.
            int defaultOffset = resolveOffset(l.getDefaultOffset());
            int[] keys = l.getKeys();
            int[] offsets = l.getOffsets();
            int slen = keys.length;

            boolean int_converted = false;


            StackEntry arg = resolver.pop();

            // a marked operand can only be handled with a stack map
            if (arg.isMarked()) {
                if (!target.hasStackMap()) {
                    Log.reportError(insn.getLabel(),
                                    "int.21",
                                    target.getClassName().replace('/', '.'));
                    throw new ConverterUsageException();
                }
                arg.rethrowAtNode();
            }

            if (arg.getKind() == 3) {
                int_converted = true;
            }

            // Besides a kind 3 operand, any entry of the offsets array with constant size 3
            // selects the int form.
            for (int i = 0; i < offsets.length; i++) {
                if (CardUtils.constantSize(offsets[i])
                    == 3) {
                    int_converted = true;
                }
            }

            if (int_converted) {
                if (!target.hasStackMap()) {
                    Log.reportError(insn.getLabel(),
                                    "int.8",
                                    target.getClassName().replace('/',
                                                                  '.'));
                    throw new ConverterUsageException();
                }
                Log.printDebug(insn.getLabel(),
                                   "warning.8",
                                   target.getClassName().replace('/',
                                                                     '.'));
                target.getSettings().setLenient(true);

                if (arg.getKind() != 3) {
                    arg.rethrowAtNode();
                }
            }

            // 117 is the short form and 118 the int form.
            int rewrite = 117;
            if (int_converted) {
                rewrite = 118;
            }

            // newOffsets has one entry per key, each from resolveOffset of that key, and is passed
            // to LookupSwitchInsn together with the offsets array.
            int[] newOffsets = new int[slen];
            for (int i = 0; i < slen; i++) {
                newOffsets[i] = resolveOffset(keys[i]);
            }

            result = new LookupSwitchInsn(rewrite, defaultOffset, offsets,
                                          newOffsets);
            return result;
        }
        throw new ConverterFatalError();
    }

    private int resolveOffset(int offset) {
        // The target is this switch's byte offset plus the relative one, found by walking the
        // block's instruction list from its head; a switch at 20 with offset 12 yields the index
        // of the instruction at 32. No match, or a match with index -1, is a ConverterFatalError.
        int target_offset = insn.getOffset() + offset;
        ConverterContext c = target.getHead();
        while (c != null) {
            if (c.getInstruction().getOffset() == target_offset) {
                if (c.getIndex() == -1) {
                    throw new ConverterFatalError();
                }
                return c.getIndex();
            }
            c = c.getNext();
        }
        throw new ConverterFatalError();
    }
}
