/*
 * Records an attribute with no body: the constructor reads nothing from the stream, and toString
 * prints the name resolved from the constant pool, followed by a newline.
 */
package com.sun.javacard.debugproxy.classparser.attributes;

import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantPoolInfo;
import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantUtf8Info;

import java.io.DataInputStream;
import java.io.IOException;

public class SyntheticAttribute extends Attribute {
    private int attributeNameIndex;
    private int attributeLength;

    public SyntheticAttribute(DataInputStream in, int attributeNameIndex, int attributeLength) throws IOException {
	this.attributeNameIndex = attributeNameIndex;
	this.attributeLength = attributeLength;
    }

    public String toString(ConstantPoolInfo[] cp)  {
	String str = new String("");
	// A non-Utf8 entry at the name index makes this cast throw ClassCastException.
	ConstantUtf8Info attributeName = (ConstantUtf8Info) cp[attributeNameIndex];
	str += attributeName.toString() + "\n";
	return str;
    }
} // SyntheticAttribute Class
