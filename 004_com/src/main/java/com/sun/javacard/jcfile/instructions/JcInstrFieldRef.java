/*
 * Instruction that refers to a field constant. Opcodes 123 to 130 always take 3 bytes; any other
 * opcode takes 2, or 3 when the wide flag is set.
 */
package com.sun.javacard.jcfile.instructions;

import com.sun.javacard.jcfile.constants.JcConstantFieldRef;

public class JcInstrFieldRef extends JcInstruction
{

    private JcConstantFieldRef field_ref;
    /**
     * Defaults to false, so the short 2-byte form applies until setWideInstr(true) is called.
     */
    private boolean wide_instr;

    public JcInstrFieldRef(int opcode, JcConstantFieldRef field_ref)
    {
        super(opcode);

        this.field_ref = field_ref;
    }

    public int getSizeInBytes()
    {
        // these opcodes always take three bytes, regardless of the wide flag
        switch (opcode)
        {
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
                return 3;
        }

        // Reached only by opcodes outside 123 to 130, where the flag alone decides between 2 and
        // 3.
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

    public JcConstantFieldRef getFieldRef()
    {
        return field_ref;
    }
}
