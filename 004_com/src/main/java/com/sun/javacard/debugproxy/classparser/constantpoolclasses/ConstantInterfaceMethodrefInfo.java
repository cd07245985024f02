/*
 * Parses an interface-method-reference constant-pool entry, read after its tag, into a class index
 * and a name-and-type index, each an unsigned two-byte value, and prints both.
 */
package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantInterfaceMethodrefInfo extends ConstantPoolInfo{
    
    private int classIndex;
    private int nameAndTypeIndex;
    
    public ConstantInterfaceMethodrefInfo(DataInputStream reader) throws IOException
    {
        super.tag = 11;
        classIndex = reader.readUnsignedShort();
        nameAndTypeIndex = reader.readUnsignedShort();
    }
    
    public String toString(){
        return "CONSTANT_InterfaceMethodref\t"+"classIndex="+classIndex+"\tnameAndTypeIndex="+nameAndTypeIndex;
    }
}
