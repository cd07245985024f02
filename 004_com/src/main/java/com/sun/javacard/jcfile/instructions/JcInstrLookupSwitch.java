/*
 * Switch instruction that pairs match values with target labels in two arrays of the same index,
 * plus a default label. Its size is 5 + pairs × 6 when the opcode is 118 and 5 + pairs × 4
 * otherwise; for example, 3 pairs give 23 or 17 bytes.
 */
package com.sun.javacard.jcfile.instructions;

public class JcInstrLookupSwitch extends JcInstruction
{

    private int default_label;
    private int match_values[];
    private int match_labels[];
    private int instr_type;

    /**
     * This constructor leaves both arrays null, and no setter fills them, so getNumMatchPairs and
     * getSizeInBytes throw NullPointerException on such an instance.
     */
    public JcInstrLookupSwitch(int opcode)
    {
        super(opcode);
    }

    public JcInstrLookupSwitch(int opcode, int default_label, int match_values[], int match_labels[])
    {
        super(opcode);

        this.default_label = default_label;

        if (match_values.length != match_labels.length)
        {
        }

        // The arrays are stored as given and the getters return those same arrays, so changes made
        // by a caller show up here, including in the size.
        this.match_values = match_values;
        this.match_labels = match_labels;
    }

    public int getDefaultLabel()
    {
        return default_label;
    }

    public int getNumMatchPairs()
    {
        return match_values.length;
    }

    public int[] getMatchValues()
    {
        return match_values;
    }

    public int[] getMatchLabels()
    {
        return match_labels;
    }

    public int getSizeInBytes()
    {
        if (opcode == 118)
        {
            return 5 + match_values.length * 6;
        } else
        {
            return 5 + match_values.length * 4;
        }
    }
}
