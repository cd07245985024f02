/*
 * MemberRef subtype that ConstantPool.findFieldRef reuses and moveFieldRefsFirst moves ahead.
 */
package com.sun.javacard.constpool;

/**
 * A field reference
 */
public final class FieldRef extends MemberRef {

    public FieldRef(String owner, String name, String descriptor) {
        super(owner, name, descriptor);
    }

}
