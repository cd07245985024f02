/*
 * Base pool entry whose index stays 0 until sortAndAssignIndices sets it to its position.
 */
package com.sun.javacard.constpool;

/**
 * Entry in a Constant pool
 */
public abstract class PoolEntry {

    private int index;
    
    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }
    
}
