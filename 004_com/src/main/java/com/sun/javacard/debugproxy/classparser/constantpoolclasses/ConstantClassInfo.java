/*
 * Parses a class entry of a class-file constant pool from a stream whose tag byte has already been
 * consumed, and prints it.
 */
package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantClassInfo extends ConstantPoolInfo{
    
    private int nameIndex;
    
    public ConstantClassInfo(DataInputStream reader) throws IOException
    {
        super.tag = 7;
        // Big-endian two-byte index into the same pool, 0 to 65535.
        nameIndex = reader.readUnsignedShort();
    }
    
    
    public int getNameIndex() {
        return nameIndex;
    }
    
    public String toString(){
        return "CONSTANT_Class\t\tnameIndex="+nameIndex;
    }
}
