/*
 * MemberRef subtype that ConstantPool.findMethodRef reuses or appends to the pool.
 */
package com.sun.javacard.constpool;

public final class MethodRef extends MemberRef {

    public MethodRef(String owner, String name, String descriptor) {
        super(owner, name, descriptor);
    }
}
