/*
 * Keeps an ordered pool of method type descriptors with no duplicates, laid out one after another.
 * An entry's offset is the total data length of the entries before it. relocate sets the base
 * address that getAddressForOffset adds to such offsets, and getSize gives the total length.
 * methodSignaturePool is not created here and must be assigned before any method is called.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.jcasm.cap.TypeDescriptorEntry;

import java.util.Vector;

public class SignaturePool {
    public Vector<TypeDescriptorEntry> methodSignaturePool;
    public int relocAddress;

    /**
     * Add a new Method into Signature Pool. If it already exists then, just the address will be returned, other wise returns the new 
     * address of this method
     */
    public short addMethodToSignaturePool(String methodNameDescr, JCClass parentClass) {
        TypeDescriptorEntry desc;
        int index;                

        desc = new TypeDescriptorEntry(methodNameDescr, parentClass);
        
        // indexOf compares by equals, so an equal descriptor that is already pooled is reused and
        // its existing offset is returned.
        index = methodSignaturePool.indexOf(desc);
        if(index == -1)
            methodSignaturePool.addElement(desc);
        return getMethodSignatureOffset(desc);
    }

    public short getMethodSignatureOffset(TypeDescriptorEntry desc){
        TypeDescriptorEntry tempDesc;
        short addressOffset=0;
        int index;
        index = methodSignaturePool.indexOf(desc);
        // Example: pooled entries of lengths 3 and 5 get offsets 0 and 3. A descriptor not in the
        // pool makes index -1, skips the loop and yields 0.
        for(int i=0; i < index;i++){
            tempDesc = methodSignaturePool.elementAt(i);
            addressOffset += tempDesc.getData().length;
        }
        return addressOffset;
    }

    public short getMethodSignatureOffset(JCMethod m){
        if(m == null) throw new NullPointerException();
        TypeDescriptorEntry desc;
        // An entry is found only if the descriptor built from the method equals one that was
        // already added.
        desc = new TypeDescriptorEntry(m, 0);
        return getMethodSignatureOffset(desc);
    }

    
    public void relocate(int address){
        this.relocAddress = address;
    }

    public int getAddressForOffset(int offset){
        return this.relocAddress+offset;
    }

    public int getSize(){
        int size = 0;
        TypeDescriptorEntry desc;
        byte[] data = null;
        for(int i=0; i < methodSignaturePool.size(); i++){
            desc = methodSignaturePool.elementAt(i);
            data = desc.getData();
            size += data.length;
        }
        return size;
    }
}
