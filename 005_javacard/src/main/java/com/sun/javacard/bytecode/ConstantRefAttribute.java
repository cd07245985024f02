package com.sun.javacard.bytecode;

import com.sun.javacard.constpool.ClassRef;

/**
 * An instruction that has a reference to a ClassRef entry in the
 * constant pool
 */
public class ConstantRefAttribute extends Attribute {

    private ClassRef constant;

    public ConstantRefAttribute(int opcode, ClassRef con) {
        super(opcode);
        constant = con;
    }

    @Override
    public int getSize() {
        // One opcode byte plus two operand bytes. Subclasses override this with their own fixed
        // sizes.
        return 3;
    }

    public final ClassRef getConstant() {
        return constant;
    }

}
