/*
 * Pairs an owner ClassName with an integer index and gives the pair value semantics: equal owners
 * and equal indexes make equal identifiers with equal hash codes.
 */
package com.sun.javacard.jcasm;

/** 
 * Identifies a class by its owner and index.
 */
public final class ClassIdentifier {

    private ClassName owner;

    private int index;

    public ClassIdentifier(ClassName owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public final ClassName getOwner() {
        return this.owner;
    }

    public final int getIndex() {
        return this.index;
    }

    public final boolean equals(Object o) {

        if ( ! (o instanceof ClassIdentifier )) {
            return false;
        }

        ClassIdentifier thatInfo = (ClassIdentifier) o;

        return (owner.equals(thatInfo.owner) && thatInfo.index == index);
    }

    public final int hashCode() {
        // Adding the index keeps hashCode consistent with equals; for one owner, indexes 3 and 4
        // get hash codes one apart.
        return owner.hashCode() + index;
    }

    public final String toString() {
        return owner + " " + index;
    }
}
