package com.sun.javacard.offcardverifier;

import java.util.Arrays;

/**
 * The Class Safeptr.
 */
public class Safeptr {

    /** The component data. */
    byte[] componentData;
    
    /** The component name. */
    String componentName;
    
    /** The ofs. */
    public int ofs;

    /**
     * Creates a pointer to the start of the given component data.
     *
     * @param data The component data.
     * @param name The name of the component.
     */
    Safeptr(byte[] data, String name) {
        componentData = data;
        componentName = name;
        ofs = 0;
    }

    /**
     * Instantiates a new safeptr.
     *
     * @param p the p
     */
    Safeptr(Safeptr p) {
        componentData = p.componentData;
        componentName = p.componentName;
        ofs = p.ofs;
    }

    /**
     * Instantiates a new safeptr.
     *
     * @param p the p
     * @param o the o
     */
    Safeptr(Safeptr p, int o) {
        componentData = p.componentData;
        componentName = p.componentName;
        ofs = o;
        // An offset equal to the length is allowed so a pointer can sit just past the end; reads
        // there still fail.
        if ((ofs < 0) || (ofs > componentData.length)) {
            overflow(0);
        }
    }

    /**
     * Returns unsigned 1-byte number. Each accessing method must verify whether the resulting pointer is still within
     * that component.
     *
     * @param o the offset to the file.
     * @return the int
     */

    public int u1(int o) {
        // Every read checks bounds and throws VerifierError instead of an array index exception. A
        // negative o is not checked.
        if ((ofs + o) >= componentData.length) {
            overflow(o);
        }
        return componentData[ofs + o] & 0xff;
    }

    /**
     * Returns signed 1-byte number.
     *
     * @param o the offset from the current position.
     * @return the int
     */

    public int s1(int o) {
        if ((ofs + o) >= componentData.length) {
            overflow(o);
        }
        return componentData[ofs + o];
    }

    /**
     * Returns unsigned 2-byte number (big-endian).
     *
     * @param o the offset into the data
     * @return the int
     */
    public int u2(int o) {
        // Both bytes must be in range: for a 10-byte array, u2(8) is valid and u2(9) fails.
        if ((ofs + o + 1) >= componentData.length) {
            overflow(o);
        }
        return ((componentData[ofs + o] & 0xff) << 8) | (componentData[ofs + o + 1] & 0xff);
    }

    /**
     * Returns signed 2-byte number (big-endian).
     *
     * @param o the offset of the number to be returned.
     * @return the int
     */
    public int s2(int o) {
        if ((ofs + o + 1) >= componentData.length) {
            overflow(o);
        }
        // Only the high byte is left signed, so 0xFF 0xFE gives -2.
        return (componentData[ofs + o] << 8) | (componentData[ofs + o + 1] & 0xff);
    }

    /** Returns signed 4-byte number (big-endian).
     *
     * @param o the offset of the number to be returned.
     * @return the int
     */
    public int s4(int o) {

        if ((ofs + o + 3) >= componentData.length) {
            overflow(o);
        }
        return (componentData[ofs + o] << 24) | ((componentData[ofs + o + 1] & 0xff) << 16) | ((componentData[ofs + o + 2] & 0xff) << 8) | (componentData[ofs + o + 3] & 0xff);
    }

    /**
     * Depending on the evenness of o, returns unsigned high or low nibble.
     *
     * @param o the offset into the array
     * @return the int
     */

    public int nibble(int o) {
        if ((o & 1) == 0) {
            // Nibble index o is in byte o/2; even indices take the high nibble, so nibble 3 is the
            // low half of byte 1.
            return u1(o >> 1) >> 4;
        } else {
            return u1(o >> 1) & 0xf;
        }
    }

    /**
     * Moves this pointer forward by o and checks the result against the array limits.
     *
     * @param o the offset to move forward
     */
    public void advance(int o) {
        ofs += o;
        // Allows the end position for the same reason as the constructor.
        if ((ofs < 0) || (ofs > componentData.length)) {
            overflow(0);
        }
    }

    /**
     * Returns a pointer referring to the same byte array with a further displacement.
     *
     * @param o the offset to move the pointer
     * @return the safeptr
     */
    public Safeptr offset(int o) {
        return (new Safeptr(this, ofs + o));
    }

    /**
     * Checks for equality of the pointer.
     *
     * @param obj The pointer to the data.
     * @return the boolean
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Safeptr)) {
            return (false);
        }
        Safeptr p = (Safeptr) obj;
        // Equality compares data contents and offset, not the array's identity, which agrees with
        // hashCode.
        if (p.componentData.length != componentData.length) {
            return (false);
        }
        
        for (int i = 0; i < componentData.length; i++) {		
            if (p.componentData[i] != componentData[i]) {
                return (false);
            }
        }
        return (p.ofs == ofs);
    }

    
    /**
     * Return the hashCode of this object.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + Arrays.hashCode(this.componentData);
        hash = 31 * hash + this.ofs;
        return hash;
    }

   
    /**
     * Returns the component name and the current offset.
     *
     * @return the current string
     */
    @Override
    public String toString() {
        return Messages.format("Safeptr.2", componentName, ofs); 
    }

    private void overflow(int o) {
        throw new VerifierError("Safeptr.1", toString(), o); 
    }

    /**
     * Size.
     *
     * @return the int
     */
    public int size() {
        return (componentData.length);
    }
    
    /**
     * At component end.
     *
     * @return true, if successful
     */
    public boolean atComponentEnd() {
        return (ofs == componentData.length);
    }

    /**
     * Write1.
     *
     * @param o the offset to write.
     * @param v the value to write.
     */
    public void write1(int o, int v) {
        if ((ofs + o) >= componentData.length) {
            overflow(o);
        }
        componentData[ofs + o] = (byte) (v);
    }
    /**
     * Write2.
     *
     * @param o the offset to write.
     * @param v the value to write.
     */
    public void write2(int o, int v) { 
        if ((ofs + o + 1) >= componentData.length) {
            overflow(o);
        }
        componentData[ofs + o] = (byte) (v >> 8);
        componentData[ofs + o + 1] = (byte) v;
    }
    

    /**
     * Does nothing; declared final so that subclasses cannot override it.
     *
     * @throws Throwable the throwable
     */
    @Override
    protected final void finalize() throws Throwable {
    }
}
