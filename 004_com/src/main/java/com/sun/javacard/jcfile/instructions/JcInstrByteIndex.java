/*
 * Instruction with one index operand, which always takes 2 bytes, opcode plus one byte, whatever
 * the index value.
 */
package com.sun.javacard.jcfile.instructions;

public class JcInstrByteIndex extends JcInstruction
{

    public static final byte T_BOOLEAN = (byte) 10;
    public static final byte T_BYTE = (byte) 11;
    public static final byte T_SHORT = (byte) 12;
    public static final byte T_INT = (byte) 13;
    private int index;

    /**
     * The index is kept as an int and is not checked against a one-byte range.
     */
    public JcInstrByteIndex(int opcode, int index)
    {
        super(opcode);
        this.index = index;
    }

    public int getSizeInBytes()
    {
        return 2;
    }

    public int getIndex()
    {
        return index;
    }
}
