package com.sun.javacard.jcfile.constants;

/**
 * Base class for all classes that represent constant pool entries.
 *
 */

public abstract class JcConstant {

    /**
     * Tag values 0 to 6 identify the kind of constant pool entry; each subclass is expected to use
     * one of them.
     */
    public static final byte CONSTANT_CLASSREF = 0;

    /* Field Ref */
    public static final byte CONSTANT_INSTANCEFIELDREF = 1;

    /* Method Ref */
    public static final byte CONSTANT_VIRTUALMETHODREF = 2;

    /* Method Ref */
    public static final byte CONSTANT_SUPERMETHODREF = 3;

    /* Method Ref */
    public static final byte CONSTANT_INTERFACEMETHODREF = 4;

    /* Field Ref */
    public static final byte CONSTANT_STATICFIELDREF = 5;

    /* Method Ref */
    public static final byte CONSTANT_STATICMETHODREF = 6;

    private int index;


    public JcConstant() {
    }

    public int getIndex() {
        return index;
    }

    /**
     * Index of this entry within the constant pool; it is 0 until set.
     */
    public void setIndex(int index) {
        this.index = index;
    }
}
