/*
 * Parses a field-reference constant-pool entry into the index of its owning class and the index of
 * its name-and-type entry.
 */
package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantFieldrefInfo extends ConstantPoolInfo{
    
    private int classIndex;
    private int nameAndTypeIndex;
    
    public ConstantFieldrefInfo(DataInputStream reader) throws IOException
    {
        super.tag = 9;
        // The class index precedes the name-and-type index in the stream, so these reads must keep
        // this order.
        classIndex = reader.readUnsignedShort();
        nameAndTypeIndex = reader.readUnsignedShort();
    }
    
    public String toString(){
        return "CONSTANT_Fieldref\t\tclassIndex="+classIndex+"\tnameAndTypeIndex="+nameAndTypeIndex;
    }
}
