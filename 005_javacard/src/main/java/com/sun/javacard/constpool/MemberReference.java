package com.sun.javacard.constpool;

/**
 * An interface method, method handle or invoke dynamic reference: the base of InterfaceMethodRef,
 * MethodHandleRef and FieldReference, which ConstantPool matches by owner, name and descriptor.
 */
public abstract class MemberReference extends PoolEntry {

    private String owner;
    private String name;
    private String descriptor;

    /**
     * The values are kept as given, null included; the final getters keep subclasses from changing
     * what ConstantPool compares.
     */
    public MemberReference(String owner, String name, String descriptor) {
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
    }

    public final String getOwner() {
        return owner;
    }

    public final String getName() {
        return name;
    }

    public final String getDescriptor() {
        return descriptor;
    }
}
