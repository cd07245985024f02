/*
 * Reads the body of a constant-value attribute by taking one two-byte constant pool index. The
 * stream must already be positioned just past the name index and length. toString later resolves
 * both the name index and this value index against the pool it is passed, so that must be the same
 * pool the indexes came from.
 */
package com.sun.javacard.debugproxy.classparser.attributes;

import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantDoubleInfo;
import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantFloatInfo;
import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantIntegerInfo;
import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantLongInfo;
import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantPoolInfo;
import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantStringInfo;
import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantUtf8Info;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantValueAttribute extends Attribute {
    private int attributeNameIndex;
    private int attributeLength;
    /* ... value constant pool's item */
    private int constantValueIndex;

    public ConstantValueAttribute(DataInputStream in, int attributeNameIndex, int attributeLength) throws IOException {
        this.attributeNameIndex = attributeNameIndex;
        this.attributeLength = attributeLength;
        // Consumes exactly two bytes, read as unsigned so that indexes above 32767 stay positive;
        // for example, bytes 0x80 0x01 give 32769.
        constantValueIndex = in.readUnsignedShort();
    }

    public String toString(ConstantPoolInfo[] cp) {
        String str = new String("");
        // The cast throws ClassCastException if the entry at the name index is not a Utf8 entry.
        ConstantUtf8Info attributeName = (ConstantUtf8Info) cp[attributeNameIndex];
        str += attributeName.toString() + "\n\t\t\t";

        ConstantPoolInfo valueCPInfo = cp[constantValueIndex];
        // constant pool tags: 3 Integer, 4 Float, 5 Long, 6 Double, 8 String
        switch (valueCPInfo.getTag()) {
        case 3: {
            ConstantIntegerInfo value = (ConstantIntegerInfo) valueCPInfo;
            str += value.toString();
        } break;
        case 4: {
            ConstantFloatInfo value = (ConstantFloatInfo) valueCPInfo;
            str += value.toString();
        } break;
        case 5: {
            ConstantLongInfo value = (ConstantLongInfo) valueCPInfo;
            str += value.toString();
        } break;
        case 6: {
            ConstantDoubleInfo value = (ConstantDoubleInfo) valueCPInfo;
            str += value.toString();
        } break;
        case 8: {
            ConstantStringInfo value = (ConstantStringInfo) valueCPInfo;
            str += value.toString(cp);
        } break;
        }
        // A tag outside the five cases adds nothing, leaving only the name followed by a newline
        // and three tabs. Only the String case needs the pool to resolve its text.
        return str;
    }
} // ConstantValueAttribute Class
