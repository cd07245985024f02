package com.sun.javacard.offcardverifier;

/**
 * This class represents types.  This class contains only a few common
 * features shared by all types.
 */

public abstract class Type {

    /**
     * Determines whether this type is a sub-type of TY or not.
     */
    public abstract boolean isSubtype(Type ty);

    /**
     * Computes the lowest upper bound of this type with TY.  If the
     * computation fails (i.e.) because there is no least, null is
     * returned.
     *
     * @param  ty  The other type we compute the least upper bound.
     * @return The type corresponding to the least upper bound, or null.
     */
    public abstract Type lub(Type ty);

    /**
     * Computes the size of values of this type.  For instance,
     * boolean, byte, short and reference have size of one; Int has
     * size of two.
     */
    public int wordSize() { return 1; }

    /**
     * Convert a type into a normal form.  For instance: boolean
     * becomes byte.
     */
    public Type normalize() { return this; }


    /**
     * This slot is used by the {@link #normalize} method to create a
     * normal form, recording the value before this function call.
     */
    protected Type beforeNormalization = null;


    /**
     * A normalized type prints as the type it was made from, so messages show the declared type.
     */
    public String toString() {
        if (beforeNormalization != null)
            return beforeNormalization.toStringAux();
        else
            return toStringAux();
    }
    abstract String toStringAux();

    /*
     * Types used as is
     */
    public static final Type Byte = new TypeBase(TypeBase.BYTE);
    public static final Type Short = new TypeBase(TypeBase.SHORT);
    public static final Type Int = new TypeBase(TypeBase.INT);
    public static final Type Int2 = new TypeBase(TypeBase.INT2);
    public static final Type Boolean = new TypeBase(TypeBase.BOOLEAN);
    public static final Type Void = new TypeBase(TypeBase.VOID);

    public static final Type BooleanArray = new TypeArray(Boolean);
    public static final Type ByteArray = new TypeArray(Byte);
    public static final Type ShortArray = new TypeArray(Short);
    public static final Type IntArray = new TypeArray(Int);
    public static final Type Null = new TypeNull();

    public static Type parseCap(Safeptr p) {
        TypeMethod mty = TypeMethod.parseCap(p);
        // A field signature is parsed as a method type with no arguments, and its result is taken
        // as the field type.
        if (mty.args.length != 0)
            throw new VerifierError("Type.1", p);
        if (mty.res.equals(Void))
            throw new VerifierError("Type.2", p);
        return mty.res;
    }

    public static Type parseField(int tyOfs) {
        // With the high bit clear the value is an offset into the type descriptors; with it set
        // the low bits name a primitive.
        if ((tyOfs & 0x8000) == 0)
            return parseCap(Cap.typeDescr.at(tyOfs));
        else
            switch (tyOfs) {
            case 0x8002: return Boolean;
            case 0x8003: return Byte;
            case 0x8004: return Short;
            case 0x8005: return Int;
            default:
                throw new VerifierError("Type.3", tyOfs);
            }
    }


    public static Type parseExport(String sig) {
        TypeMethod mty = TypeMethod.parseExport(sig);
        if (mty.args.length != 0)
            throw new VerifierError("Type.4", sig);
        if (mty.res.equals(Void))
            throw new VerifierError("Type.5", sig);
        return mty.res;
    }
}
