package com.sun.javacard.classfile2;

/**
 * Holds the name, descriptor, access flags and slot of a field
 * or method.
 */

public class NameAndType { 
    protected String name;
    protected String descriptor;
    protected int flags;
    /**
     * The slot starts at 255 until setSlot is called.
     */
    protected int slot = 255;
    /**
     * Not copied by the copy constructor; every new instance starts unresolved.
     */
    private boolean resolved = false;

    /**
     * Construct a common NameAndType object.
     */
    public NameAndType() {}

    /**
     * Construct an object using the values of the instance nat.
     * The resolved state is not copied.
     *
     * @param nat    A NameAndType instance 
     */
    public NameAndType(NameAndType nat) {
	// resolved is left false on the copy whatever the state of nat.
	this.slot = nat.slot;
	this.name = nat.name;
	this.descriptor = nat.descriptor;
	this.flags = nat.flags;
    }

    /**
     * Return the name string of this NameAndType
     *
     * @return The name string of this NameAndType
     */
    public final String getName() {return name;}

    /**
     * Return the type descriptor of this NameAndType
     *
     * @return The type descriptor of this NameAndType
     */
    public final String getDescriptor() {return descriptor;}

    /**
     * Return the accessibility flags of a field or method.
     *
     * @return The access flags of this NameAndType
     */
    public final int getFlags(){return flags;}

    /**
     * Return the slot number
     *
     * @return The slot number of this NameAndType
     */
    public final int getSlot(){return slot;}

    /**
     * Set the slot number
     *
     * @param slot The slot number of this NameAndType
     *
     */
    public final void setSlot(int slot){this.slot = slot;}

    /**
     * Name followed directly by the descriptor.
     * @return A name and type for this member
     */
    public final String getFullName() {
    	// There is no separator: "foo" with "(I)V" gives "foo(I)V".
    	return name + descriptor;
    }
    
    /**
     * Check to see if this NameAndType is public accessible 
     *
     * @return true if theNameAndType is public accessible; 
     *         false, otherwise
     */
    public final boolean isPublic(){
        return (flags & 0x1) != 0;
    }

    /**
     * Check to see if this NameAndType is private 
     *
     * @return true if this NameAndType is private;
     *         false, otherwise
     */
    public final boolean isPrivate(){
        return (flags & 0x2) != 0;
    }

    /**
     * Check to see if this NameAndType is only package accessible 
     *
     * @return true if this NameAndType is only package accessible;
     *         false, otherwise
     */
    public final boolean isPackagePrivate(){
        // Package-private means none of 0x1, 0x2 and 0x4 is set. For example, flags 0x8 (static
        // only) gives true.
        if (!isPublic() && !isProtected() && !isPrivate()) {
	   return true;
	}
	return false;
    }

    /**
     * Check to see if this NameAndType is protected 
     *
     * @return true if this NameAndType is protected;
     *         false, otherwise
     */
    public final boolean isProtected(){
        return (flags & 0x4) != 0;
    }
    
    /**
     * Check to see if this NameAndType is a class static NameAndType
     *
     * @return true if this NameAndType is a class static NameAndType;
     *         false, otherwise
     */
    public final boolean isStatic() { 
	return (flags & 0x8) != 0; 
    } 

    /**
     * Check to see if this NameAndType is final
     *
     * @return true if this NameAndType is final;
     *         false, otherwise
     */
    public final boolean isFinal() { 
	return (flags & 0x10) != 0; 
    } 

    /**
     * Check to see if this NameAndType is abstract
     *
     * @return true if this NameAndType is abstract;
     *         false, otherwise
     */
    public final boolean isAbstract() {
	return (flags & 0x400) != 0;
    } 

    public final boolean isResolved() {
	return resolved;
    }

    public final void markResolved(boolean f) {
	// Once set, resolved is never cleared by this class.
	resolved = true;
    }
}
