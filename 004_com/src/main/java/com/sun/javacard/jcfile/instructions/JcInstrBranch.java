/*
 * Branch instruction that holds a target label; it takes 2 bytes, or 3 once the wide flag is set,
 * so the flag must be final before sizes are read for layout.
 */
package com.sun.javacard.jcfile.instructions;

public class JcInstrBranch extends JcInstruction
{

    private int branch_label;
    private boolean wide_instr = false;

    /**
     * With this constructor the label stays 0 until setBranchLabel is called.
     */
    public JcInstrBranch(int opcode)
    {
        super(opcode);
    }

    public JcInstrBranch(int opcode, int branch_label)
    {
        super(opcode);

        this.branch_label = branch_label;
    }

    public int getSizeInBytes()
    {
        if (wide_instr)
        {
            return 3;
        } else
        {
            return 2;
        }
    }

    public boolean isWideInstr()
    {
        return wide_instr;
    }

    public void setWideInstr(boolean wide_instr)
    {
        this.wide_instr = wide_instr;
    }

    public int getBranchLabel()
    {
        return branch_label;
    }

    public void setBranchLabel(int branch_label)
    {
        this.branch_label = branch_label;
    }
}
