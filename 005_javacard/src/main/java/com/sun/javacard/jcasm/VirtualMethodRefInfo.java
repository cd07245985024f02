package com.sun.javacard.jcasm;

/** 
 * This class represents CONSTANT_VirtualMethod_info entries.
 *
 */
public final class VirtualMethodRefInfo extends ConstantInfo {
    
    /**
     * Zero unless set by the numeric constructor; a symbolic entry never sets it, so toString
     * prints ".0" for it.
     */
    private int vtableIndex;

    /** 
     * Constructs a VirtualMethodRefInfo object.
     *
     * @param owner    the class in which this entry appears
     * @param label    the symbolic name used for this entry
     * @param operand  the operand of this entry
     */
    VirtualMethodRefInfo(ClassName owner, String label, String operand) {
        super(5, owner, label, operand);
    }

    /**
     * Constructs a VirtualMethodRefInfo object from a numerical index.
     *
     * @param owner       the class in which this entry appears
     * @param index       the numerical index of this entry
     * @param vtableIndex the virtual method table index for this entry
     * @param operand     the operand of this entry
     */
    VirtualMethodRefInfo(ClassName owner, int index, int vtableIndex, String operand) {
        super(5, owner, index, operand);
        this.vtableIndex = vtableIndex;
    }

    /** 
     * Returns the virtual method table index for this entry. 
     *
     * @return the virtual method table index for this entry
     */
    public final int getVtableIndex() {
        return vtableIndex;
    }

    /**
     * Encodes a 4-byte entry. A symbolic entry stores byte 0 followed by the 16-bit relocated
     * offset of the resolved member, high byte first. A numeric entry stores the import index with
     * the high bit set, then the low bytes of index and vtableIndex.
     */
    public final byte[] encode(CapPackage capFile) {
        byte[] entry = super.encode(capFile);
        if ( isSymbolic() ) {
            // Symbolic encoding reads resolved, so the entry must be resolved before encode is
            // called.
            entry[1] = 0;
            entry[2] = (byte) (resolved.getRelocatedOffset() >> 8);
            entry[3] = (byte) (resolved.getRelocatedOffset());
        } else {
            entry[1] = (byte) capFile.indexOfImport(owner);
            // Setting 0x80 marks an external reference; for example import index 2 becomes 0x82.
            entry[1] |= 0x80;
            entry[2] = (byte) index;
            entry[3] = (byte) vtableIndex;
        }
        return entry;
    }

    /**
     * Returns a string representation for the entry: the base
     * representation followed by a dot and the hexadecimal
     * vtableIndex.
     *
     * @return a string representation for this entry
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toString());

        buffer.append("." +Integer.toHexString(vtableIndex));

        return buffer.toString();
    }
}
