package com.sun.javacard.jcasm;

/** 
 * This class represents CONSTANT_InterfaceMethod_info entries.
 *
 */
public final class InterfaceMethodRefInfo extends ConstantInfo {

    /** 
     * The super index for this entry.
     */
    private int superIndex;

    /** 
     * Constructs a InterfaceMethodRefInfo object.
     *
     * @param owner       the class in which this entry appears
     * @param label       symbolic name for this entry
     */
    InterfaceMethodRefInfo(ClassName owner, String label) {
        super(3, owner, label, label.substring(label.lastIndexOf('(')));
    }

    /**
     * Constructs an InterfaceMethodRefInfo object from a numerical index.
     *
     * @param owner      the class in which this entry appears
     * @param index      the index of this entry in the constant pool
     * @param superIndex the superIndex of this entry
     * @param operand    the operand of this entry
     */
    InterfaceMethodRefInfo(ClassName owner, int index, int superIndex, String operand) {
        super(3, owner, index, operand);
        this.superIndex = superIndex;
    }

    /** 
     * Returns the super index for this entry.
     */
    public final int getSuperIndex() {
        return superIndex;
    }

    /**
     * A symbolic entry must be resolved to a MethodInfo; it encodes the owner class offset and the
     * method index, while a numeric entry encodes a flagged import index, index and superIndex.
     */
    public final byte[] encode(CapPackage capFile) {
        byte[] entry = super.encode(capFile);
        if ( isSymbolic() ) {
            MethodInfo member = (MethodInfo) resolved;
            int index = member.getOwner().getRelocatedOffset();
            entry[1] = (byte) (index >> 8);
            entry[2] = (byte) index;
            entry[3] = (byte) member.getInfo().getIndex();
        } else {
            entry[1] = (byte) capFile.indexOfImport(owner);
            // The high bit marks the class as imported.
            entry[1] |= 0x80;
            entry[2] = (byte) index;
            entry[3] = (byte) superIndex;
        }
        return entry;
    }

    /**
     * Returns a string representation for the entry: the base
     * representation followed by a dot and the hexadecimal
     * superIndex.
     *
     * @return a string representation for this entry
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(super.toString());

        buffer.append("." +Integer.toHexString(superIndex));

        return buffer.toString();
    }
}
