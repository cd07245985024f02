/*
 * Builds the applet component, where each registered entry pairs an applet AID with the relocated
 * offset of its resolved install method. While no entry is registered, the component reports a
 * size of zero and serializes to null. Otherwise serialization writes the inherited header, a
 * one-byte count and then each entry's bytes in registration order. It then checks that the number
 * of bytes written matches the computed total size.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.PackageEntry;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class AppletComponent extends Component {

    private Vector installEntries;

    AppletComponent(CapPackage pkg) {
        super(pkg);
        installEntries = new Vector();
    }

    /**
     * Reads the install offset at this point, so the referenced entry must already be resolved and
     * relocated when this is called.
     */
    final void addInstall(PackageEntry ae) {
        installEntries.addElement(new InstallEntry(ae.getAid(), ae
        .getResolved().getRelocatedOffset()));
    }

    // override to return 0 if no applets registered
    @Override
    public final int getTotalSize() {
        if (installEntries.size() == 0)
            return 0;
        else
            return super.getTotalSize();
    }

    @Override
    public final int getDataSize() {

        // The data is one count byte plus each entry's length; for example, two entries with
        // 5-byte AIDs take 1 + 8 + 8 = 17 bytes.
        if (installEntries.size() == 0)
            return 0;
        // count byte
        int len = 1;
        for (Enumeration e = installEntries.elements(); e.hasMoreElements();) {
            len += ((InstallEntry) e.nextElement()).getLength();
        }
        return len;
    }

    final int getEntryCount() {
        return installEntries.size();
    }

    @Override
    protected final byte[] toBytes() {

        // Null here means an empty component, whereas the null returned in the catch below means a
        // write failure.
        if (getTotalSize() == 0)
            return null; // don't bother, no entries

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            byte b[] = super.toBytes(); // Component.toBytes()
            dos.write(b, 0, b.length);
            // The count is written as a single byte, ahead of the entries, as getDataSize assumes.
            dos.writeByte(installEntries.size());

            for (Enumeration e = installEntries.elements(); e.hasMoreElements();) {
                InstallEntry ie = (InstallEntry) e.nextElement();
                b = ie.toBytes();
                dos.write(b, 0, b.length);
            }
            dos.flush();
        } catch (IOException ioe) {
            return null;
        }

        // Fails when the header plus entries written differ from getTotalSize, which happens if an
        // entry's getLength disagrees with its own encoding.
        CardUtils.requireCondition2(getTotalSize() == bos.size(),
                "size() != bos.size()");

        return bos.toByteArray();
    }

    @Override
    public final String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append(super.toString()); // tag and size
        sb.append("Count: " + installEntries.size() + Formatter.lineSeparator);
        // one line per install entry
        for (Enumeration e = installEntries.elements(); e.hasMoreElements();) {
            InstallEntry ie = (InstallEntry) e.nextElement();
            sb.append(ie.toString() + Formatter.lineSeparator);
        }
        return sb.toString();
    }

}
