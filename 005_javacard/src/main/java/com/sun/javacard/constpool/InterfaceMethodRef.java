/*
 * MemberReference subtype that ConstantPool.findInterfaceMethodRef returns or creates.
 */
package com.sun.javacard.constpool;

public final class InterfaceMethodRef extends MemberReference {

    public InterfaceMethodRef(String owner, String name, String descriptor) {
        super(owner, name, descriptor);
    }

}
