package com.sun.javacard.classfile.constants;

/**
 * Pool entry for a class method: a member reference whose member is a method.
 */
public class JConstantMethodRef extends JConstantMemberRef {
    public JConstantMethodRef(JConstantPool cp) {
        super(cp);
    }

    /**
     * Same value as getMemberName; only the name says it is a method.
     */
    public String getMethodName() {
        return getMemberName();
    }
}
