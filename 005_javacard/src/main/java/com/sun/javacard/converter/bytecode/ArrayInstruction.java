/*
 * Translates array load, store, creation and length bytecodes into replacement instructions while
 * keeping the resolver's stack model in step. Each case pops the operands it consumes, validates
 * the index or size entry, builds the replacement attribute and, when the instruction yields a
 * value, pushes an entry of the result kind. Index and size entries of kind 3 are rejected through
 * checkStackEntry, and int element loads and stores require a stack map. Stores whose value was
 * declared with kind 2 end with a ReplacementException carrying the built instruction instead of a
 * normal return.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.ByteOperandInsn;
import com.sun.javacard.bytecode.ConstantRefAttribute;
import com.sun.javacard.bytecode.SimpleInsn;
import com.sun.javacard.constpool.ClassRef;
import com.sun.javacard.constpool.ConstantPool;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.instruction.ClassInstruction;
import com.sun.javacard.instruction.UnsignedByteInstruction;

/**
 * Array instruction translator. 
 */
final class ArrayInstruction extends InstructionTranslator {

    /**
     * Constructs the array instructions conversion object.
     */
    public ArrayInstruction(ConverterContext node, BlockContext translator) {
        // Only forwards to InstructionTranslator, since this class declares no state of its own.
        super(node, translator);
    }

    /**
     * Converts the array instruction. Indexes and sizes must not be int
     * values; int array access is only allowed in code with a stack map.
     */
    @Override
    public final Attribute convert() throws ReplacementException, ConverterUsageException {
        int opcode = insn.getSlot();
        int type;
        int arrayType;
        int declaredKind;
        StackEntry subtype, offs;
        // Operands are popped before they are validated, so every case has already consumed its
        // operands when it reports an error or throws.
        switch(opcode) {
            case 46:
                offs = resolver.pop(); // index
                resolver.pop(); // array
                // A live kind-3 index first gets warning int.22 and rethrowAtJump(true); a
                // discarded kind-3 index skips this and goes straight to the error in
                // checkStackEntry. The same pair of steps guards the index or size in every case
                // below except 190.
                if (offs.getKind() == 3 && !offs.isDiscarded()) {
                    String clsname = target.getClassName();
                    Log.reportWarning(insn.getLabel(), "int.22", clsname.replace('/','.'));
                    offs.rethrowAtJump(true);
                }
                checkStackEntry(offs);

                // Without a stack map this load is error int.5. With one, int use is recorded in
                // the settings and a kind-3 entry is pushed.
                if (target.hasStackMap()) {
                    String clsname = target.getClassName();                
                    Log.printDebug(insn.getLabel(), "warning.5", clsname.replace('/','.'));
                    target.getSettings().setIntUsed(true);
                    result = new SimpleInsn(39);
                    resolver.pushKind(3, entry);
                } else {
                    String clsname = target.getClassName();                
                    Log.reportError(insn.getLabel(), "int.5", clsname.replace('/','.'));
                    throw new ConverterUsageException();
                }
                break;        
            case 50:
                offs = resolver.pop(); // index
                resolver.pop(); // array
                if (offs.getKind() == 3 && !offs.isDiscarded()) {
                    String clsname = target.getClassName();
                    Log.reportWarning(insn.getLabel(), "int.22", clsname.replace('/','.'));
                    offs.rethrowAtJump(true);
                }
                checkStackEntry(offs);
        
                // The loaded value is tracked as kind 10; the cases for 51 and 53 push kinds 1 and
                // 2 instead.
                result = new SimpleInsn(36);
                resolver.pushKind(10, entry);
                break;
            case 51:
                offs = resolver.pop();
                resolver.pop();
                if (offs.getKind() == 3 && !offs.isDiscarded()) {
                    String clsname = target.getClassName();
                    Log.reportWarning(insn.getLabel(), "int.22", clsname.replace('/','.'));
                    offs.rethrowAtJump(true);
                }
                checkStackEntry(offs);
        
                result = new SimpleInsn(37);
                resolver.pushKind(1, entry);
                break;
            case 53:
                offs = resolver.pop();
                resolver.pop();
                if (offs.getKind() == 3 && !offs.isDiscarded()) {
                    String clsname = target.getClassName();
                    Log.reportWarning(insn.getLabel(), "int.22", clsname.replace('/','.'));
                    offs.rethrowAtJump(true);
                }
                checkStackEntry(offs);
    
                result = new SimpleInsn(38);
                resolver.pushKind(2, entry);
                break;
            case 79:
                // Nothing is pushed afterwards, because the store leaves no value on the stack.
                subtype = resolver.pop(); // value
                offs = resolver.pop(); // index
                resolver.pop(); // array
                if (offs.getKind() == 3 && !offs.isDiscarded()) {
                    String clsname = target.getClassName();
                    Log.reportWarning(insn.getLabel(), "int.22", clsname.replace('/','.'));
                    offs.rethrowAtJump(true);
                }
                checkStackEntry(offs);

                // This store requires a stack map, and the stored value must be kind 3; a value of
                // any other kind has rethrowAtNode called on it.
                if (target.hasStackMap()) {
                    String clsname = target.getClassName();
                    Log.printDebug(insn.getLabel(), "warning.5", clsname.replace('/','.'));
                    target.getSettings().setIntUsed(true);
                    if (subtype.getKind() != 3) {
                        subtype.rethrowAtNode();
                    }
                    result = new SimpleInsn(58);
                } else {
                    String clsname = target.getClassName();
                    Log.reportError(insn.getLabel(), "int.5", clsname.replace('/','.'));
                    throw new ConverterUsageException();
                }
                break;
            case 83:
                // The stored value is popped and ignored; only the index is checked.
                resolver.pop();
                offs = resolver.pop();
                resolver.pop();
                if (offs.getKind() == 3 && !offs.isDiscarded()) {
                    String clsname = target.getClassName();
                    Log.reportWarning(insn.getLabel(), "int.22", clsname.replace('/','.'));
                    offs.rethrowAtJump(true);
                }
                checkStackEntry(offs);

                result = new SimpleInsn(55);
                break;
            case 84:
                subtype = resolver.pop();
                // The value's declared kind, not its current kind, decides below whether the
                // instruction must be replaced.
                declaredKind = subtype.getDeclaredKind();
                offs = resolver.pop();
                resolver.pop();
                if (offs.getKind() == 3 && !offs.isDiscarded()) {
                    String clsname = target.getClassName();
                    Log.reportWarning(insn.getLabel(), "int.22", clsname.replace('/','.'));
                    offs.rethrowAtJump(true);
                }
                checkStackEntry(offs);

                result = new SimpleInsn(56);
                // A declared kind of 2 throws ReplacementException holding the instruction already
                // built, so the instruction is carried by the exception rather than returned.
                if (declaredKind == 2) {
                    throw new ReplacementException(result);
                }
                break;
            case 86:
                subtype = resolver.pop();
                declaredKind = subtype.getDeclaredKind();
                offs = resolver.pop();
                resolver.pop();
                if (offs.getKind() == 3 && !offs.isDiscarded()) {
                    String clsname = target.getClassName();
                    Log.reportWarning(insn.getLabel(), "int.22", clsname.replace('/','.'));
                    offs.rethrowAtJump(true);
                }
                checkStackEntry(offs);

                // Same rule as for 84, with replacement code 57.
                result = new SimpleInsn(57);
                if (declaredKind == 2) {
                    throw new ReplacementException(result);
                }
                break;
            case 188:                
                offs = resolver.pop();
                if (offs.getKind() == 3 && !offs.isDiscarded()) {
                    String clsname = target.getClassName();
                    Log.reportWarning(insn.getLabel(), "int.22", clsname.replace('/','.'));
                    offs.rethrowAtJump(true);
                }
                checkStackEntry(offs);

                // type is stored in the operand
                type = ((UnsignedByteInstruction) insn).getValue();

                // int arrays need the corresponding setting
                if (type == 10) {
                    // Operand type 10 needs int support in the settings. Without it, error int.4
                    // is reported and conversion stops; with it, a debug note is logged and int
                    // use is recorded.
                    String clsname = target.getClassName();
                    if (!target.getSettings().isIntSupported()) {
                        Log.reportError(insn.getLabel(), "int.4", clsname.replace('/','.'));
                        throw new ConverterUsageException();
                    }
                    Log.printDebug(insn.getLabel(), "warning.4", clsname.replace('/','.'));
                    target.getSettings().setIntUsed(true);
                } 
                switch (type) {
                // Operand type codes map to array type codes: 4 to 10, 8 to 11, 9 to 12 and 10 to
                // 13. Any other code throws ConverterUsageException without logging anything.
                case 4:
                    arrayType = 10;
                    break;
                case 8:
                    arrayType = 11;
                    break;
                case 9:
                    arrayType = 12;
                    break;
                case 10:
                    arrayType = 13;
                    break;
                default:
                    throw new ConverterUsageException();
                }
                // The array type code becomes the byte operand of 144, and the new array reference
                // is pushed as kind 10.
                result = new ByteOperandInsn(144, arrayType);

                resolver.pushKind(10 , entry);
                break;
            case 189:
                offs = resolver.pop();
                if (offs.getKind() == 3 && !offs.isDiscarded()) {
                    String clsname = target.getClassName();
                    Log.reportWarning(insn.getLabel(), "int.22", clsname.replace('/','.'));
                    offs.rethrowAtJump(true);
                }
                checkStackEntry(offs);

                // The element class name is resolved through findUtf8 on the target's constant
                // pool, and that reference becomes the operand of 145.
                String className = ((ClassInstruction) insn).getClassName();
                ConstantPool url_out = target.getFrameSet();
                ClassRef ref_out = url_out.findUtf8(className);
                result = new ConstantRefAttribute(145, ref_out);
                resolver.pushKind(10 , entry);                
                break;
            case 190:
                // Only the array reference is popped, with no index check; the length is pushed as
                // kind 2.
                resolver.pop();
                result = new SimpleInsn(146);
                resolver.pushKind(2, entry);
                break;
            default:
                // Any opcode not handled above is a fatal converter error.
                throw new ConverterFatalError();
        }
        return result;        
    }

    /**
     * Rejects a kind-3 entry used as an index or array size with error int.20, and lets every
     * other kind pass. Every call is made after the entry has already been popped.
     */
    private void checkStackEntry(StackEntry stk) throws ConverterUsageException {
        String clsname = target.getClassName();
        
        if (stk.getKind() == 3) {
           // int values cannot be used as array indexes or sizes
           Log.reportError(insn.getLabel(), "int.20", clsname.replace('/','.'));
           throw new ConverterUsageException();
        }
    }    
}
