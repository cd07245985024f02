/*
 * Instruction that carries a full int immediate; it always takes 5 bytes, the opcode plus four.
 */
package com.sun.javacard.jcfile.instructions;

public class JcInstrIntValue extends JcInstruction
{

    private int value;

    public JcInstrIntValue(int opcode, int value)
    {
        super(opcode);

        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public int getSizeInBytes()
    {
        return 5;
    }
}
