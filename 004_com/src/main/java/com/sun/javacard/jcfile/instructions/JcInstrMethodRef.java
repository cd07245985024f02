/*
 * Instruction that refers to a method constant and always takes 3 bytes; the constant's index
 * comes from JcConstantPool.setIndex.
 */
package com.sun.javacard.jcfile.instructions;

import com.sun.javacard.jcfile.constants.JcConstantMethodRef;

public class JcInstrMethodRef extends JcInstruction
{

    private JcConstantMethodRef method_ref;

    public JcInstrMethodRef(int opcode, JcConstantMethodRef method_ref)
    {
        super(opcode);

        this.method_ref = method_ref;
    }

    public JcConstantMethodRef getMethodRef()
    {
        return method_ref;
    }

    public int getSizeInBytes()
    {
        return 3;
    }
}
