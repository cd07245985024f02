/*
 * Reads a text constant-pool entry through DataInputStream.readUTF, which takes a two-byte byte
 * count and then modified UTF-8, and prints the decoded string itself.
 */
package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantUtf8Info extends ConstantPoolInfo{
    
    private int length;
    private String bytes;
    
    public ConstantUtf8Info(DataInputStream reader) throws IOException
    {
        super.tag = 1;
        bytes = new String(reader.readUTF());
        // Holds the decoded char count, which can differ from the encoded byte count.
        length =bytes.length();
    }
    
    public String toString(){
        return this.bytes;
    }
}
