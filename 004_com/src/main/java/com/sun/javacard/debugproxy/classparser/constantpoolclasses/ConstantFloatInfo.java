/*
 * Reads a float constant-pool entry as its raw 32-bit pattern and decodes the IEEE 754 bits by
 * hand when printed.
 */
package com.sun.javacard.debugproxy.classparser.constantpoolclasses;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantFloatInfo extends ConstantPoolInfo{
    
    private int bytes;
    
    public ConstantFloatInfo(DataInputStream reader) throws IOException
    {
        super.tag = 4;
        bytes = reader.readInt();
    }
    
    public String toString(){
        if(bytes==0x7f800000)
            return "CONSTANT_Float="+"\tPositive Infinity";
        if(bytes==0xff800000)
            return "CONSTANT_Float="+"\tNegative Infinity";
        if((bytes>=0x7f800001 && bytes <= 0x7fffffff) || (bytes>=0xff800001 && bytes <= 0xffffffff))
            return "CONSTANT_Float="+"\tNaN";
        int sign = bytes>>31 == 0 ? 1 : -1;
        int e = (bytes>>23) & 0xFF;
        // A stored exponent of 0 marks a subnormal, whose fraction is doubled; otherwise the
        // implicit leading 1 bit is added.
        int mantissa = e == 0 ? (bytes & 0x07FFFFF)<<1 : bytes & 0x07FFFFF | 0x0800000;
        // 150 is the bias 127 plus 23 fraction bits; for 0x3f800000, e=127 and mantissa=0x800000,
        // so 2^23 * 2^-23 gives 1.0.
        float f = (float) (sign * mantissa * Math.pow(2, e - 150));
        return "CONSTANT_Float="+"\t"+f;
    }
}
