/*
 * Holds an applet's AID, name and install method name. The install method is later resolved to a
 * JCMethod and given a short address, and toByteArray writes the AID and that address as one
 * record.
 */
package com.sun.javacard.jcasm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AppletDeclarator {

    protected Aid aid;
    protected String name;
    protected String installMethod;
    protected short installMethodAddr;
    protected JCMethod resolvedTo;

    public AppletDeclarator(Aid aid, String installMethod, String name) {
        this.aid = aid;
        this.installMethod = installMethod;
        this.name = name;
    }

    public Aid getAid() {
        return aid;
    }

    public String getName() {
        return name;
    }

    public String getInstallMethodName() {
        return installMethod;
    }

    public void setInstallMethodAddr(short addr) {
        installMethodAddr = addr;
    }

    public short getInstallMethodAddr() {
        return installMethodAddr;
    }

    public void resolve(JCMethod method) {
        resolvedTo = method;
    }

    /**
     * Needs an earlier resolve(JCMethod) call; with assertions enabled a missing call fails here,
     * otherwise null comes back.
     */
    public JCMethod resolve() {
        assert (resolvedTo != null) : "resolvedTo != null";
        return resolvedTo;
    }

    /**
     * Layout is one AID length byte, the AID bytes, then the install address as two big-endian
     * bytes; a 5-byte AID gives 8 bytes. On an IOException an empty array is returned.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(aid.getSize());
            dos.write(aid.toByteArray());
            // Stays 0 unless setInstallMethodAddr was called first.
            dos.writeShort(installMethodAddr);
            dos.flush();
        } catch (IOException e) {
            return new byte[0];
        }
        return bos.toByteArray();
    }
}
