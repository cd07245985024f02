/*
 * Recognises a RuntimeVisibleAnnotations attribute without decoding it. parse records the body
 * length and skips that many bytes, leaving the stream at the next attribute.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JRuntimeVisibleAnnotationsAttribute extends JAttribute {
    private int attribNameIndex;
    private int length;
    
    JRuntimeVisibleAnnotationsAttribute(JConstantPool constant_pool, int attribNameIndex) {
        super(constant_pool);
        this.attribNameIndex = attribNameIndex;
    }

    public void parse(DataInputStream dis)throws IOException{
        // Only the name index and this length are kept. The annotation contents are not
        // interpreted.
        length = dis.readInt(); // read len
        int len = length;
        dis.skipBytes(len);     // skip the attribute body
    }
}
