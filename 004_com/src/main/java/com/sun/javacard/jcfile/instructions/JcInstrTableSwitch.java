/*
 * Switch instruction over the range low_value to high_value, with one branch label for each value
 * plus a default label. With count = high - low + 1, its size is 11 + count × 2 when the opcode is
 * 116 and 7 + count × 2 otherwise; for low 1 and high 4 that gives 19 or 15 bytes.
 */
package com.sun.javacard.jcfile.instructions;

public class JcInstrTableSwitch extends JcInstruction
{

    private int default_label;
    private int low_value;
    private int high_value;
    private int branch_labels[];

    /**
     * Here low and high both stay 0, so the size is computed for one entry (13 or 9 bytes) while
     * the branch labels stay null.
     */
    public JcInstrTableSwitch(int opcode)
    {
        super(opcode);
    }

    public JcInstrTableSwitch(int opcode, int default_label, int low_value, int high_value, int branch_labels[])
    {
        super(opcode);

        this.default_label = default_label;

        if (branch_labels.length != high_value - low_value + 1)
        {
        }

        this.low_value = low_value;
        this.high_value = high_value;
        this.branch_labels = branch_labels;
    }

    public int getDefaultLabel()
    {
        return default_label;
    }

    public int getLowValue()
    {
        return low_value;
    }

    public int getHighValue()
    {
        return high_value;
    }

    public int[] getBranchLabels()
    {
        return branch_labels;
    }

    public int getSizeInBytes()
    {
        if (opcode == 116)
        {
            return 11 + (high_value - low_value + 1) * 2;
        } else
        {
            return 7 + (high_value - low_value + 1) * 2;
        }
    }
}
