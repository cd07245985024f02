package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstrLookupSwitch;
import com.sun.javacard.classfile.instructions.JInstrTableSwitch;
import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.instructions.JcInstrLookupSwitch;
import com.sun.javacard.jcfile.instructions.JcInstrTableSwitch;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * Subclass of InstructionConverter which specializes in the conversion
 * of switches from the class file format to the CAP file format.
 */
class InstrSwitchConverter extends InstructionConverter {

    /**
     * Constructor.
     */
    public InstrSwitchConverter(InstrContainer instr_container,
                                 MethodConverter method_converter) {
        
        // Caches the instruction, operand stack and method converter from the container for use by
        // convert().
        super(instr_container, method_converter);
    }
    


    /**
     * Converts a tableswitch or lookupswitch from classfile format to
     * CAP file format.
     * <br>
     * A tableswitch becomes stableswitch, or itableswitch if the operand,
     * the low value or the high value is of the int type.
     * <br>
     * A lookupswitch becomes slookupswitch, or ilookupswitch if the operand
     * or any match value is of the int type.
     * <br>
     * If the int type is needed but not supported, an error is reported.
     *
     * @throws Exception if the conversion of the instruction fails.
     */
    public JcInstruction convert() throws Exception {

        // Holds the CAP opcode chosen for the switch. Every path either assigns it before use or
        // throws.
        int type;

        int java_opcode = java_instr.getOpcode();

        // 170 and 171 are the JVM opcodes for tableswitch and lookupswitch. Any other opcode
        // reaching this converter is an internal error.
        if (java_opcode == 170) {  // tableswitch
            JInstrTableSwitch tableswitch_instr
                                         = (JInstrTableSwitch) java_instr;

            int low_value = tableswitch_instr.getLowValue();
            int high_value = tableswitch_instr.getHighValue();

            // An operand that may overflow can only be accepted
            // if the int type is supported.
            OperandStackEntry entry = operand_stack.pop();
            // The switch consumes its operand, so the popped entry is never pushed back. It is
            // only inspected and possibly rolled back.
            if (entry.hasOverflowPotential()) {
                if (!method_converter.isIntSupported()) {
                    Notifier.error(java_instr.getSourceLineNumber(),
                                   "int.21",
                                   method_converter.getClassName().
                                      replace('/','.'));
                    throw new ConversionException();
                } else {
                  // With int supported, an operand that may overflow is rolled back instead of
                  // rejected, so the switch can go on with an int operand.
                  entry.rollBack();
                }
            }

            // 3 is the int type
            if (entry.getType() != 3 &&
                // Check the datatype of the lower value of tableswitch,
                // and the higher value of tableswitch.
                DataType.getType(low_value) != 3 &&
                DataType.getType(high_value) != 3) {
                type = 115;  // stableswitch
            } else {
                type = 116;  // itableswitch
            }

            // The support check comes before the warning and the package int flag. An unsupported
            // int therefore fails without marking the package as using int.
            if (type == 116) {
                // The int type can only be accepted if it is supported.
                if (!method_converter.isIntSupported()) {
                    Notifier.error(java_instr.getSourceLineNumber(), "int.8",
                          method_converter.getClassName().replace('/','.'));
                    throw new ConversionException();
                }
                Notifier.progress(java_instr.getSourceLineNumber(),
                    "warning.8",
                    method_converter.getClassName().replace('/','.'));
                method_converter.getPackageConverter().setIntFlag(true);
                // An operand already of int type needs no rollback. Only a narrower operand is
                // widened for the int switch.
                if (entry.getType() != 3) {
                    // Only roll back if not of INT type already.
                    entry.rollBack();
                }
                
            }
            
            // Labels are resolved only after the type is settled. getBranchLabel requires every
            // target instruction to carry a label already.
            int default_branch_label = getBranchLabel
                                 (tableswitch_instr.getDefaultBranchOffset());

            int[] branch_offsets = tableswitch_instr.getBranchOffsets();

            // branch_labels keeps the order of branch_offsets, so entry i is the target for the
            // value low_value + i.
            int[] branch_labels = new int[branch_offsets.length];

            for (int i = 0; i < branch_offsets.length; i++)
                branch_labels[i] = getBranchLabel(branch_offsets[i]);

            // The result is kept in jc_instr as well as returned, so the converter holds the
            // instruction it produced.
            jc_instr = new JcInstrTableSwitch(type,
                                                default_branch_label,
                                                low_value,
                                                high_value,
                                                branch_labels);
            return jc_instr;
        
        } else if (java_opcode == 171) {  // lookupswitch
            JInstrLookupSwitch lookupswitch_instr = 
                                     (JInstrLookupSwitch) java_instr;

            int default_branch_label 
                = getBranchLabel(lookupswitch_instr.getDefaultBranchOffset());

            int[] match_offsets = lookupswitch_instr.getMatchOffsets();
            int[] match_values = lookupswitch_instr.getMatchValues();

            // The pair count is taken from the offsets. match_values is indexed in parallel and
            // handed over unchanged.
            int npairs = match_offsets.length;

            // An operand that may overflow can only be accepted
            // if the int type is supported.
            OperandStackEntry entry = operand_stack.pop();
            if (entry.hasOverflowPotential()) {
                if (!method_converter.isIntSupported()) {
                    Notifier.error(java_instr.getSourceLineNumber(),
                                   "int.21",
                                   method_converter.getClassName().
                                       replace('/','.'));
                    throw new ConversionException();
                } else {
                  entry.rollBack();
                }
            }

            // Check whether the operand or any match value is of type INT.
            boolean doesUseInt = false;
            // The lookupswitch uses the same int rule as the tableswitch, applied to the operand
            // and to each match value.
            if (entry.getType() == 3) {
                doesUseInt = true;
            }
            // The loop does not stop at the first int value. The result is the same either way.
            for (int match_value : match_values) {
                if (DataType.getType(match_value) == 3) {
                    doesUseInt = true;
                }
            }
            
            if (doesUseInt) {
                // INT is not accepted unless it is supported
                if (!method_converter.isIntSupported()) {
                    Notifier.error(java_instr.getSourceLineNumber(), "int.8",
                          method_converter.getClassName().replace('/','.'));
                    throw new ConversionException();
                }
                
                Notifier.progress(java_instr.getSourceLineNumber(),
                    "warning.8",
                    method_converter.getClassName().replace('/','.'));
                method_converter.getPackageConverter().setIntFlag(true);
                if (entry.getType() != 3) {
                    // Only roll back if not of INT type already.
                    entry.rollBack();
                }
            }
            // The opcode is chosen only after the support check, so 118 is never set when int is
            // unsupported.
            if (doesUseInt) {
                type = 118;  // ilookupswitch
            } else {
                type = 117;  // slookupswitch
            }
            int[] branch_labels = new int[npairs];

            // Label i pairs with match_values[i]. The order of the pairs must be kept for the two
            // arrays to stay aligned.
            for (int i = 0; i < npairs; i++) {
                branch_labels[i] = getBranchLabel(match_offsets[i]);
            }

            jc_instr = new JcInstrLookupSwitch(type,
                                                 default_branch_label,
                                                 match_values,
                                                 branch_labels);
            return jc_instr;

        } else {

            // never reached, this is a converter internal error.
            throw new ConverterInternalError();
        }
    }

    /**
     * Returns the label assigned to the instruction which is the target
     * of the branch whose offset is passed as a parameter.
     * @param offset the branch offset relative to this switch instruction
     */
    private int getBranchLabel(int offset) {

        // compute the PC value of the target of the Java branch
        int target_pc = java_instr.getPC() + offset;

        // Find the InstrContainer which contains the Java instruction
        // which is the target of the branch instruction.  First get
        // a pointer to the head of the list of InstrContainers.
        InstrContainer ic = method_converter.getInstrContainers();

        // Linear scan of the method's instruction list. For example, a switch at PC 20 with offset
        // -8 looks for the instruction at PC 12.
        while(ic != null) {
            JInstruction jinstr = ic.getJInstr();
            // Only an exact PC match counts. An offset landing inside an instruction finds nothing
            // and ends in the internal error below.
            if (jinstr.getPC() == target_pc) {

                /* if no label has been assigned to this JcInstruction yet,
                 * throw an exception.  This situation should never arise.
                 */
                if (ic.getLabel() == -1)
                    throw new ConverterInternalError();

                return ic.getLabel();  // label has already been assigned.
            }
            ic = ic.getNextInstrContainer();
        }

        // Reached when no instruction starts at the target PC.
        throw new ConverterInternalError();
    }
}
