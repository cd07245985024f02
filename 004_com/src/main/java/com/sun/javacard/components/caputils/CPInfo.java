package com.sun.javacard.components.caputils;

import java.io.ByteArrayOutputStream;

/**
 * One entry of a class file constant pool, as ClassConstantPool collects and ClassFile writes them.
 * Subclasses define equals, so that an equal entry is stored once.
 */
public abstract class CPInfo {

    /** Writes the entry, its tag first, in class file layout. */
    abstract void write(ByteArrayOutputStream out);

    /** Prints the entry for a dump of the class file. */
    abstract void print();
}
