/*
 * Keeps package identifiers in insertion order and serializes them as a directory: one count byte,
 * then for each package its index, AID length and bytes, minor and major version, a short from
 * getECA, and a flag byte.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.PackageIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** This class represents the directory of the ROM Image Format.
    It contains all the aids of the packages that are present
    in the Image.
*/
public class PackageDirectory {
    
    Vector entries = new Vector();
    
    public void addPackage(PackageIdentifier pi) {
        this.entries.addElement(pi);
    }
    
    public int indexOf(PackageIdentifier pi) {
        return this.entries.indexOf(pi);
    }
    
    public int size() {
        return this.entries.size();
    }
    
    public byte[] toByteArray() {
        ByteArrayOutputStream bio = new ByteArrayOutputStream();
        DataOutputStream dos = new  DataOutputStream(bio);
        // The count is kept in one byte, so 256 entries would be written as 0.
        byte count = (byte)this.entries.size();
        
        try {
            dos.writeByte(count);
            for (int i = 0; i < this.entries.size(); i++) {
                PackageIdentifier pi = (PackageIdentifier)entries.elementAt(i);
                // The index written is the vector position, the same value indexOf returns.
                dos.writeByte(i);
                dos.writeByte(pi.getAid().getSize());
                dos.write(pi.getAid().toByteArray());
                // DataOutputStream.write(int) emits only the low byte of each version.
                dos.write(pi.getMinorVersion());
                dos.write(pi.getMajorVersion());
                dos.writeShort(pi.getECA());
                int flags = 1;
                dos.writeByte(flags);
            }
            dos.flush();
        } catch (IOException ioe) {
            // Callers get null instead of an exception when writing fails.
            return null;
        }
        return bio.toByteArray();
    }
}
