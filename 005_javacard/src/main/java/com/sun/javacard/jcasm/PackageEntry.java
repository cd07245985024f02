package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 
 * A PackageEntry describes an imported package.
 *
 */
public final class PackageEntry { 

    /**
     * the AID of the imported package for this entry
     */ 
    private Aid aid;
    
    /**
     * the name of the imported package for this entry
     */ 
    private String name;

    /** 
     * the version of the imported package for this entry
     */
    private String version;  


    /**
     * the index of this entry
     */
    private short index;

    /** 
     * the resolved method for this entry
     */
    private MethodInfo resolved;

    /** 
     * Constructs a PackageEntry.
     *
     * @param aid     the aid for this entry
     * @param version the version for this entry
     * @param name    the name for this entry
     */
    public PackageEntry(Aid aid, String version, String name) {
        this.aid = aid;
        this.version = version;
        this.name = name;
    }

    /** 
     * Returns the aid for this entry.
     */
    public final Aid getAid() {
        return this.aid;
    }

    /** 
     * Returns the name for this entry.
     */
    public final String getName() {
        return this.name;
    }

    /** 
     * Returns the version for this entry.
     *
     * @return the package version
     */
    public final String getVersion() {
        return this.version;
    }

    /** 
     * Sets the index for this entry.
     * 
     * @param newIndex the index for this entry
     */
    public final void setIndex(short newIndex) {
        index = newIndex;
    }

    /** 
     * Set the resolved method for this entry.
     *
     * @param m the method info corresponding to this entry
     */
    public final void setResolved(MethodInfo m) {
        resolved = m;
    }
    
    /**
     * Returns the method info for this entry.
     *  
     * @return the resolved method info
     */
    public final MethodInfo getResolved() {
        CardUtils.check(resolved != null, "resolvedTo != null");
        return resolved;
    }

    /**
     * Encodes this entry as AID length, AID bytes and index.
     *
     * @return  the binary representation of this entry, or null on
     *     an I/O error
     */
    public final byte[] toBytes() {
        // Layout: one length byte, the AID bytes, then a 2-byte index. A 5-byte AID with index 3
        // gives 8 bytes: 05, the five AID bytes, 00 03.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // Fails with NullPointerException if the entry was built with a null aid.
            dos.writeByte(aid.getLength());
            dos.write(aid.getBytes());
            dos.writeShort(index);
            dos.flush();
        } catch (IOException e) {
            // Writes go to memory, so this branch is not expected in practice, but callers must
            // still handle null.
            return null;
        }
        return bos.toByteArray();
    }
}
