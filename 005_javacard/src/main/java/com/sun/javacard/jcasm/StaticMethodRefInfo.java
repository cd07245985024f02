package com.sun.javacard.jcasm;

/** 
 * This class represents CONSTANT_StaticMethod_info entries in the
 * constant pool. 
 *
 */
public final class StaticMethodRefInfo extends ConstantInfo {
    
    /**
     * the method index for this entry
     */
    private int methodIndex;

    /** 
     * Constructs a StaticMethodRefInfo object.
     *
     * @param owner       the class in which this entry appears
     * @param label       the symbolic name used for this entry
     */
    StaticMethodRefInfo(ClassName owner, String label) {
        // The operand is the signature from the last '(' onward; a label without '(' makes
        // substring(-1) throw.
        super(6, owner, label, label.substring(label.lastIndexOf('(')));
    }

    /**
     * Constructs a StaticMethodRefInfo object from a numerical index.
     *
     * @param owner       the class in which this entry appears
     * @param index       the index of this entry in the constant pool
     * @param methodIndex the method index for this entry
     * @param operand     the operand of this entry
     */
    StaticMethodRefInfo(ClassName owner, int index, int methodIndex, String operand) {
        super(6, owner, index, operand);
        this.methodIndex = methodIndex;
    }

    /**
     * Returns the method index for this entry.
     */
    public final int getMethodIndex() {
        return methodIndex;
    }

    /**
     * Same layout as the virtual method entry: a relocated 16-bit offset when symbolic, else a
     * flagged import index, the class index and methodIndex.
     */
    public final byte[] encode(CapPackage capFile) {
        byte[] entry = super.encode(capFile);
        if ( isSymbolic() ) {
            // Only the low 16 bits of rel are kept; larger offsets are truncated.
            int rel = resolved.getRelocatedOffset();
            entry[1] = (byte) 0;
            entry[2] = (byte) (rel >> 8);
            entry[3] = (byte) rel;
        } else {
            entry[1] = (byte) capFile.indexOfImport(owner);
            // 0x80 flags the entry as referring to an imported package.
            entry[1] |= 0x80;
            entry[2] = (byte) index;
            entry[3] = (byte) methodIndex;
        }
        return entry;
    }

    /**
     * Returns a string representation for the entry: the base
     * representation followed by a dot and the hexadecimal
     * methodIndex.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(super.toString());

        buffer.append("." +Integer.toHexString(methodIndex));

        return buffer.toString();
    }
}
