/*
 * Models an object that has been created but not yet initialized, keyed by the pc of its creation,
 * or -1 when no pc is given. Equality, subtyping and join compare only pcNew, so objects from
 * different pcs never merge.
 */
package com.sun.javacard.offcardverifier;

/**
 * Representation of the types of objects not yet initialized.
 */

public class TypeInit extends Type {

    public int classref;
    public int pcNew;

    public TypeInit(int cref, int pc) {
        classref = cref;
        pcNew = pc;
    }

    public TypeInit(int cref) {
        classref = cref;
        pcNew = -1;
    }

    public boolean isInitEntryPointType() {
        return pcNew == -1;
    }


    public boolean equals(Object ty) {
        return
            ty != null &&
            ty instanceof TypeInit &&
            pcNew == ((TypeInit) ty).pcNew;

    }

    public boolean isSubtype(Type ty) {
        return
            ty instanceof TypeInit &&
            pcNew == ((TypeInit) ty).pcNew;
    }

    public Type lub(Type ty) {
        if (ty instanceof TypeInit) {
            if (pcNew == ((TypeInit) ty).pcNew)
                return this;
            else
                return null;
        } else
            return null;
    }

    public int hashCode() {
        // For example, pcNew 12 hashes to 0x4000C, while pcNew -1 hashes to -1 because all of its
        // bits are already set.
        return 0x40000 | pcNew;
    }

    String toStringAux() {
        return Messages.format("TypeInit.1", Classref.pretty(classref), pcNew);
    }
}
