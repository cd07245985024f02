/*
 * Reads the fields of one four-byte constant pool entry: the tag is byte 0, and the other
 * accessors interpret bytes 1-3 according to that tag. Several accessors read the same bytes, so
 * classRef, classRefVirtualRef and classStaticRef all return bytes 1-2.
 */
package com.sun.javacard.offcardverifier;

public class ConstantPoolEntry extends Safeptr {

    ConstantPoolEntry(Safeptr safeptr) {
        super(safeptr);
    }

    public int tag() {
	return u1(0);
    }
    
    public int classRef() {
	return u2(1);
    }
    
    int classPadding() {
	return u1(3);
    }
    
    public int classRefVirtualRef() {
	return u2(1);
    }
    
    public int tokenVirtualRef() {
	return u1(3);
    }
    
    /**
     * This is the top bit of the two-byte class reference at bytes 1-2, the same bit
     * Classref.isExternal tests with 0x8000.
     */
    public boolean isExternalStaticRef() {
	return (u1(1) & 0x80) != 0;
    }
    
    public int externalStaticRefPackageToken() {
	return u1(1) & 0x7F;
    }
    
    public int externalStaticRefClassToken() {
	return u1(2);
    }
    
    public int internalStaticRef() {
	return u2(2);
    }
    
    int internalStaticPadding() {
	return u1(1);
    }
    
    public int classStaticRef() {
	return u2(1);
    }
    
    public int tokenStaticRef() {
	return u1(3);
    }
}
