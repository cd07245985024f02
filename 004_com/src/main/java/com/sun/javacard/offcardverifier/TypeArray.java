/*
 * Models array types by their element type, so equality, subtyping and joins all recurse into the
 * element type. Every array is also a subtype of the Object class type.
 */
package com.sun.javacard.offcardverifier;

/**
 * Representation of array types.
 */

public class TypeArray extends Type {

    public Type eltType;

    public TypeArray(Type ty) {
        eltType = ty;
    }

    public boolean equals(Object ty) {
        return
            ty != null &&
            ty instanceof TypeArray &&
            eltType.equals(((TypeArray) ty).eltType);
    }

    /**
     * Array subtyping is covariant: an array is a subtype of another array when its element type
     * is a subtype of the other's element type.
     */
    public boolean isSubtype(Type ty) {
        return
            ty instanceof TypeArray &&
            eltType.isSubtype(((TypeArray) ty).eltType) ||
            ty instanceof TypeClass &&
            ((TypeClass) ty).classref == Classref.object;
    }


    /**
     * When the element types have no join, the result falls back to Object instead of null. For
     * example, byte[] with short[] gives Object, because TypeBase.lub returns null for different
     * kinds.
     */
    public Type lub(Type ty) {
        if (ty instanceof TypeArray) {
            Type lubElt = eltType.lub(((TypeArray) ty).eltType);
            if (lubElt != null)
                return new TypeArray(lubElt);
            else
                return new TypeClass(Classref.object);
        } else if (ty instanceof TypeClass)
            return new TypeClass(Classref.object);
        else if (ty instanceof TypeNull)
            return this;
        else
            return null;
    }

    public int hashCode() {
        // Bit 0x10000 is set on the element type's hash, so short[] (kind 4) hashes as 0x10004
        // rather than 4.
        return eltType.hashCode() | 0x10000;
    }

    public Type normalize() {
        if (eltType.equals(Type.Boolean)) {
            Type ty = new TypeArray(Type.Byte);
            ty.beforeNormalization = this;
            return ty;
        } else if (eltType instanceof TypeClass) {
            Type ty = new TypeArray(eltType.normalize());
            ty.beforeNormalization = this;
            return ty;
        } else
            return this;
    }

    String toStringAux() {
        return eltType.toString() + "[]";
    }
}
