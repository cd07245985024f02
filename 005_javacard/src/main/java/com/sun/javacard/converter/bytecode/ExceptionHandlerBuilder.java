/*
 * Turns a method's exception table into CAP exception handlers. Each start, end and handler byte
 * offset becomes an instruction index, found by walking the context's linked list of converter
 * contexts, and each catch type is resolved by name in the constant pool.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.ExceptionHandler;
import com.sun.javacard.constpool.ClassRef;
import com.sun.javacard.constpool.ConstantPool;
import com.sun.javacard.classfile3.MethodInfo;
import com.sun.javacard.classfile.attribute.CodeAttribute;
import com.sun.javacard.classfile.attribute.ExceptionTableEntry;
import com.sun.javacard.converter.ConverterFatalError;

/**
 * Builds exception handlers for a method.
 */
public final class ExceptionHandlerBuilder {

    /**
     * Supplies the method (getClassInfo), the constant pool (getFrameSet) and the head of the
     * instruction list (getHead).
     */
    private BlockContext context;

    public ExceptionHandlerBuilder(BlockContext context) {
        this.context = context;
    }

    public final ExceptionHandler[] buildHandlers() {
        MethodInfo traversable = context.getClassInfo();
        CodeAttribute attribute = traversable.getCodeAttribute();
        // A method with no code attribute or no instructions gets an empty handler array.
        if (attribute == null) {
            return new ExceptionHandler[0];
        }
        if (traversable.getInstructions() == null) {
            return new ExceptionHandler[0];
        }
        ExceptionTableEntry[] table = attribute.getExceptionTable();

        ConstantPool constantPool = context.getFrameSet();
        ExceptionHandler[] handlers = new ExceptionHandler[table.length];
        // There is one handler per table entry, in the same order as the table.
        for (int i = 0; i < handlers.length; i++) {
            int _start = indexOfOffset(table[i].getStartPc());
            int _end = indexOfOffset(table[i].getEndPc());
            int _handlerPC = indexOfOffset(table[i].getHandlerPc());
            ClassRef _catchType =
                constantPool.findUtf8(table[i].getCatchTypeName());
            handlers[i] = new ExceptionHandler(_start, _end, _handlerPC, _catchType);
        }
        return handlers;
    }

    /**
     * Searches from the head for the instruction at exactly this offset, so each lookup is linear
     * in the number of instructions. An offset that matches no instruction, or one whose index is
     * -1, is a fatal error.
     */
    private int indexOfOffset(int offset) {
        ConverterContext converterContext = context.getHead();
        while (converterContext != null) {
            if (converterContext.getInstruction().getOffset() == offset) {
                int index = converterContext.getIndex();
                if (index == -1) {
                    throw new ConverterFatalError();
                }
                return index;
            }
            converterContext = converterContext.getNext();
        }
        throw new ConverterFatalError();
    }
}
