package com.sun.javacard.constpool;

/**
 * A field or method reference: the base of FieldRef and MethodRef, which findMemberRef matches
 * by owner, name and descriptor.
 */
public abstract class MemberRef extends PoolEntry {

    private String owner;
    private String name;
    private String descriptor;

    /**
     * The values are kept as given, null included; the getters are final, so subclasses cannot
     * change what a match compares.
     */
    public MemberRef(String owner, String name, String descriptor) {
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
