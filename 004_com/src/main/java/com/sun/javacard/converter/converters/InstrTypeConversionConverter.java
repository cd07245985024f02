package com.sun.javacard.converter.converters;

import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * Subclass of InstructionConverter which specializes in the conversion
 * of type conversion instructions from the Java instruction
 * set to the Java Card Virtual Machine instruction set.
 */
class InstrTypeConversionConverter extends InstructionConverter {

    /**
     * Constructor.
     */
    public InstrTypeConversionConverter(InstrContainer instr_container,
                                 MethodConverter method_converter) {
        // Caches the instruction, operand stack and method converter from the container.
        super(instr_container, method_converter);
    }


    /**
     * Converts i2b and i2s instructions to the corresponding
     * Java Card VM instructions, depending on the type of the operand
     * (3 int, 2 short, 1 byte).
     * <br>
     * Returns null when no instruction needs to be generated.
     */
    public JcInstruction convert() {
        int java_opcode = java_instr.getOpcode();

        // The operand is popped on every path. Each branch then pushes exactly one result entry or
        // throws.
        OperandStackEntry entry = operand_stack.pop();

        // 145 is the JVM i2b opcode. The emitted CAP opcode depends on the tracked operand type: 3
        // gives i2b, 2 gives s2b, and 1 needs nothing.
        if (java_opcode == 145) {  // i2b
            if (entry.getType() == 3) {
                jc_instr = new JcInstrNoOperands(93);  // i2b

                // explicit cast implies no overflow possibility
                if (entry.isTypeKnown()) {
                    // The push with the extra flag is made only when the operand type was known,
                    // so known-type status carries over to the byte result.
                    operand_stack.push(1, instr_container, true);
                } else {
                    operand_stack.push(1, instr_container);
                }
                
                return jc_instr;
            } else if (entry.getType() == 2) {
                // A short operand needs s2b, because i2b would expect an int on the Java Card
                // stack.
                jc_instr = new JcInstrNoOperands(91);  // s2b

                // explicit cast implies no overflow possibility
                if (entry.isTypeKnown()) {
                    operand_stack.push(1, instr_container, true);
                } else {
                    operand_stack.push(1, instr_container);
                }

                return jc_instr;
            } else if (entry.getType() == 1) {
                // the operand is already a byte, push it back unchanged.
                operand_stack.push(entry);
                return null;
            } else {
                // any other operand type is a converter internal error.
                throw new ConverterInternalError();
            }
        }

        // 147 is the JVM i2s opcode.
        if (java_opcode == 147) {  // i2s
            if (entry.getType() == 3) {
                jc_instr = new JcInstrNoOperands(94);  // i2s
                // explicit cast implies no overflow possibility
                if (entry.isTypeKnown()) {
                    operand_stack.push(2, instr_container, true);
                } else {
                    operand_stack.push(2, instr_container);
                }
                return jc_instr;
            } else if (entry.getType() == 2) {
                // the operand is already a short; no instruction is needed.
                entry.setOverflow(false);  // truncation
                if (entry.isTypeKnown()) {
                    operand_stack.push(2, instr_container, true);
                } else {
                    operand_stack.push(2, instr_container);
                }
                
                return null;
            } else if (entry.getType() == 1) {
                // entry with byte is pushed to operand stack, however
                // truncation is applied.
                entry.setOverflow(false);  // truncation
                if (entry.isTypeKnown()) {
                    operand_stack.push(1, instr_container, true);
                } else {
                    operand_stack.push(1, instr_container);
                }
                
                return null;
            } else {
                // any other operand type is a converter internal error.
                throw new ConverterInternalError();
            }
        }

        // never reached, this converter only converts i2b and i2s
        // instructions, which are addressed through previous if
        // statements.
        throw new ConverterInternalError();
    }
}
