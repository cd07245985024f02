/*
 * Reads one implemented-interface entry: a two-byte interface reference, a count byte, then that
 * many one-byte method indexes, so an entry spans 3 + count bytes and next steps over it.
 */
package com.sun.javacard.offcardverifier;

public class ImplementedInterface
    extends Safeptr {
    
    ImplementedInterface(Safeptr s) {
        super(s);
    }
    
    public  int interfaceImpl() {
        return u2(0);    
    }
    
    public  int count() {
        return u1(2);        
    }
    
    public  int indexMethod(int i) {
        return u1(3 + i);     
    }
    
    public int length() {
        return 3 + count();
    }
     
    public void next() {
       advance(length());
    }
 
}
