package com.sun.javacard.jcasm;

/** 
 * This class represents CONSTANT_class_info entries.
 *
 */
public final class ClassRefInfo extends ConstantInfo {

    /**
     * Constructs a ClassRefInfo object from a label.
     *
     * @param owner   The class in which this entry appears
     * @param label   the symbolic name used for this entry
     */
    ClassRefInfo(ClassName owner, String label) {
        super(1, owner, label, null);
    }

    /**
     * Constructs a ClassRefInfo object from a numerical index.
     *
     * @param owner   the class in which this entry appears
     * @param index   the numerical index for this entry
     */
    ClassRefInfo(ClassName owner, int index) {
        super(1, owner, index, null);
    }

    /**
     * A class entry uses only bytes 1 and 2; byte 3 stays zero. The symbolic form is the resolved
     * offset, and the external form is the flagged import index plus the class index.
     */
    public final byte[] encode(CapPackage capFile) {
        byte[] entry = super.encode(capFile);
        if ( isSymbolic() ) {
            int index = resolved.getRelocatedOffset();
            entry[1] = (byte) (index >> 8);
            entry[2] = (byte) index;
        } else {
            entry[1] = (byte) capFile.indexOfImport(owner);
            // The 0x80 flag marks the class as imported; the import index must fit in 7 bits to
            // stay distinct.
            entry[1] |= 0x80;
            entry[2] = (byte) index;
        }
        return entry;
    }

}
