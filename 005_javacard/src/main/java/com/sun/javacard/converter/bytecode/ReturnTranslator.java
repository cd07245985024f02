/*
 * Turns the three return opcodes it accepts into Java Card return instructions and pops any
 * returned value from the converter's stack. For opcode 172 the form follows the return kind in
 * the descriptor of linker.getMethodRef(), not the stack entry's type, and kind 3 needs the linker
 * to allow ints.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.jcvm.code.Attribute;
import com.sun.javacard.jcvm.code.SimpleInstruction;
import com.sun.javacard.util.CardUtils;

final class ReturnTranslator
    extends InstructionTranslator {

    //----------------------------------------------
    // Construction
    //----------------------------------------------

    public ReturnTranslator(ConverterContext context,
                            BlockContext blockContext) {
        super(context, blockContext);
    }


    //----------------------------------------------
    // Public methods
    //----------------------------------------------

    @Override
    public final Attribute translate()
        throws ConverterUsageException {

        int opc = instruction.getOpcode();
        switch(opc) {
        // Opcode 177 returns nothing and pops nothing; opcode 176 pops one entry regardless of its
        // type.
        case 177:
            result = new SimpleInstruction(122);
            break;
        case 176:
            stack.pop();
            result = new SimpleInstruction(119);
            break;
        case 172:

            // Peeked rather than popped, so the entry can still be converted before it leaves the
            // stack.
            StackEntry entry_i =
                stack.peek(1);

            String returnType =
                linker.getMethodRef().getDescriptor();

            int kind = CardUtils.returnKind(returnType);
            switch(kind){
            // Kinds 1 and 2 share the same return instruction.
            case 1: case 2:
                result = new SimpleInstruction(120);
                break;
            case 3:
                // For kind 3, the method logs a debug message and marks the package linker
                // prepared. It converts an entry not already of type 3 and then emits 121. If ints
                // are disallowed, it reports int.3 and throws.
                if(linker.isIntAllowed()) {
                    Object[] args = {linker.getClassName().replace('/', '.'),
                                     linker.getMethodRef().getClassName().replace('/', '.')};
                    Log.printDebug(instruction.getLineNumber(),
                                   "warning.3",
                                   args);
                    linker.getPackageLinker().setPrepared(true);
                    if (!(entry_i.getType() == 3)) {
                        entry_i.convert();
                    }
                    result = new SimpleInstruction(121);
                } else {
                    Object[] args = {linker.getClassName().replace('/', '.'),
                                     linker.getMethodRef().getClassName().replace('/', '.')};
                    Log.reportError(
                        instruction.getLineNumber(),
                        "int.3", args);
                    throw new ConverterUsageException();
                }
                break;
            // Any other return kind is an internal error.
            default:
                throw new ConverterFatalError();
            }
            // Reached only when a result was built, so the stack is left untouched on either error
            // path.
            stack.pop();
            break;
        default:
            throw new ConverterFatalError();
        }
        return result;
    }
}
