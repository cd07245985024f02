/*
 * Reads a long constant-pool entry as two four-byte words, high word first, and joins them into
 * one value when printed.
 */
package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantLongInfo extends ConstantPoolInfo{
    
    private int highBytes;
    private int lowBytes;
    
    public ConstantLongInfo(DataInputStream reader) throws IOException
    {
        super.tag = 5;
        highBytes = reader.readInt();
        lowBytes = reader.readInt();
    }
    
    public String toString(){
        // The mask treats the low word as unsigned: high 0 and low -1 give 4294967295, not -1.
        long l = ((long) highBytes<<32) + (lowBytes & 0xFFFFFFFFL);
        return "CONSTANT_Long="+"\t"+l;
    }
}
