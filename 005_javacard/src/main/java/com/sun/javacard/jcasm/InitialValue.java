package com.sun.javacard.jcasm;

/**
 * Holds a class identifier, an index and a constant flag for a field.
 */
public final class InitialValue {    
    
    /**
     * the index value
     */
    private int index;

    /**
     *  the class identifier for this field
     */
    private ClassIdentifier classId;    

    /**
     * true if this is a constant field
     */
    private boolean constant;
    
    /** 
     * Constructs an InitialValue object for a field.
     *
     * @param owner    ClassIdentifier object corresponding to the owner
     * @param index    the index value
     * @param constant true if this is a constant field
     */
    public InitialValue(ClassIdentifier owner, int index, boolean constant) {
        this.classId = owner;
        this.index = index;
        this.constant = constant;
    }

    /** 
     * Returns the index of the InitialValue object.  
     *
     * @return the index value
     */
    public final int getIndex() {
        return this.index;        
    }

    /** 
     * Tests this initial value with another object for equality.
     * Two initial values are equal if they have the same class
     * identifier, index and constant flag.
     *
     * @param  o The object to be compared
     * @return true if this initial value equals to the one passed as
     *     an argument, false otherwise
     */
    public final boolean equals(Object o) {
        if ( o instanceof InitialValue == false) {
            return false;
        } else { 
            InitialValue thatInfo = (InitialValue)o;
            // Throws NullPointerException if classId is null.
            return (this.classId.equals(thatInfo.classId) && 
                    thatInfo.index == this.index &&
                    thatInfo.constant == this.constant);
        }
    }

    /** 
     * Returns a hash code for this InitialValue object: the sum of
     * the class identifier hash code and the index.
     *
     * @return hash code value for this initial value
     */
    public final int hashCode() {
        // Consistent with equals; the constant flag is left out, so values that differ only in
        // that flag share a hash.
        return classId.hashCode() + index;
    }

    /**
     * Returns a string representation of this object: the class
     * identifier followed by the index.
     *
     * @return a string representation of this initial value
     */
    public final String toString() {
        return classId + " " + index;
    }

}
