package com.sun.javacard.constpool;

/**
 * A constant pool entry that holds a string value
 */
public final class ClassRef extends PoolEntry {
    
    /**
     * Compared with equals in findUtf8, so equal strings share one pooled entry.
     */
    private String value;

    public ClassRef(String value) {
        this.value = value;
    }
    
    public final String getValue() {
        return value;
    }

}
