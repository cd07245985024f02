/*
 * Parses a method-reference constant-pool entry into its class index and name-and-type index, read
 * in that order as unsigned two-byte values, for printing.
 */
package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantMethodrefInfo extends ConstantPoolInfo{
    
    private int classIndex;
    private int nameAndTypeIndex;
    
    public ConstantMethodrefInfo(DataInputStream reader) throws IOException
    {
        super.tag = 10;
        classIndex = reader.readUnsignedShort();
        nameAndTypeIndex = reader.readUnsignedShort();
    }
    
    public String toString(){
        return "CONSTANT_Methodref\t"+"classIndex="+classIndex+"\tnameAndTypeIndex="+nameAndTypeIndex;
    }
}
