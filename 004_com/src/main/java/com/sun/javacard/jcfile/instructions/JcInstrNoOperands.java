/*
 * Instruction made of its opcode alone, so its size is always 1 byte.
 */
package com.sun.javacard.jcfile.instructions;

public class JcInstrNoOperands extends JcInstruction
{

    public JcInstrNoOperands(int opcode)
    {
        super(opcode);
    }

    public int getSizeInBytes()
    {
        return 1;
    }
}
