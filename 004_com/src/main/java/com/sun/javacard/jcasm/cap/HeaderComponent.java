package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// com.sun.javacard.jcasm.cap.Component
// com.sun.javacard.jcasm.cap.HeaderComponent
//
// This class represents the CAP File Header Component.
//
// The Header Component includes this information:
//      magic (DECAFFED in Hex)-(4bytes)
//      minor version of CAP format (1byte)
//      major version of the CAP format (1byte)
//      flags (1byte).
//      minor version of applet (1 byte)
//      major version of applet (1 byte)
//      aid size (1 byte)
//      aid
//
@SuppressWarnings("PMD")
public class HeaderComponent extends Component {

    public static final int MAGIC = 0xDECAFFED;

    public static final int MAJOR = 2;

    public static final int ACC_INT = 0x01;
    public static final int ACC_EXPORT = 0x02;
    public static final int ACC_APPLET = 0x04;

    protected int major, minor;
    protected int flags;
    protected Aid aid;

    /**
     * Construct a HeaderComponent instance. 
     */
    HeaderComponent(JCPackage pkg, Aid aid, int majorVer, int minorVer, int acc) {
        super(pkg);

        // Versions are written as single bytes, so anything outside 0..255 is rejected here rather
        // than being silently truncated.
        if (aid == null || majorVer < 0 || majorVer > 255 ||
            minorVer < 0 || minorVer > 255) {
            throw new IllegalArgumentException();
        }

        // Tag 1 identifies the Header component.
        super.tag = 1;

        this.aid = aid;
        this.major = majorVer;
        this.minor = minorVer;
        this.flags = acc;
    }

    /**
     * Return the size of the component in bytes.
     */
    @Override
    public int dataSize() {
        if (getParentPackage().is22Package()) {
            // A 2.2 package appends a length byte and the package name bytes to the fixed 10 bytes
            // plus the AID; for example a 7-byte AID and name "a/b" give 10 + 7 + 1 + 3 = 21.
            return 10 + aid.getSize() + 1 + getParentPackage().getName().getBytes().length;
        } else {
            return 10 + aid.getSize();
        }
    }
    
    /**
     * Return a byte array representing the component.
     */
    protected byte[] toByteArray() {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            byte[] b = super.toByteArray();
            dos.write(b, 0, b.length);
            dos.writeInt(MAGIC);

            // The CAP format minor version depends on the package kind: 2 for 2.2 packages, 1
            // otherwise. Emitting name bytes on one side only would break the dataSize match.
            if (getParentPackage().is22Package()) {
                dos.writeByte(2); // Minor
            } else {
                dos.writeByte(1); // Minor
            }
            dos.writeByte(MAJOR); // Major
            dos.writeByte(flags); // flags
            // Package minor comes before major, the reverse of the order in the constructor's
            // arguments.
            dos.writeByte(minor); // Package Minor
            dos.writeByte(major); // Package Major
            dos.writeByte(aid.getSize()); // AID Length
            dos.write(aid.toByteArray()); // AID
            if (getParentPackage().is22Package()) {
                // getBytes uses the platform default charset, so dataSize and this write agree
                // only because both make the same call.
                byte[] packageName = getParentPackage().getName().getBytes();
                dos.writeByte(packageName.length);
                if (packageName.length > 0)
                    dos.write(packageName);
            }
            dos.flush();

        } catch (IOException ioe) {
            return null;
        }

        assert(this.size() == bos.size()) : "size() != bos.size()";

        return bos.toByteArray();
    }

    /**
     * Return a string representation of the component.
     */
    public String toString() {

        StringBuffer s = new StringBuffer();

        s.append(super.toString());
        s.append("Magic: " + Msg.toHexString(MAGIC) + Msg.eol);
        if (getParentPackage().is22Package()) {
            s.append("Minor: " + Msg.toHexString((byte) 2) + 
                     Msg.eol);
        } else {
            s.append("Minor: " + Msg.toHexString((byte) 1) + 
                     Msg.eol);
        }
        s.append("Major: " + Msg.toHexString((byte) MAJOR) + Msg.eol);
        s.append("Flags: " + Msg.toHexString((byte) flags) + Msg.eol);
        s.append("Package Minor: " + Msg.toHexString((byte) minor) + Msg.eol);
        s.append("Package Major: " + Msg.toHexString((byte) major) + Msg.eol);
        s.append("Package AID Length: " + aid.getSize() + Msg.eol);
        s.append("Package AID: " + aid.toString() + Msg.eol);

        return s.toString();
    }
}
