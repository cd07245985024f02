/*
 * MemberReference subtype that ConstantPool.findMethodHandleRef reuses only when it is the first
 * match.
 */
package com.sun.javacard.constpool;

public final class MethodHandleRef extends MemberReference {

    public MethodHandleRef(String owner, String name, String descriptor) {
        super(owner, name, descriptor);
    }

}
