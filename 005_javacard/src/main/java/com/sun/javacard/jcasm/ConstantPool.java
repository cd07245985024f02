package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;
import java.util.Enumeration;
import java.util.Vector;

/** 
 * This class represents a constant pool.  A pool contains all the
 * entries (ConstantInfo objects) in the pool.
 *
 */
public final class ConstantPool {

    /**
     * vector of Constant info entries in the pool.  All entries are
     * an instance of ConstantInfo.
     */
    private Vector entries;

    /**
     * the package containing this pool
     */
    private CapPackage classFile;

    /**
     * This is set to true when the user has been alerted that the 
     * pool has more than 65535 entries.
     */
    private boolean warned; 

    /**
     * Creates a ConstantPool object.
     *
     * @param classFile the package containing this ConstantPool
     */
    public ConstantPool(CapPackage classFile) {
        this.classFile = classFile;
        entries = new Vector();
    }

    /**
     * Adds a constant info entry to the constant pool.
     *
     * @param info the constant info to be added
     */
    final void addEntry(ConstantInfo info) {
        // Null entries are rejected, so getEntry only returns null for an index out of range.
        CardUtils.check(info != null, "info != null");

        entries.addElement(info);

        // print warning if more then 64k entries
        if (entries.size() > 65535 && ! warned) {
            Formatter.report("package.2", new Object[] { 
                classFile.getName()
            });
            warned = true;
        }
    }
    
    /**
     * Gets a constant info entry from the pool.
     *
     * @param index the index of the ConstantInfo object
     *
     * @return the corresponding ConstantInfo object, or null if the
     *     index is out of range
     */
    public final ConstantInfo getEntry(int index) {
        // A negative index fails the check; an index past the end returns null.
        CardUtils.check(index >= 0, "index >= 0");
        if ( index >= entries.size() ) {
            return null;
        } else {
            return (ConstantInfo) entries.elementAt(index);
        }
    }

    /**
     * Gets an enumeration of constant info entries from the pool.
     *
     * @return enumeration of entries in a ConstantPool 
     */
    public final Enumeration getEntries() {
        // The enumeration reflects the live Vector, so entries added while iterating may show up.
        return entries.elements();
    }

    /**
     * Get the number of constant info entries.
     *
     * @return the number of entries in a ConstantPool  
     */
    public final int getCount() {
        return entries.size();
    }

    /**
     * Returns a string representation of all entries in the pool,
     * one entry per line inside a ".constantPool { }" block.
     *
     * @return the string representation of a ConstantPool
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(".constantPool {" + Formatter.lineSeparator);
        for (Enumeration e = entries.elements(); e.hasMoreElements() ;) {
            ConstantInfo constant = (ConstantInfo) e.nextElement();
            buffer.append(constant + ";" + Formatter.lineSeparator);
        }
        buffer.append("}");

        return buffer.toString();
    }   

}
