/*
 * Identifies a method's type entry by class identifier, index and exported flag, with value
 * equality on all three.
 */
package com.sun.javacard.jcasm;

public final class TypeRef {
    private ClassIdentifier aid;
    private int index; 
    private boolean exported;
    public TypeRef(ClassIdentifier aid, int index, boolean exported) {
        this.aid = aid;
        this.index = index;
        this.exported = exported;
    }

    public final int getIndex() {
        return this.index;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof TypeRef)) {
            return false;
        }

        final TypeRef typeRef2 = (TypeRef) o;

        if (this.aid.equals(typeRef2.aid) && (typeRef2.index == this.index) &&
            (typeRef2.exported == exported)) {
            return true;
        }

        return false;
    }

    /**
     * Equal refs share aid and index, so this sum stays consistent with equals; aid must not be
     * null.
     */
    public final int hashCode() {
        return this.aid.hashCode() + index;
    }

    public final String toString() {
        return this.aid + " " + this.index;
    }

}
