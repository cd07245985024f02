/*
 * Reads an integer constant-pool entry as a signed four-byte big-endian value and prints it in
 * decimal.
 */
package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantIntegerInfo extends ConstantPoolInfo{
    
    private int bytes;
    
    public ConstantIntegerInfo(DataInputStream reader) throws IOException
    {
        super.tag = 3;
        bytes = reader.readInt();
    }
    
    public String toString(){
        return "CONSTANT_Integer\tValue="+bytes;
    }
}
