package com.sun.javacard.jcasm;

/** 
 * This class represents a field type.  It either describes a
 * primitive type by name or a class type by class identifier.
 *
 */
public final class TypeDescriptor {
    
    /**
     * the (primitive) type name
     */
    private String name;

    /**
     * the class identifier
     */
    private ClassIdentifier classId;

    /** 
     * true if this is an array
     */
    private boolean array;

    /** 
     * true if this is a primitive type
     */
    private boolean primitive;

    /**
     * Constructs a TypeDescriptor object from a type name.
     *
     * @param name      the type name for this descriptor
     * @param primitive indicates whether this is a primitive type
     * @param array     indicates whether this is an array type
     */
    public TypeDescriptor(String name, boolean primitive, boolean array) {
        // Leaves classId null, so equals and hashCode rely on the name.
        this.name = name;
        this.array = array;
        this.primitive = primitive;
    }

    /**
     * Constructs a non-primitive TypeDescriptor object from a class
     * identifier.
     */
    public TypeDescriptor(ClassIdentifier ci, boolean array) {
        // Leaves name null, so equals and hashCode rely on the class identifier.
        this.classId = ci;
        this.array = array;
        this.primitive = false;
    }

    /**
     * Returns true if this type descriptor describes a primitive type.
     *
     * @return true if this is a primitive type descriptor
     */
    public final boolean isPrimitive() {
        return primitive;
    }

    /** 
     * Returns true if this is an array type.
     *
     * @return true if this is an array type
     */
    public final boolean isArray() {
        return array;
    }

    /** 
     * Returns the class identifier for this field type.
     *
     * @return the class identifier
     */
    public final ClassIdentifier getClassId() {
        return classId;
    }

    /** 
     * Returns the type name.
     *
     * @return the type name
     */
    public final String getName() {
        return name;
    }

    /** 
     * Tests whether the argument is equal to this type descriptor:
     * either the names are equal, or the class identifiers are.
     * 
     * @return true if this type descriptor equals the argument
     */
    public final boolean equals(Object o) {
        if (!(o instanceof TypeDescriptor))
            return false;
        TypeDescriptor td = (TypeDescriptor) o;
        // When the names differ, this falls back to comparing classIds; a name-only descriptor has
        // a null classId and compares unequal here.
        return name != null && name.equals(td.name) ||
            classId != null && classId.equals(td.classId);
    }

    /** 
     * Returns a hash code for this type descriptor: the hash code of
     * the name if set, otherwise that of the class identifier.
     *
     * @return the hash code for this type descriptor
     */
    public final int hashCode() {
        // Uses the same field precedence as equals.
        if (name != null) {
            return name.hashCode();
        } else {
            return classId.hashCode();
        }
    }

    /** 
     * Returns a string representation of the type: the name if set,
     * otherwise the class identifier in angle brackets.
     *
     * @return the string representation of this type
     */
    public final String toString() {
        if(name!=null) 
            return name;
        else
            return "<" + classId.toString() + ">";
    }
}
