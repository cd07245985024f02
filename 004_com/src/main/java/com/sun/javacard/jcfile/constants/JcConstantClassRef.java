/*
 * Represents a class-reference constant pool entry by its class name, plus the pool index kept in
 * JcConstant; it can be built from a name or copied from another entry.
 */
package com.sun.javacard.jcfile.constants;

/**
 * Internal representation of a Java Card class reference.
 *
 */
@SuppressWarnings("serial")
public class JcConstantClassRef extends JcConstant {

    private String class_name;

    /**
     * Copies both the name and the pool index, so the copy refers to the same pool slot.
     */
    public JcConstantClassRef(JcConstantClassRef cls) {
        class_name = cls.getClassName();
        setIndex(cls.getIndex());
    }

    /**
     * The index stays at its default of zero until setIndex is called.
     */
    public JcConstantClassRef(String class_name) {
        super();
        this.class_name = class_name;
    }

    public String getClassName() {
        return class_name;
    }
}
