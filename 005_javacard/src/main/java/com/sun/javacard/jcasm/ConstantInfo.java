package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;

/** 
 * An instantiation of a subclass of this class corresponds to a
 * particular constant pool entry.
 *
 */
public abstract class ConstantInfo {
    
    /**
     * the value of this field determines the type of the constant info
     */
    public int tag;

    /**
     * true if this entry was created from a symbolic label.
     */
    private boolean symbolic;
    
    /**
     * the symbolic label for this entry
     */
    private String label;

    /**
     * the owner of this constant info entry.
     */
    protected ClassName owner;

    /**
     * the index of this constant info entry in the constant pool
     */
    protected int index;

    /** 
     * the resolved member for this entry
     */
    protected MemberInfo2 resolved;

    /**
     * The operand of this entry.
     */
    private String operand;

    /**
     * Constructs a symbolic ConstantInfo object from a label.
     *
     * @param tag     the tag value for this entry
     * @param owner   the class in which this entry appears
     * @param label   the symbolic name for this entry
     * @param operand the operand of this entry
     */
    ConstantInfo(int tag, ClassName owner, String label,
                 String operand) {
        
        this.tag = tag;
        this.owner = owner;
        this.label = label;
        this.operand = operand;
        // Only this constructor marks an entry symbolic; numeric entries keep false.
        symbolic = true;
    }

    /**
     * Constructs a ConstantInfo object from a numerical index.
     *
     * @param tag           the tag value for this entry
     * @param owner         the class in which this entry appears
     * @param index         the index of this entry in the constant pool
     * @param operand       the operand of this entry
     */
    ConstantInfo(int tag, ClassName owner, int index, String operand) {
        this.tag = tag;
        this.owner = owner;
        this.index = index;
        this.operand = operand;

        // The label is synthesized as "owner index", so owner must not be null here.
        this.label = owner.toString() + " " + Integer.toString(index);
    }

    /**
     * Returns the value of the operand argument
     *
     * @return the value of the operand
     */
    public final String getOperand() {
        return operand;
    }

    /**
     * Sets the resolved member for this entry.
     *
     * @param  m   the corresponding resolved member
     */
    public final void setResolved(MemberInfo2 m) {
        // A null member is rejected, so a resolved entry stays resolved.
        CardUtils.check( m != null, "member != null");
        this.resolved = m;
    }

    /**
     * Returns the member that this entry has been resolved to.
     *
     * @return the resolved member
     */
    public final MemberInfo2 getResolved() {
        CardUtils.check(resolved != null, "resolvedTo != null");
        return this.resolved;
    }

    /**
     * Tells whether this entry has been resolved to an actual
     * member or not.
     *
     * @return true if it is resolved to an actual member, else false.
     */
    public final boolean isResolved() {
        return resolved != null;
    }

    /**
     * Returns the label for this entry.
     *
     * @return the label for this entry.
     */
    public final String getLabel() {
        return label;
    }

    /**
     * Returns the owner for this entry.
     *
     * @return the owner for this entry
     */
    public final ClassName getOwner() {
        return owner;
    }

    /**
     * Returns the index for this entry.
     *
     * @return the index for this entry 
     */
    public final int getIndex() {
        return index;
    }

    public final boolean isSymbolic() {
        return symbolic;
    }

    /** 
     * Encodes this entry as a 4 byte array whose first byte is the
     * tag; subclasses fill in the remaining bytes.
     *
     * @param capFile the package that contains this constant info
     *
     * @return  the binary representation of this entry
     */
    public byte[] encode(CapPackage capFile) {
        // Bytes 1 to 3 are left zero for subclasses to fill; tag must fit in one byte.
        byte[] entry = new byte[4];
        entry[0] = (byte) tag;

        return entry;
    }

    /**
     * Returns a string representation for the entry.  This method
     * returns one of the following strings as the result:
     * <li>the resolved member name</li>, or
     * <li>the label</li>, or
     * <li>"??"</li>, or
     * <li>the owner and the index</li>
     *
     * @return a string representation for the entry
     */  
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        // A resolved member's name takes precedence over the label and the index.
        if (resolved != null) {
            buffer.append(resolved.getName());
        } else if (symbolic) {
            if (label != null) {
                buffer.append(label);
            } else {
                buffer.append("??");
            }
        } else {
            buffer.append(owner + " " + index);
        }
        return buffer.toString();
    }
}
