package com.sun.javacard.converter.converters;

import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * Carries the instruction an int-to-short conversion stopped at, together with how far back the
 * instruction that pushed the value lies.
 */
public class I2SException extends Exception
{
    /**
     * Set:
     * the number of instructions backwards that will be optimized away during I2S conversion.
     * This instruction is typically the one pushing the int constant to be converted onto the operand stack.
     * Further, the instruction may not be modified (partial write) by I2S operation.
     */
    public void setNumInstrBack(int numInstrBack){ this.numInstrBack=numInstrBack; }
    
    /**
     * Get:
     * The number of instructions backwards that will be optimized away during I2S conversion.
     * This instruction is typically the one pushing the int constant to be converted onto the operand stack.
     * Further, the instruction may not be modified (partial write) by I2S operation.
     */
    public int getNumInstrBack(){ return numInstrBack; }
    
    /**
     * Instruction offset numInstrBack instructions backward.
     */
    public boolean isBefore(){ return before; }
    
    /**
     * Constructor for instructions directly causing the I2S error.
     */
    public I2SException(JcInstruction jc_instr)
    { this.jc_instr = jc_instr; numInstrBack = 0; }
    
    /**
     * Public constructor used by constant value instruction, typically iconst_5, etc.
     */
    public I2SException(JcInstruction jc_instr, int numInstrBack, boolean before)
    { this.jc_instr = jc_instr; this.numInstrBack = numInstrBack; this.before = before; }
    
    /**
     * Get the instruction.
     */
    public JcInstruction getJcInstruction(){ return jc_instr; }
    
    /**
     * The jc instruction.
     */
    private JcInstruction jc_instr;
    
    /**
     * Instruction offset of the pushing of an integer on the operand stack.
     */
    private int numInstrBack = 0;
    
    /**
     * Danger that instruction has been modified by some questionable i2s conversion.
     */
    private boolean before = true;
}
