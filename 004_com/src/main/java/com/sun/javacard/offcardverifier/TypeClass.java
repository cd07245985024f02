/*
 * Models class types by a class reference number and defers subtyping and class-to-class joins to
 * Classref. A class joined with an array yields Object, and a join with the null type keeps the
 * class.
 */
package com.sun.javacard.offcardverifier;

/**
 * Representation of class types.
 */

public class TypeClass extends Type {

    public int classref;

    public TypeClass(int cref) {
        classref = cref;
    }

    /**
     * Access flag 0x40 is tested as the interface bit. The replaced type is kept in
     * beforeNormalization, so messages still name the interface rather than Object.
     */
    public Type normalize() {
        // Interface types are normalized to Object
        if ((Classref.checkAndGetAccessFlags(classref) & 0x40) != 0) {
            Type ty = new TypeClass(Classref.object);
            ty.beforeNormalization = this;
            return ty;
        } else
            return this;
    }

    public boolean equals(Object ty) {
        return
            ty != null &&
            ty instanceof TypeClass &&
            ((TypeClass) ty).classref == classref;
    }

    public boolean isSubtype(Type ty) {
        return
            ty instanceof TypeClass &&
            Classref.isSubclass(classref, ((TypeClass) ty).classref);
    }

    public Type lub(Type ty) {
        if (ty instanceof TypeClass) {
            return new TypeClass(Classref.lub(classref, ((TypeClass) ty).classref));
        } else if (ty instanceof TypeArray)
            return new TypeClass(Classref.object);
        else if (ty instanceof TypeNull)
            return this;
        else
            return null;
    }

    public int hashCode() {
        return classref;
    }

    String toStringAux() {
        return Classref.pretty(classref);
    }
}
