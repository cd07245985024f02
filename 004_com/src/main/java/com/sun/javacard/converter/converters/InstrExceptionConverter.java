/*
 * Converts the jsr, ret and athrow Java bytecodes of one instruction container into JavaCard
 * instructions, updating the operand stack inherited from the base converter. A jsr is resolved by
 * walking the method's container list to the container at the target pc and using its label, so
 * labels must be assigned before this runs. A ret has its local variable index mapped into
 * JavaCard local numbering.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstrByteIndex;
import com.sun.javacard.classfile.instructions.JInstrShortBranch;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.jcfile.instructions.JcInstrBranch;
import com.sun.javacard.jcfile.instructions.JcInstrByteIndex;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * This class converts exception handling bytecodes (jsr, ret, athrow).
 *
 */
class InstrExceptionConverter extends InstructionConverter {

    /**
     * Constructor calls super.
     * 
     * @param instr_container InstrContainer.
     * @param method_converter MethodConverter.
     */
    public InstrExceptionConverter(InstrContainer instr_container,
                                   MethodConverter method_converter) {
        super(instr_container, method_converter);
    }


    /**
     * Converts Java instruction into a JavaCard instruction.
     *
     * @return JavaCard instruction.
     */
    @Override
    public JcInstruction convert() {
        int opcode = java_instr.getOpcode();

        switch (opcode) {
            // jsr
            case 168: {

                int branch_offset = ((JInstrShortBranch) java_instr)
                    .getBranchOffset();

                // The target is relative to this jsr's own pc; for example, a jsr at pc 20 with
                // offset 15 targets pc 35.
                int destination_pc = java_instr.getPC() + branch_offset;

                // get instr_container with pc == destination_pc
                InstrContainer destination_instr = method_converter
                    .getInstrContainers();

                int label = -1;

                // Linear walk from the first container; a container at the target pc that has no
                // label is an internal error, not skipped.
                while (destination_instr != null) {
                    if (destination_instr.getJInstr().getPC()
                        != destination_pc) {
                        destination_instr = destination_instr.getNextInstrContainer();
                        continue;
                    }

                    if (destination_instr.getLabel() == -1) {
                        throw new ConverterInternalError();
                    }
                    label = destination_instr.getLabel();

                    break;
                }

                // Still -1 only when no container has the target pc.
                if (label == -1) {
                    throw new ConverterInternalError();
                }

                // The branch is always marked wide, whatever the distance to the label.
                jc_instr = new JcInstrBranch(113, label);
                ((JcInstrBranch) jc_instr).setWideInstr(true);
                // A jsr pushes its return address, recorded here as a type 10 entry tied to this
                // container.
                operand_stack.push(10, instr_container);

                break;
            }

            // ret
            case 169: {
                // The Java local index is translated through the local variable converter; the
                // stack is left unchanged.
                int index = ((JInstrByteIndex) java_instr).getIndex();
                int new_index = method_converter
                    .getLocalVariableConverter().getJcLocalVariable(index, java_instr)
                    .getJcIndex();

                jc_instr = new JcInstrByteIndex(114, new_index);

                break;
            }

            // athrow
            case 191:
                // The thrown reference is popped before a type 10 entry for this container is
                // pushed.
                operand_stack.pop();
                jc_instr = new JcInstrNoOperands(147);
                operand_stack.push(10, instr_container);

                break;

            default:
                // Only the three opcodes above are handled.
                throw new ConverterInternalError();
        }

        return jc_instr;
    }
}
