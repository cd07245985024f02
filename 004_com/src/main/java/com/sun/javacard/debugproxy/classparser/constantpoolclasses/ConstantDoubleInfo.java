package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Double constant kept as two 32-bit halves, the high half first, as in the stream.
 */
public class ConstantDoubleInfo extends ConstantPoolInfo{
    
    private int highBytes;
    private int lowBytes;
    
    public ConstantDoubleInfo(DataInputStream reader) throws IOException
    {
        // 6 is the class file tag of CONSTANT_Double.
        super.tag = 6;
        highBytes = reader.readInt();
        lowBytes = reader.readInt();
    }
    
    public String toString(){
        // lowBytes is masked so its sign does not spread into the high half. Unmasked, lowBytes =
        // -1 would add -1 and lower the high half by one.
        long bits = ((long) highBytes<<32) + (lowBytes & 0xFFFFFFFFL);
        return "CONSTANT_Double="+"\t"+Double.longBitsToDouble(bits);
    }
}
