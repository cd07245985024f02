package com.sun.javacard.classfile2;

/**
 * Holds the access flags, name, descriptor, argument types, slot
 * and maximum number of local variables of a method.
 */
public class MethodInfo {
    protected int accessFlags;
    protected String name;
    protected String descriptor;
    protected int[] argumentTypes;
    /**
     * The slot starts at 255 until setSlot is called.
     */
    protected int slot = 255;
    private int syntheticFlag = 0x1000; // ACC_SYNTHETIC
    private int maxLocals;

    /**
     * Construct a default method info
     */
    public MethodInfo() {}

    /**
     * Construct a method with the argument method0
     */
    public MethodInfo(MethodInfo method0) {
	// maxLocals is not copied, so the copy starts with 0 local variables.
	slot = method0.slot;
	descriptor = method0.descriptor;
	name = method0.name;
	accessFlags = method0.accessFlags;

	// The copy does not keep the synthetic bit.
	accessFlags &= ~syntheticFlag;
	// The same array is shared with method0, so element changes through either object are visible
	// in both.
	argumentTypes = method0.argumentTypes;
    }

    /**
     * Return the access flags of the method.
     *
     * @return The access flags of this method
     */
    public final int getAccessFlags() {return accessFlags;}

    /**
     * Return the method name string.
     *
     * @return The method name string
     */
    public final String getName() {return name;}
    

    /** 
     * return the type descriptor of the method.
     *
     * @return Method's type descriptor
     */
    public final String getDescriptor() {return descriptor;}
    

    /** 
     * Return the list of types of the method.
     *
     * @return An array of integer type code(s) of the arguments
     *         of the method 
     */
    public final int[] getArgumentTypes(){return argumentTypes;}
    

    /**
     * Set the types of the arguments of the method.
     *
     * @param argumentTypes  Arguments' type codes
     */
    public final void setArgumentTypes(int[] argumentTypes){
      this.argumentTypes = argumentTypes;
    }


    /** 
     * Return the method slot number
     *
     * @return Method's slot/token number  
     */
    public final int getSlot() {return slot;}

    /** 
     * Set the method slot number
     *
     * @param slot The slot/token number of the method 
     */
    public final void setSlot(int slot) {
	this.slot = slot;
    }
    
    /**
     * Check to see if this method is public accessible 
     *
     * @return true if this method is public accessible;
     *         false, otherwise
     */
    public final boolean isPublic() {
	// Access bits: 0x1 public, 0x4 protected, 0x8 static, 0x10 final.
	return (accessFlags & 0x1) != 0;
    }


    /**
     * Check to see if this method is protected
     *
     * @return true if this method is protected;
     *         false, otherwise
     */
    public final boolean isProtected() {
	return (accessFlags & 0x4) != 0;
    }


    /**
     * Check to see if this method is a class static method
     *
     * @return true if this method is a class static method;
     *         false, otherwise
     */
    public final boolean isStatic() { 
	return (accessFlags & 0x8) != 0; 
    } 
	
 
    /**
     * Check to see if this method is final
     *
     * @return true if this method is final;
     *         false, otherwise
     */
     public final boolean isFinal() {
        return (accessFlags & 0x10) != 0;
    }


    /**
     * Check to see if the name starts like a reference type descriptor
     * @return true if the name starts with '[' or 'L'; false, otherwise
     */
    public final boolean isReference() {
	// This tests the first character of the name field, not the descriptor.
	return name.startsWith("[") || name.startsWith("L");
    }


    /**
     * Return the max local variable number of this method.
     *
     * @return The max local variable number of this method.
     */
    public final int getMaxLocals() {return maxLocals;}

    /**
     * Set the maxLocals for the method.
     *
     * @param maxLocals         The maximum number of local variables of this
     *                          method.
     */
    public final void setMaxLocals(int maxLocals) {
	// No range check is applied; any int is stored.
	this.maxLocals = maxLocals;
    }
}
