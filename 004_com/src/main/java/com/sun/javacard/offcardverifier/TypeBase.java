/*
 * Models primitive types by a numeric kind. Equality, subtyping and join all reduce to comparing
 * kinds, so two different kinds are never subtypes of each other and have no join.
 */
package com.sun.javacard.offcardverifier;

/**
 * Representation of simple types.
 */

public class TypeBase extends Type {
    /**
     * Holds one of the constants 1 to 6 below. Type.parseField maps field type codes 0x8002 to
     * 0x8005 onto kinds 2 to 5.
     */
    public int kind;

    public static final int VOID = 1;
    public static final int BOOLEAN = 2;
    public static final int BYTE = 3;
    public static final int SHORT = 4;
    public static final int INT = 5;
    public static final int INT2 = 6;

    public TypeBase(int k) {
        kind = k;
    }

    public boolean equals(Object ty) {
        return
            ty != null &&
            ty instanceof TypeBase &&
            ((TypeBase) ty).kind == kind;
    }

    public boolean isSubtype(Type ty) {
        return
            ty instanceof TypeBase &&
            ((TypeBase) ty).kind == kind;
    }


    public Type lub(Type ty) {
        if (ty instanceof TypeBase && ((TypeBase) ty).kind == kind)
            return this;
        else
            return null;
    }

    public int hashCode() {
        return kind;
    }

    public int wordSize() {
        // Only INT takes two words; INT2 and every other kind take one.
        return kind == INT ? 2 : 1;

    }

    /**
     * Boolean and byte widen to short. The original type is kept in beforeNormalization, so
     * toString still prints "boolean" or "byte".
     */
    public Type normalize() {
        switch (kind) {
        case BOOLEAN :
        case BYTE: {
            Type ty = new TypeBase(SHORT);
            ty.beforeNormalization = this;
            return ty;
        }
        default: return this;
        }
    }

    String toStringAux() {
        switch (kind) {
        case VOID:    return "void";
        case BOOLEAN: return "boolean";
        case BYTE:    return "byte";
        case SHORT:   return "short";
        case INT:     return "int";
        case INT2:     return "int";
        default:    return "<??" + kind + "??>";
        }
    }

}
