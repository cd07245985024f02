/*
 * Handles any attribute name that JAttribute.create does not match. parse reads the 4-byte length
 * and skips the body so the next attribute can be read.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JUnknownAttribute extends JAttribute{
    private int attribNameIndex;
    private int length;

    JUnknownAttribute(JConstantPool constant_pool, int attribNameIndex) {
        super(constant_pool);
        this.attribNameIndex = attribNameIndex;
    }

    /**
     * Keeps only the name index and the length. resolve stays the inherited method that does
     * nothing.
     */
    @Override
    public void parse(DataInputStream dis)throws IOException{
        length = dis.readInt(); // read len
        int len = length;
        dis.skipBytes(len);     // skip the attribute body
    }
}
