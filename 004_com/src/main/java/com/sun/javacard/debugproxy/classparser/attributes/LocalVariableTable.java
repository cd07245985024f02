package com.sun.javacard.debugproxy.classparser.attributes;

import java.io.Serializable;

/**
 * One row; startPC and length bound the bytecode range it covers.
 */
public class LocalVariableTable implements Serializable {
    public int startPC;
    public int length;
    /* points to constant pool (Utf8 string) */
    public int nameIndex;
    public int descriptorIndex;
    public int index;

} // LocalVariableTable Class
