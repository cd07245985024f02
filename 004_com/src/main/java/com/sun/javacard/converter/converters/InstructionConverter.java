package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * This abstract class represents the conversion that can be performed
 * on an instruction from its Java class format to its counterpart in the
 * Java Card CAP file format.
 */
abstract class InstructionConverter {

    /**
     * The targeted Java class file instruction.
     */
    protected JInstruction java_instr;

    /**
     * This is where the converted instruction will be placed.
     */
    protected JcInstruction jc_instr;

    /**
     * The bytecode operand stack associated with this instruction.
     */
    protected OperandStack operand_stack;

    /**
     * A copy of the MethodConverter being used.
     */
    protected MethodConverter method_converter;

    /**
     * A pointer to the InstrContainer which holds this instruction.
     */
    protected InstrContainer instr_container;


    /**
     * Constructs the InstructionConverter
     * @param instr_container the InstrContainer associated to
     *                        the instruction to be converted.
     * @param method_converter the MethodConverter being used.
     */
    public InstructionConverter(InstrContainer instr_container,
                                MethodConverter method_converter) {

        this.instr_container = instr_container;
        // The operand stack belongs to the container and is shared, so pops and pushes made by
        // subclasses affect the method's stack state.
        this.java_instr = instr_container.getJInstr();
        this.operand_stack = instr_container.getOperandStack();
        this.method_converter = method_converter;
    }


    /**
     * Subclasses should override this method to provide
     * a way to convert the Java instruction to CAP file
     * instruction(s) and register their operand and result with
     * the operand stack.
     * @return the converted instruction, may be null, if no instruction needs
     *         to be generated.
     */
    public abstract JcInstruction convert()
        throws Exception;

    /**
     * This method returns an instance of the appropriate InstructionConverter
     * subclass for the specified Java instruction.
     */
    public static final InstructionConverter create(
                                  InstrContainer code_item,
                                  MethodConverter method_converter)
    {
        // The converter type comes from BCConversionTable. The case numbers below must stay in
        // step with the values that table returns.
        int type =
            BCConversionTable.getConverterType(code_item.getJInstr().getOpcode());

        // Each instruction gets a fresh converter object. None is reused between instructions.
        switch (type) {
        case  0:
            return new InstrArithmeticConverter(code_item, method_converter);
        case  1:
            return new InstrArrayConverter(code_item, method_converter);
        case  2:
            return new InstrClassRefConverter(code_item, method_converter);
        case  3:
            return new InstrMethodRefConverter(code_item, method_converter);
        case  4:
            return new InstrFieldRefConverter(code_item, method_converter);
        case  5:
            return new InstrLoadConstConverter(code_item, method_converter);
        case  6:
            return new InstrLoadConverter(code_item, method_converter);
        case  7:
            return new InstrStoreConverter(code_item, method_converter);
        case  8:
            return new InstrBranchConverter(code_item, method_converter);
        case  9:
            return new InstrIncrementConverter(code_item, method_converter);
        case  10:
            return new InstrReturnConverter(code_item, method_converter);
        case  11:
            return new InstrStackConverter(code_item, method_converter);
        case  12:
            return new InstrSwitchConverter(code_item, method_converter);
        case  13:
            return new InstrTypeConversionConverter(code_item, method_converter);
        case  14:
            return new InstrExceptionConverter(code_item, method_converter);

        // A type with no case means the table and this switch disagree. That is treated as an
        // internal error, not a user error.
        default: 
            // if the type of conversion can't be determined, 
            // this is a bug in the converter.
            throw new ConverterInternalError();
        }
    }
}
