package com.sun.javacard.debugproxy.classparser.attributes;

import java.io.Serializable;

/**
 * One row pairing the bytecode offset startPC with a lineNumber.
 */
public class LineNumberTable implements Serializable {
    public int startPC;
    /* points to line number */
    public int lineNumber;
    
} // LineNumberTable Class
