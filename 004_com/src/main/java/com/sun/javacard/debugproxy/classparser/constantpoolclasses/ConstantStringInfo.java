/*
 * Reads a string constant-pool entry, which holds only the index of the entry carrying its text;
 * one print form shows that index, the other looks the text up.
 */
package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantStringInfo extends ConstantPoolInfo{
    
    private int stringIndex;
    
    public ConstantStringInfo(DataInputStream reader) throws IOException
    {
        super.tag = 8;
        stringIndex = reader.readUnsignedShort();
    }
    
    public String toString(){
        return "CONSTANT_String\t"+"stringIndex=\t"+stringIndex;
    }
    
    /**
     * constantPool must be laid out by pool index, and that slot must hold a ConstantUtf8Info, or
     * the cast throws ClassCastException.
     */
    public String toString(ConstantPoolInfo[] constantPool){
        ConstantUtf8Info stringInfo = (ConstantUtf8Info)constantPool[stringIndex];
        return "CONSTANT_String="+"\t"+stringInfo.toString();
    }
}
