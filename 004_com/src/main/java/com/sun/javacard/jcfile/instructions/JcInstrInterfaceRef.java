/*
 * Class-reference instruction that adds an argument count and a method token; its size of 5 bytes
 * overrides the parent's 3.
 */
package com.sun.javacard.jcfile.instructions;

import com.sun.javacard.jcfile.constants.JcConstantClassRef;

public class JcInstrInterfaceRef extends JcInstrClassRef
{

    private int nargs;
    private int method_token;

    public JcInstrInterfaceRef(int opcode, int nargs, JcConstantClassRef class_ref, int method_token)
    {
        super(opcode, class_ref);

        this.nargs = nargs;
        this.method_token = method_token;
    }

    public int getNargs()
    {
        return nargs;
    }

    public int getMethodToken()
    {
        return method_token;
    }

    public int getSizeInBytes()
    {
        return 5;
    }
}
