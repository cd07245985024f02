/*
 * MemberReference subtype that ConstantPool.findInvokeDynamicRef looks up or creates.
 */
package com.sun.javacard.constpool;

public final class FieldReference extends MemberReference {

    public FieldReference(String owner, String name, String descriptor) {
        super(owner, name, descriptor);
    }

}
