/*
 * Converts the Java iinc and wide iinc bytecodes into Java Card increment instructions on the
 * mapped local variable. Every conversion requires int support, reports a warning and sets the
 * package's int flag. When the variable's type is not yet known, it is promoted to int and
 * RecalculateIndexException is thrown instead of an instruction being returned.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstrIinc;
import com.sun.javacard.classfile.instructions.JInstrWide;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.JcLocalVariable;
import com.sun.javacard.jcfile.instructions.JcInstrIncrement;
import com.sun.javacard.jcfile.instructions.JcInstruction;

class InstrIncrementConverter extends InstructionConverter
{

    /**
     * Constructor
     **/
    public InstrIncrementConverter(InstrContainer instr_container,
                                   MethodConverter method_converter)
    {
        super(instr_container, method_converter);
    }

    /**
     * Returns converted instruction.
     **/
    public JcInstruction convert() throws Exception
    {
        // iinc always works on an int local, so it is rejected outright when int support is off.
        if (!method_converter.isIntSupported()) {
            Notifier.error(java_instr.getSourceLineNumber(),
                           "int.5",
                           method_converter.getClassName().replace('/','.'));
            throw new ConversionException();
        }
        Notifier.progress(java_instr.getSourceLineNumber(),
                          "warning.5",
                          method_converter.getClassName().replace('/','.'));
        method_converter.getPackageConverter().setIntFlag(true);

        int opcode = java_instr.getOpcode();
        int index = 0;
        int constant = 0;
        // Opcode 196 is the wide prefix; both forms supply the same two values, the Java local
        // index and the increment constant.
        if (opcode == 196) { // wide
            index = ((JInstrWide)java_instr).getIndex();
            constant = ((JInstrWide)java_instr).getConstant();
        } else {
            index = ((JInstrIinc)java_instr).getIndex();
            constant = ((JInstrIinc)java_instr).getConstant();
        }
        JcLocalVariable var =
            method_converter.getLocalVariableConverter().
            getJcLocalVariable(index, java_instr);
        if (var == null) {
            throw new ConverterInternalError();
        }
        // Only when no local variables are defined yet, the variable is not int and its type is
        // unknown: it is re-declared with descriptor "I" and marked promoted. The exception
        // carries the Java index.
        if ((method_converter.getLocalVariableConverter().
             getDefinedLocalVariablesSize() == 0) && (var.getType() != 3) && !var.isVarTypeKnown()) {
            // local variable is not known yet!
            method_converter.getLocalVariableConverter().
                updateJcLocalVariable(index, "I");
            var.setPromoted(true);
            throw new RecalculateIndexException(index);
        }

        int n_index = var.getJcIndex();
        JcInstrIncrement instr;
        // The constant's size class picks the form: class 1 uses opcode 90 with a byte operand,
        // and class 2 uses opcode 151 with a short operand marked wide. Any other class, such as
        // an int-sized increment, is an internal error.
        switch(DataType.getType(constant)) {
        case 1:
            instr = new JcInstrIncrement(90,
                                         (short)n_index,
                                         (byte)constant);
            break;
        case 2:
            instr = new JcInstrIncrement(151,
                                         (short)n_index,
                                         (short)constant);
            instr.setWideInstr(true);
            break;
        default:
            throw new ConverterInternalError();
        }
        return instr;
    }

}
