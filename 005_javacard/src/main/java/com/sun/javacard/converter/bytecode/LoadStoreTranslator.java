/*
 * Turns a store into a local variable into a Java Card store instruction. The choice depends on
 * the local's recorded size and on the type of the value on top of the converter's stack. The
 * local index comes from the instruction operand or from the opcode itself. The pool then supplies
 * the local's MemberInfo, and in pool mode 0 the method may first retype the local. On the normal
 * path and on a ReplacementException, the stored value is popped once the instruction has been
 * chosen.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.classfile.instruction.LocalInstruction;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.cap.MemberInfo;
import com.sun.javacard.jcvm.code.Attribute;
import com.sun.javacard.jcvm.code.OperandInstruction;
import com.sun.javacard.jcvm.code.SimpleInstruction;

final class LoadStoreTranslator extends
    InstructionTranslator {

    //----------------------------------------------
    // Construction
    //----------------------------------------------

    public LoadStoreTranslator(ConverterContext context,
                               BlockContext blockContext) {
        super(context, blockContext);
    }


    //----------------------------------------------
    // Public methods
    //----------------------------------------------

    @Override
    public final Attribute translate()
        throws ReplacementException,
               ConverterUsageException {

        // Every accepted opcode overwrites this value; any other opcode throws before it is used.
        int index = -1;

        int opc = instruction.getOpcode();

        switch(opc) {

        /* ASTORE & ISTORE: explicit local variable index */
        case 58: {
            index = ((LocalInstruction)instruction).
                getIndex();
            break;
        }
        case 54:{
            index = ((LocalInstruction)instruction).
                getIndex();
            break;
        }
        /* ASTORE_<N>: implicit local variable index */
        case 75:
        case 76:
        case 77:
        case 78: {
            // The index is the opcode's offset from 75; opcode 77 stores into local 2.
            index = opc - 75; // The local var index
            break;
        }
        /* ISTORE_<N>: implicit local variable index */
        case 59:
        case 60:
        case 61:
        case 62: {
            // Likewise, offset from 59: opcode 61 stores into local 2.
            index = opc - 59; // The local var index
            break;
        }
        default: throw new ConverterFatalError();
        }

        // A missing MemberInfo is treated as an internal error rather than reported to the user.
        MemberInfo memInfo =
            linker.getPool().getLocal(index, instruction);

        if (memInfo == null)
            throw new ConverterFatalError();

        try {
            OperandStack s = stack;
            int index_ = index;
            // The value being stored is peeked rather than popped, so it stays on the stack until
            // the instruction has been chosen.
            StackEntry _entry =
                s.peek(1);
            MemberInfo mi = memInfo;

            //---------------------------------
            // Check the variables type:
            //---------------------------------
            int stack_type = _entry.getType();
            int plength = mi.getSize();

            if(linker.getPool().getMode()
               == 0) {
                // In mode 0, a counted entry of type 1 or 2 stored into an unresolved, unlinked
                // local of size 3 retypes the local to "S". The size is then read again, so the
                // switch below uses the size after recordType.
                if(_entry.isCounted() &&
                   !mi.isResolved() &&
                   !mi.isLinked() &&
                   (stack_type
                    == 1 ||
                    stack_type
                    == 2) &&
                   plength == 3) {
                    linker.getPool().recordType(
                        index_, "S");
                    plength = mi.getSize();
                }
            }
            if(linker.getPool().getMode()
               == 0) {
                // In mode 0, a type 3 value stored into an unresolved, unlinked local whose size
                // is not 3 records "I" for the local and marks it linked. It then throws
                // CodedException with the index, so nothing is emitted for this store. That
                // exception is not the one caught below, so the value is not popped here.
                if(!mi.isResolved() &&
                   !mi.isLinked() &&
                   stack_type
                   == 3 &&
                   plength != 3){
                    linker.getPool().recordType(
                        index_, "I");
                    mi.markLinked(true);
                    throw new CodedException(index_);
                }
            }

            int local_index =
                memInfo.getIndex();

            // Indexes below 4 use a SimpleInstruction whose opcode is the base plus the index; a
            // size 1 local at index 2 gives 47 + 2 = 49. Higher indexes use the operand form.
            switch(plength){
            case 1: case 2:
                if(stack_type != 3) {
                    if(local_index < 4) {
                        result = new SimpleInstruction(
                            47 + local_index);
                    } else {
                        result = new OperandInstruction(
                            41, local_index);
                    }
                } else {
                    // A type 3 value in a size 1 or 2 local builds the same instruction, but hands
                    // it back through ReplacementException; the catch pops the value before
                    // rethrowing.
                    if(local_index < 4) {
                        result = new SimpleInstruction(
                            47 + local_index);
                    } else {
                        result = new OperandInstruction(
                            41, local_index);
                    }
                    throw new ReplacementException(result);
                }
                break;
            case 3:
                // Size 3 locals need ints allowed. The entry is converted unless it is already
                // type 3, and local 1 gives 51 + 1 = 52.
                if(linker.isIntAllowed()) {
                    Log.printDebugArg(instruction.getLineNumber(),
                                      "warning.5",
                                      linker.getClassName().replace('/', '.'));
                    linker.getPackageLinker().setPrepared(true);
                    if(!(stack_type
                         == 3)){
                        _entry.convert();
                    }
                    if(local_index < 4) {
                        result = new SimpleInstruction(
                            51 + local_index);
                    } else {
                        result = new OperandInstruction(
                            42, local_index);
                    }
                } else {
                    Log.reportErrorArg(instruction.getLineNumber(),
                                       "int.5",
                                       linker.getClassName().replace('/', '.'));
                    throw new ConverterUsageException();
                }
                break;
            // Size 10 locals take base 43 or operand form 40 without looking at the stack type.
            case 10: {
                if(local_index < 4) {
                    result = new SimpleInstruction(43 + local_index);
                } else {
                    result = new OperandInstruction(40, local_index);
                }
                break; }
            default: throw new ConverterFatalError();
            }
            // Pops the stored value only after a result has been chosen; an exception thrown
            // before this point, other than ReplacementException, leaves the stack unchanged.
            stack.pop();
        } catch (ReplacementException re) {
            stack.pop();
            throw re;
        }
        return result;
    }
}
