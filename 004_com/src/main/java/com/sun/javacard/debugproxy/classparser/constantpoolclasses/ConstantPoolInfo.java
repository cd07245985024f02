package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.Serializable;

/**
 * An entry of a class-file constant pool; the subclass sets the tag.
 */
public abstract class ConstantPoolInfo implements Serializable {

    /**
     * Set by each subclass constructor, e.g. 6 for a double; it is 0 until then.
     */
    protected int tag;

    public int getTag() {
        return tag;
    }
}
