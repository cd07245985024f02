/*
 * Identifies a return-address type by its value alone: equality and subtyping both reduce to
 * comparing retaddr.
 */
package com.sun.javacard.offcardverifier;

/**
 * Type of return addresses, pushed by jsr and used by ret.
 */
public class TypeRetaddr extends Type {

    public int retaddr;

    public TypeRetaddr(int retaddr) {
        this.retaddr = retaddr;
    }

    public boolean equals(Object ty) {
        return
            ty != null &&
            ty instanceof TypeRetaddr &&
            retaddr == ((TypeRetaddr) ty).retaddr;
    }

    public boolean isSubtype(Type ty) {
        return equals(ty);
    }

    public Type lub(Type ty) {
        // Different return addresses have no least upper bound, so lub yields null rather than a
        // common supertype.
        return equals(ty) ? this : null;
    }

    public int hashCode() {
        return 0x80000 | retaddr;
    }

    String toStringAux() {
        return "<retaddr " + retaddr + ">";
    }
}
