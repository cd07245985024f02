package com.sun.javacard.converter.bytecode;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.ConstantRefAttribute;
import com.sun.javacard.bytecode.ExtendedRefInsn;
import com.sun.javacard.constpool.ClassRef;
import com.sun.javacard.constpool.ConstantPool;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.instruction.ClassInstruction;

/**
 * Type instruction translator for new, checkcast and instanceof.
 */
final class TypeInstruction extends InstructionTranslator {
        
    /**
     * Constructs the type instruction conversion object.
     */
    public TypeInstruction(ConverterContext node, BlockContext translator) {
        super(node, translator);    
    }

    /**
     * Converts the type instruction into its corresponding 
     * replacing instruction. 
     */
    @Override
    public final Attribute convert() throws ConverterUsageException {
        int opcode = insn.getSlot();
        String subtype = ((ClassInstruction) insn).getClassName();        
        ClassRef ref_out;
        int type;
        
        // get the array type code of the referenced type
        type = arrayTypeCode(subtype);
        
        ConstantPool url_out = target.getFrameSet();
        	    	
    	// Code 0 (not an array) resolves the class name directly. Primitive arrays 10–13 carry no
    	// class reference. For code 14, "[Ljava/lang/Object;" resolves "java/lang/Object".
    	switch (type) {
            case 0:
                ref_out = url_out.findUtf8(subtype);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                ref_out = null;
                break;
            case 14: // remove the leading "[L" and the ending ';'
                ref_out = url_out.findUtf8(subtype.substring(2, subtype.length()-1));
                break;
            default:
                throw new ConverterUsageException();
        }

        switch (opcode) {
        case 187:
            result = new ConstantRefAttribute(143, ref_out);
        	resolver.pushKind(10, entry);
            break;
        case 192:
            type = arrayTypeCode(subtype);
        	// Int arrays (code 13) are accepted only with a stack map and are recorded in the
        	// settings; otherwise error "int.6".
        	warnIfIntArray(type);
        	
            result = new ExtendedRefInsn(148, type, ref_out);
            // The tested reference is replaced: checkcast pushes kind 10, instanceof pushes kind
            // 1.
            resolver.pop(); // pop the original reference
            resolver.pushKind(10, entry);
            break;
        case 193:
            type = arrayTypeCode(subtype);
        	warnIfIntArray(type);

            result = new ExtendedRefInsn(149, type, ref_out);
            resolver.pop();
        	resolver.pushKind(1, entry);
            break;
        default:
            throw new ConverterFatalError();
        }
        return result;
    }

    // maps a type descriptor to its array type code, 0 for other types
    private static int arrayTypeCode(String ref) {
        int type =  0;
        
        // The exact "[L" test matches only a bare "[L"; longer "[L…" descriptors fall through to
        // code 14. Multi-dimensional arrays are fatal, and any descriptor not starting with "["
        // yields 0.
        if (ref.equals("[C") || ref.equals("[L") || ref.equals("[F") || ref.equals("[D") || ref.startsWith("[[")) {
            throw new ConverterFatalError();   // unsupported array types
        } else if (ref.equals("[Z")) {
            type = 10;
        } else if (ref.equals("[B")) {
        	type = 11;
        } else if (ref.equals("[S")) {
        	type = 12;
        } else if (ref.equals("[I")) {
        	type = 13;
        } else if (ref.startsWith("[L")) {
        	type = 14;
        }
        return type;
    }
    
    /**
     * Handles the case of int arrays, which are only legal in code with a
     * stack map.
     */
    private void warnIfIntArray(int type) throws ConverterUsageException {
        if (type == 13) {
            if (target.hasStackMap()) {
                Log.printDebug(insn.getLabel(), "warning.6", target.getClassName().replace('/','.'));
                target.getSettings().setIntUsed(true);
            } else {
                Log.reportError(insn.getLabel(), "int.6", target.getClassName().replace('/','.'));
                throw new ConverterUsageException();
            }
        }        
    }
}
