/*
 * Base type for instructions: it holds the opcode, a label, the source line, a code position and
 * links to the previous and next instructions, while each subclass reports its own size in bytes.
 * The links are plain fields, and setting one side does not update the other, so callers must set
 * both prev and next to keep the chain consistent.
 */
package com.sun.javacard.jcfile.instructions;

public abstract class JcInstruction
{

    protected int label = -1; /* not likely to be a valid label */
    protected int opcode;
    protected JcInstruction prev_instr = null;
    protected JcInstruction next_instr = null;
    protected int source_line_number; /* line number of code from source file */
    /**
     * Never computed here; it stays 0 until setPC is called.
     */
    protected int pc; /* position in the code array */

    public JcInstruction(int opcode)
    {
        this.opcode = opcode;
    }

    public int getOpcode()
    {
        return opcode;
    }

    /**
     * Changing the opcode can change the size reported by subclasses whose getSizeInBytes checks
     * the opcode, such as field references and both switch kinds.
     */
    public void setOpcode(int opcode)
    {
        this.opcode = opcode;
    }

    /**
     * Looks up the current opcode each time, so the result follows setOpcode.
     */
    public String getMnemonic()
    {
        return JcByteCode.getMnemonic(opcode);
    }

    public JcInstruction getPrevInstr()
    {
        return prev_instr;
    }

    /**
     * Only this instruction's back link changes; the other instruction's forward link is not
     * touched.
     */
    public void setPrevInstr(JcInstruction prev_instr)
    {
        this.prev_instr = prev_instr;
    }

    public JcInstruction getNextInstr()
    {
        return next_instr;
    }

    public void setNextInstr(JcInstruction next_instr)
    {
        this.next_instr = next_instr;
    }

    public int getLabel()
    {
        return label;
    }

    public void setLabel(int label)
    {
        this.label = label;
    }

    public abstract int getSizeInBytes();

    public int getSourceLineNumber()
    {
        return source_line_number;
    }

    public void setSourceLineNumber(int source_line_number)
    {
        this.source_line_number = source_line_number;
    }

    public int getPC()
    {
        return pc;
    }

    public void setPC(int pc)
    {
        this.pc = pc;
    }
}
