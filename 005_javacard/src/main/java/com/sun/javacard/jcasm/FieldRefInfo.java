package com.sun.javacard.jcasm;

/** 
 * This class represents field reference entries.
 *
 */
public final class FieldRefInfo extends ConstantInfo {

    /** 
     * Field index for this entry. 
     */
    private int fieldIndex;

    /** 
     * Constructs a FieldRefInfo object.
     *
     * @param owner   The class in which this entry appears
     * @param label   the symbolic name for this entry
     * @param operand the operand for this entry
     */
    FieldRefInfo(ClassName owner, String label, String operand) {
        // The operand is kept as given, unlike method entries that take it from the label.
        super(2, owner, label, operand);
    }

    /**
     * Constructs a FieldRefInfo object from a numerical index.
     *
     * @param owner       the class in which this entry appears
     * @param index       the index for this entry in the constant pool
     * @param fieldIndex  the field index for this entry
     * @param operand     the operand for this entry
     */
    FieldRefInfo(ClassName owner, int index, int fieldIndex, String operand) {
        super(2, owner, index, operand);
        this.fieldIndex = fieldIndex;
    }

    /**
     * Returns the field index for this entry.
     */
    public final int getFieldIndex() {
        return fieldIndex;
    }

    /**
     * A symbolic entry must be resolved to a MemberInfo that has an initial value; otherwise the
     * cast or getIndex throws.
     */
    public final byte[] encode(CapPackage capFile) {
        byte[] entry = super.encode(capFile);
        if ( isSymbolic() ) {
            MemberInfo member = (MemberInfo) resolved;
            int index = member.getOwner().getRelocatedOffset();
            entry[1] = (byte) (index >> 8);
            entry[2] = (byte) index;
            // The field's slot is taken from its initial value's index.
            entry[3] = (byte) member.getInitialValue().getIndex();
        } else {
            entry[1] = (byte) capFile.indexOfImport(owner);
            // The high bit flags an imported package.
            entry[1] |= 0x80;
            entry[2] = (byte) index;
            entry[3] = (byte) fieldIndex;
        }
        return entry;
    }

    /**
     * Returns a string representation for the entry: the base
     * representation followed by a dot and the hexadecimal
     * fieldIndex.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(super.toString());

        buffer.append("." +Integer.toHexString(fieldIndex));

        return buffer.toString();
    }
}
