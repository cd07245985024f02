/*
 * Instruction that refers to a class constant and takes 3 bytes; it holds the constant object
 * itself, so an index that JcConstantPool.setIndex assigns later is visible through it.
 */
package com.sun.javacard.jcfile.instructions;

import com.sun.javacard.jcfile.constants.JcConstantClassRef;

public class JcInstrClassRef extends JcInstruction
{

    private JcConstantClassRef class_ref;

    public JcInstrClassRef(int opcode, JcConstantClassRef class_ref)
    {
        super(opcode);

        this.class_ref = class_ref;
    }

    public int getSizeInBytes()
    {
        return 3;
    }

    public JcConstantClassRef getClassRef()
    {
        return class_ref;
    }
}
