/*
 * Parses a name-and-type constant-pool entry: a two-byte index to the member name, then one to its
 * descriptor, both kept for the tab-separated printout.
 */
package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantNameAndTypeInfo extends ConstantPoolInfo{
    
    private int nameIndex;
    private int descriptorIndex;
    
    public ConstantNameAndTypeInfo(DataInputStream reader) throws IOException
    {
        super.tag = 12;
        nameIndex = reader.readUnsignedShort();
        descriptorIndex = reader.readUnsignedShort();
    }
    
    public String toString(){
        return "CONSTANT_NameAndType\t"+"nameIndex="+nameIndex+"\tdescriptorIndex="+descriptorIndex;
    }
}
