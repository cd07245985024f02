/*
 * Holds one applet install record, made of an AID and an install method offset, and writes it as a
 * length byte, the AID bytes and a big-endian 16-bit offset.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Aid;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class InstallEntry {

    private Aid aid;
    /** install method offset */
    private int install_offset;

    InstallEntry(Aid aid, int off) {
        this.aid = aid;
        this.install_offset = off;
    }

    /**
     * For example, a 5-byte AID gives 1 + 5 + 2 = 8 bytes, and this value must match what toBytes
     * writes.
     */
    final int getLength() {
        // AID length, aid bytes, install offset
        return (1 + aid.getSize() + 2);
    }

    final byte[] toBytes() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // u1 AID_length
            // u1* AID[AID_length]
            dos.writeByte(aid.getSize());
            byte[] b = aid.toByteArray();
            dos.write(b, 0, b.length);

            // u2 install_method_offset
            dos.writeShort(install_offset);

            dos.flush();
        } catch (IOException e) {
            // Null means the write failed, and no partial record is returned.
            return null;
        }
        return baos.toByteArray();
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("AID_length: " + aid.getSize());
        sb.append(", AID: " + aid.toString());
        sb.append(", install_method_offset: " + install_offset);
        return sb.toString();
    }

}
