package com.sun.javacard.components.caputils;

import java.io.ByteArrayOutputStream;

/**
 * One attribute of a class file member: its name index and the length of what follows its 6-byte
 * header. Subclasses compute length and write the whole attribute.
 */
public abstract class AttributeInfo {

    /**
     * Counts only the body, without the 2-byte name index and the 4-byte length field. Subclasses
     * set it before write.
     */
    protected short nameIndex;
    protected int length;

    public void setNameIndex(short nameIndex) {
        this.nameIndex = nameIndex;
    }

    /** Writes the attribute: name index, length, then its body. */
    abstract void write(ByteArrayOutputStream dataStream);

    /** Prints the attribute for a dump of the class file, each line led by tag. */
    public abstract void print(String tag);
}
