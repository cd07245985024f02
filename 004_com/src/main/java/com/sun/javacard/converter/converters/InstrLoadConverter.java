/*
 * Converts the Java aload and iload bytecodes into Java Card load instructions. The Java local
 * index is mapped to a Java Card local variable through the method's local variable converter. The
 * opcode is then chosen from the variable's type and Java Card index, and that type is pushed on
 * operand_stack.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstrByteIndex;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.JcLocalVariable;
import com.sun.javacard.jcfile.instructions.JcInstrByteIndex;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstruction;

class InstrLoadConverter extends InstructionConverter
{

    /**
     * Constructor
     **/
    public InstrLoadConverter(InstrContainer instr_container,
                              MethodConverter method_converter)
    {
        super(instr_container, method_converter);
    }

    /** 
     * Returns the index of the variable from the Java bytecode instruction.
     **/
    public int getJavaLocalIndex()
    {
        // Only aload and iload forms are accepted; any other opcode is an internal error.
        int opcode = java_instr.getOpcode();
        int n_index;
        switch (opcode) {
        case 25: // aload
            n_index = ((JInstrByteIndex)java_instr).getIndex();
            break;
        case 42: // aload_0 .. aload_3
        case 43:
        case 44:
        case 45:
            // The short forms encode the index in the opcode: aload_2 (44) gives 2, and iload_3
            // (29) gives 3.
            n_index = opcode - 42;
            break;
        case 21: // iload
            n_index = ((JInstrByteIndex)java_instr).getIndex();
            break;
        case 26: // iload_0 .. iload_3
        case 27:
        case 28:
        case 29:
            n_index = opcode - 26;
            break;
        default:
            throw new ConverterInternalError();
        }
        return n_index;
    }

    /**
     * Returns converted instruction.
     **/
    public JcInstruction convert() throws Exception
    {
        java_instr.getOpcode();
        int n_index = getJavaLocalIndex();
        
        // The Java index is translated to a Java Card variable, whose own index is what the
        // emitted instruction uses.
        JcLocalVariable var =
            method_converter.getLocalVariableConverter().
            getJcLocalVariable(n_index, java_instr);
        if (var == null) {
            throw new ConverterInternalError();
        }

        int type;
        jc_instr = createLoadInstruction(var);
        type = var.getType();
        
        // The third argument to push is passed only when the variable's type is already known;
        // otherwise the two-argument form is used.
        if (var.isVarTypeKnown()) {
            // Type can be retrieved from local variable table
            operand_stack.push(type, instr_container, true);
        } else {
            operand_stack.push(type, instr_container);
        }
        return jc_instr;
    }

    /**
     * Creates the Java Card load instruction for a local variable.
     **/
    private JcInstruction createLoadInstruction(JcLocalVariable var) throws Exception
    {
        JcInstruction instr_tmp;
        int type = var.getType();
        int n_index = var.getJcIndex();
        // Types 1 and 2 share the same loads: Java Card index 0 to 3 uses the one-byte opcode 28
        // plus the index, so index 3 gives 31; higher indexes use opcode 22 with a byte index.
        switch (type) {
        case 2:
        case 1:
            if (n_index < 4) {
                instr_tmp = new JcInstrNoOperands(28 + n_index);
            } else {
                instr_tmp = new JcInstrByteIndex(22, n_index);
            }
            break;
        case 3:
        {
            // Int locals need int support: they use opcode 32 plus the index, or 23 with a byte
            // index, after a warning and setting the int flag. Otherwise an int.5 error stops
            // conversion.
            if (method_converter.isIntSupported()) {
                Notifier.progress(java_instr.getSourceLineNumber(),
                                  "warning.5",
                                  method_converter.getClassName().replace('/','.'));
                method_converter.getPackageConverter().setIntFlag(true);
                if (n_index < 4) {
                    instr_tmp = new JcInstrNoOperands(32 + n_index);
                } else {
                    instr_tmp = new JcInstrByteIndex(23, n_index);
                }
                break;
            }
            Notifier.error(java_instr.getSourceLineNumber(), 
                           "int.5", 
                           method_converter.getClassName().replace('/','.'));
            throw new ConversionException();
        }
        // Type 10 (reference) uses opcode 24 plus the index for indexes 0 to 3, or opcode 21 with
        // a byte index.
        case 10:
            if (n_index < 4) {
                instr_tmp = new JcInstrNoOperands(24 + n_index);
            } else {
                instr_tmp = new JcInstrByteIndex(21, n_index);
            }
            break;
        default:
            throw new ConverterInternalError();
        }
        return instr_tmp;
    }

}
