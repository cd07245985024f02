package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;
import java.lang.reflect.Modifier;

/** 
 * A MemberInfo structure represents a field in a class.
 *
 */

public final class MemberInfo extends MemberInfo2 {
    
    /**
     * The initial value for the field, if any.
     */    
    private InitialValue initialValue;

    /**
     * The class to which this member belongs.
     */
    private ClassInfo owner;

    /**
     * The type of the member.
     */
    private TypeDescriptor descriptor;

    /**
     * the attributes for this member
     */
    private Attributes2 attributes;

    /**
     * Constructs a MemberInfo object.
     *
     * @param owner      the class to which this member belongs
     * @param modifiers  the modifiers for this member
     * @param descriptor the type descriptor for the member
     * @param name       the symbolic name for the member
     * @param attributes the attributes as Attributes2 object
     * @param index      the index of this member
     */
    public MemberInfo(ClassInfo owner, int modifiers, TypeDescriptor descriptor, String name,
                      Attributes2 attributes, int index) {
        super(modifiers, name, index, 0);
        CardUtils.check( descriptor != null, "descriptor != null");

        this.owner = owner;
        this.descriptor = descriptor;
        this.attributes = attributes;
    }

    /**
     * Constructs a MemberInfo object with an initial value.
     * 
     * @param c      the class to which this member belongs
     * @param mod    the modifiers for this member
     * @param td     the type descriptor for this member
     * @param n      the symbolic name for this member
     * @param iv     the initial value of this member 
     * @param ad     the attributes
     * @param index  the index of this member
     */
    public MemberInfo(ClassInfo c, int mod, TypeDescriptor td, String n, InitialValue iv, Attributes2 ad, int index) {
        // The initial value is set after delegating, so it stays null when built through the other
        // constructor.
        this(c, mod, td, n, ad, index);
        this.initialValue = iv;
    }

    /** 
     * Returns the initial value for this member, if it exists.
     *
     * @return the initial value for this member
     */
    public final InitialValue getInitialValue() {
        return initialValue;
    }

    /** 
     * Returns the owner for this member.
     */
    public final ClassInfo getOwner() {
        return owner;
    }

    /** 
     * Returns the field type as a descriptor.
     *
     * @return the field type as a descriptor object
     */
    public final TypeDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Returns the field attributes.
     */
    public final Attributes2 getAttributes() {
        return attributes;
    }

    /**
     * Tells whether this member is exported: static and either
     * public or protected.
     *
     * @return true if this field is exported, false otherwise
     */
    public final boolean isExported() {
        // Being static is required; a public instance field is not exported.
        return (Modifier.isStatic(modifiers)) &&
            (Modifier.isPublic(modifiers) ||
            Modifier.isProtected(modifiers));
    }

    /** 
     * Returns the length of this member field in bytes, calculated
     * from its type descriptor.
     *
     * @return the runtime byte count for values of this field
     */
    public final int getValueSize() {
        
        // Sizes: byte and boolean take 1, short and references take 2, int takes 4.
        int size = 0;

        // Any non-primitive, including arrays, is stored as a 2-byte reference.
        if (!descriptor.isPrimitive()) {
            // reference per default
            size = 2;
        } else {
            String name = descriptor.getName();
            if (name.equals("B") || name.equals("Z")) {
                size = 1;
            } else if (name.equals("S")) {
                size = 2;
            } else if (name.equals("I")) {
                size = 4;
            } else {
                // Any other primitive name fails verification. If verification returns, the size
                // is 0.
                CardUtils.verify( false, name);
            }
        }
        return size;
    }

    /** 
     * Returns a string representation for the member field of the form
     *
     * <p>
     * modifiers descriptor name [&lt;initialValue&gt;]
     * </p>
     *
     * @return the string representation of a member field
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Modifier.toString(modifiers));
        buffer.append(" " + descriptor + " " + name );
        if (initialValue != null) {
            buffer.append(" <" + initialValue + ">");
        }
        return buffer.toString();
    }
}
