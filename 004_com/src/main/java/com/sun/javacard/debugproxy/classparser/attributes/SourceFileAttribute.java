/*
 * Reads a two-byte constant pool index naming a source file and keeps the pool it was given, so
 * the name can be looked up later without passing the pool again. toString prints the attribute
 * name, an equals sign and a tab, then the file name.
 */
package com.sun.javacard.debugproxy.classparser.attributes;

import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantPoolInfo;
import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantUtf8Info;

import java.io.DataInputStream;
import java.io.IOException;

public class SourceFileAttribute extends Attribute {
    private int attributeNameIndex;
    private int attributeLength;
    /* ... source file constant pool's item */
    private int sourceFileIndex;

    private ConstantPoolInfo[] constantPool;

    public SourceFileAttribute(DataInputStream in, ConstantPoolInfo[] cp,
	  int attributeNameIndex, int attributeLength) throws IOException {
	this.attributeNameIndex = attributeNameIndex;
	this.attributeLength = attributeLength;
	// getSourceFileName resolves through this stored pool, not through the one passed to toString.
	this.constantPool = cp;
	sourceFileIndex = in.readUnsignedShort();
    }

    public String toString(ConstantPoolInfo[] cp)  {
	String str = new String("");
	ConstantUtf8Info attributeName = (ConstantUtf8Info) cp[attributeNameIndex];
	str += attributeName.toString() + "=\t";
	ConstantUtf8Info value = (ConstantUtf8Info) cp[sourceFileIndex];
	str += value.toString();
	return str;
    }
    
    public String getSourceFileName() {
      ConstantUtf8Info sourceFileNameLookup = 
	(ConstantUtf8Info)constantPool[sourceFileIndex];
      return sourceFileNameLookup.toString();
    }
} // SourceFileAttribute Class
