/*
 * Models the type of a null stack entry, which equals any other null type, is a subtype of class,
 * array and null types, and merges with them by yielding the other type.
 */
package com.sun.javacard.offcardverifier;

/**
 * Type of stack entries that are null pointers.  
 */
class TypeNull extends Type {
    public boolean equals (Object ty) {
	return ty != null && (ty instanceof TypeNull);
    }

    public boolean isSubtype (Type ty) {
	return ty instanceof TypeClass || ty instanceof TypeArray 
	  || ty instanceof TypeNull;
    }

    public Type lub (Type ty) {
	// Any other type, primitives included, has no common bound with null, so null is returned.
	if ((ty instanceof TypeClass) || (ty instanceof TypeArray) 
          || (ty instanceof TypeNull))
	  return ty;
	else
	  return null;
    }

    public int hashCode () {
	return 0x20000;
    }

    String toStringAux () {
	return "<null>";
    }
}
