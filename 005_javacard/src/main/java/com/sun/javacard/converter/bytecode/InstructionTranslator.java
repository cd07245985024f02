/*
 * Base of the per-instruction translators: each turns one instruction into a target Attribute
 * while updating the operand stack model. create picks the subclass from the category
 * Opcodes.getInfo returns for the instruction's slot. The constructor stores the instruction and
 * stack map taken from the ConverterContext plus the block context, which convert in each subclass
 * then reads.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.instruction.Instruction;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterFatalError;

abstract class InstructionTranslator {
    protected Instruction insn;
    /**
     * Holds what convert produced; a subclass may return null instead when no instruction is
     * needed.
     */
    protected Attribute result;
    protected OperandStack resolver;
    protected BlockContext target;
    protected ConverterContext entry;

    /**
     * The instruction and stack map are read from param at once, so param must already carry both.
     */
    public InstructionTranslator(ConverterContext param, BlockContext insnContext) {
        entry = param;
        insn = entry.getInstruction();
        resolver = entry.getStackMap();
        target = insnContext;
    }

    public abstract Attribute convert() throws ReplacementException, ConverterException;

    /**
     * Categories 0 through 14 each map to exactly one subclass; any other value is an internal
     * error raised as ConverterFatalError.
     */
    public static final InstructionTranslator create(ConverterContext insnContext, BlockContext templateContext) {
        int slot = insnContext.getInstruction().getSlot();
        switch (Opcodes.getInfo(slot)) {
        case 0:
            return new ArithmeticInstruction(insnContext, templateContext);
        case 1:
            return new ArrayInstruction(insnContext, templateContext);
        case 2:
            return new TypeInstruction(insnContext, templateContext);
        case 3:
            return new InvokeTranslator(insnContext, templateContext);
        case 4:
            return new FieldAccessCompiler(insnContext, templateContext);
        case 5:
            return new ConstantCompiler(insnContext, templateContext);
        case 6:
            return new LocalLoadCompiler(insnContext, templateContext);
        case 7:
            return new LoadStoreTranslator(insnContext, templateContext);
        case 8:
            return new BranchInstruction(insnContext, templateContext);
        case 9:
            return new StaticConstCompiler(insnContext, templateContext);
        case 10:
            return new ReturnTranslator(insnContext, templateContext);
        case 11:
            return new StackTranslator(insnContext, templateContext);
        case 12:
            return new SwitchConverter(insnContext, templateContext);
        case 13:
            return new NarrowConverter(insnContext, templateContext);
        case 14:
            return new ReferenceCompiler(insnContext, templateContext);
        default:
            throw new ConverterFatalError();
        }
    }
}
