/*
 * Reads a field descriptor record through Safeptr accessors: a token byte, a flags byte,
 * overlapping views of the reference bytes at offsets 2 to 4, and a two-byte type at offset 5.
 */
package com.sun.javacard.offcardverifier;

public class FieldDescriptor
    extends Safeptr {
    
    FieldDescriptor(Safeptr s) {
        super(s);
    }
    
    public int token() {
        return u1(0);
    }
    public int flags() {
        return u1(1);
    }
    public int staticRef() {
        return u2(3);
    }
    public int classRefVirtualRef() {
        return u2(2);
    }
    public int tokenVirtualRef() {
        return u1(4);
    }
    public int packageTokenRef() {
        return u1(2);
    }
    public int type() {
        return u2(5);
    }
    public int getDescOffset() {
		return ofs;
	}
	
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
}
