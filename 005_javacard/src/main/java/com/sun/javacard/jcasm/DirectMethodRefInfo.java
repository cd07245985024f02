package com.sun.javacard.jcasm;

/** 
 * This class represents CONSTANT_DirectMethod_info entries.
 *
 */
public final class DirectMethodRefInfo extends ConstantInfo {

    /**
     * Fallback target used by encode when the entry has not been resolved to a method.
     */
    private ClassInfo target;
    private int  argCount;

    /**
     * Constructs a DirectMethodRefInfo object.
     * 
     * @param owner       the class in which this entry appears
     * @param label       the symbolic name for this entry
     */
    DirectMethodRefInfo(ClassName owner, String label) {
        super(4, owner, label, label.substring(label.lastIndexOf('(')));
    }

    /**
     * Must be called before encode whenever the entry may stay unresolved, or encode reads a null
     * target.
     */
    public final void setTarget(ClassInfo c, int  argCount) {
        this.target = c;
        this.argCount = argCount;
    }

    /**
     * A resolved entry encodes the owner class offset and the method index; an unresolved one
     * encodes the target class offset and argCount in the last byte.
     */
    public final byte[] encode(CapPackage capFile) {
        byte[] entry = super.encode(capFile);
        // This cast fails if resolved holds a member that is not a MethodInfo.
        MethodInfo target = (MethodInfo) resolved;
        if ( target == null ) {
            // unresolved -- it's OK
            int index = this.target.getRelocatedOffset();
            entry[1] = (byte) (index >> 8);
            entry[2] = (byte) index;
            entry[3] = (byte) argCount;
        } else {
            int index = target.getOwner().getRelocatedOffset();
            entry[1] = (byte) (index >> 8);
            entry[2] = (byte) index;
            entry[3] = (byte) target.getInfo().getIndex();
        }
        return entry;
    }

    /**
     * Returns a string representation for the entry, as given by
     * the base class.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(super.toString());

        return buffer.toString();
    }
}
