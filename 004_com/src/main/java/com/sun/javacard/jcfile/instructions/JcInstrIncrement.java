/*
 * Instruction with an index operand and a constant operand; it takes 3 bytes, or 4 once the wide
 * flag is set.
 */
package com.sun.javacard.jcfile.instructions;

public class JcInstrIncrement extends JcInstruction
{

    private int index;
    private int constant;
    /**
     * Set through isWideInstr and setWideInstr like the wide flags of the other instructions; it
     * defaults to false, so the 3-byte size applies.
     */
    private boolean wide;

    public JcInstrIncrement(int opcode, int index, int constant)
    {
        super(opcode);

        this.index = index;
        this.constant = constant;
    }

    public int getSizeInBytes()
    {
        if (wide)
        {
            return 4;
        } else
        {
            return 3;
        }
    }

    public int getIndex()
    {
        return index;
    }

    public int getConstant()
    {
        return constant;
    }

    public boolean isWideInstr()
    {
        return wide;
    }

    public void setWideInstr(boolean wide)
    {
        this.wide = wide;
    }
}
