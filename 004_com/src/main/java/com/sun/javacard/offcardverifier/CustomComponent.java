/*
 * Reads a custom component header, giving its tag, size, AID length and the AID bytes from offset
 * 4. next() steps over the header, which is 4 bytes plus the AID length long.
 */
package com.sun.javacard.offcardverifier;

class CustomComponent extends 	Safeptr implements AIDintf {

    CustomComponent(Safeptr safeptr) {
	super(safeptr);
    }
    
    
    int  componentTag() {
	return u1(0);
    }   
    
    int  componentSize() {
	return u2(1);
    }   
    
    public int  AID_length() {
	return u1(3);
    }   
    
    public Safeptr  AID() {
	return offset(4);
    }   
    
    
    int length() {
	return 4 + AID_length();
    }
    
    void next() {
	advance( length() );
    }

}
