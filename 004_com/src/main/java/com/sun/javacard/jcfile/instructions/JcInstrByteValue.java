/*
 * Instruction that carries one immediate value and always takes 2 bytes; the value is kept as an
 * int without a range check.
 */
package com.sun.javacard.jcfile.instructions;

public class JcInstrByteValue extends JcInstruction
{

    private int byte_value;

    public JcInstrByteValue(int opcode, int byte_value)
    {
        super(opcode);

        this.byte_value = byte_value;
    }

    public int getSizeInBytes()
    {
        return 2;
    }

    public int getValue()
    {
        return byte_value;
    }
}
