/*
 * Instruction that carries an immediate value and always takes 3 bytes, the opcode plus two; the
 * value is kept as an int without a range check.
 */
package com.sun.javacard.jcfile.instructions;

public class JcInstrShortValue extends JcInstruction
{

    private int short_value;

    public JcInstrShortValue(int opcode, int short_value)
    {
        super(opcode);

        this.short_value = short_value;
    }

    public int getValue()
    {
        return short_value;
    }

    public int getSizeInBytes()
    {
        return 3;
    }
}
