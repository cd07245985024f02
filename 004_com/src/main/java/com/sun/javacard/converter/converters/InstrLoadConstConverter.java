/*
 * Converts Java constant-push bytecodes (nop, aconst_null, bipush, iconst_m1 to iconst_5, sipush,
 * ldc, ldc_w) into Java Card pushes and records each pushed type on operand_stack. ldc values are
 * re-encoded by size into byte, short or int pushes, and the int form needs int support.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstrByteValue;
import com.sun.javacard.classfile.instructions.JInstrCpByteRef;
import com.sun.javacard.classfile.instructions.JInstrCpShortRef;
import com.sun.javacard.classfile.instructions.JInstrShortValue;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.instructions.JcInstrByteValue;
import com.sun.javacard.jcfile.instructions.JcInstrIntValue;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstrShortValue;
import com.sun.javacard.jcfile.instructions.JcInstruction;

class InstrLoadConstConverter extends InstructionConverter
{

    /**
     * Constructor
     **/
    public InstrLoadConstConverter(InstrContainer instr_container,
                                   MethodConverter method_converter)
    {
        super(instr_container, method_converter);
    }

    /**
     * Returns converted instruction.
     **/
    public JcInstruction convert() throws Exception
    {
        int opcode = java_instr.getOpcode();

        switch(opcode) {
        case 0: // nop
            // nop pushes nothing, so the stack is left untouched.
            jc_instr = new JcInstrNoOperands(0);
            return jc_instr;
        case 1: // aconst_null
            jc_instr = new JcInstrNoOperands(1);
            // null is recorded with type 10, the reference type.
            operand_stack.push(10,
                               instr_container, true);
            return jc_instr;
        case 16: // bipush
            int value = ((JInstrByteValue)java_instr).getValue();
            jc_instr = new JcInstrByteValue(16, value);
            operand_stack.push(1,
                               instr_container, true);
            return jc_instr;
        case 2: // iconst_m1 .. iconst_5
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            // The expression equals opcode, so the Java Card instruction uses the same number:
            // iconst_2 (5) becomes 5, iconst_m1 (2) becomes 2.
            int jc_opcode = 3 + opcode - 3;
            jc_instr = new JcInstrNoOperands(jc_opcode);
            operand_stack.push(1,
                               instr_container, true);
            return jc_instr;
        case 17: // sipush
            value = ((JInstrShortValue)java_instr).getValue();
            jc_instr = new JcInstrShortValue(17, value);
            operand_stack.push(2,
                               instr_container, true);
            return jc_instr;
        case 18: // ldc
            // ldc and ldc_w differ only in constant pool index width; both hand over the resolved
            // int value.
            return convertLDC(((JInstrCpByteRef)java_instr).getIntValue());
        case 19: // ldc_w
            return convertLDC(((JInstrCpShortRef)java_instr).getIntValue());
        }
        throw new ConverterInternalError(); 
    }

    /**
     * Converts Java bytecodes <code>ldc</code> and <code>ldc_w</code>.
     **/
    private JcInstruction convertLDC(int constant) throws Exception
    {
        // The constant's size class picks the narrowest push: class 1 uses opcode 16 with a byte,
        // class 2 opcode 17 with a short, and class 3 opcode 20 with an int.
        switch(DataType.getType(constant)) {
        case 1:
            jc_instr = new JcInstrByteValue(16, constant);
            operand_stack.push(1, instr_container, true);
            return jc_instr;
        case 2:
            jc_instr = new JcInstrShortValue(17, constant);
            operand_stack.push(2, instr_container, true);
            return jc_instr; 
        case 3:
            // An int constant is allowed only with int support; it reports warning.7 and sets the
            // package int flag. Otherwise an int.7 error stops conversion.
            if (method_converter.isIntSupported()) {
                Notifier.progress(java_instr.getSourceLineNumber(), "warning.7",
                                  method_converter.getClassName().replace('/','.'));
                method_converter.getPackageConverter().setIntFlag(true);
                operand_stack.push(3, instr_container, true);
                jc_instr = new JcInstrIntValue(20, constant);
                return jc_instr;
            }
            Notifier.error(java_instr.getSourceLineNumber(), "int.7",
                           method_converter.getClassName().replace('/','.'));
            throw new ConversionException();                
        }
        throw new ConverterInternalError();        
    }    

}
