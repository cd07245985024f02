package com.sun.javacard.jcwde;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

/**
 * A small applet for jcwde: INS 0x10 answers its command data followed by the number of commands
 * it has processed since it was selected (kept in a clear-on-deselect transient array); any other
 * INS answers 6D00.
 */
public class EchoApplet extends Applet {

    private final byte[] count = JCSystem.makeTransientByteArray((short) 1, JCSystem.CLEAR_ON_DESELECT);

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        // bArray[bOffset] is the AID length and the AID follows it, as the install parameters are
        // laid out.
        new EchoApplet().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
        // jcwde installs applets once its port is open, so this line tells a watcher it listens.
        System.out.println("EchoApplet installed");
    }

    public void process(APDU apdu) {
        byte[] buf = apdu.getBuffer();
        // The count is raised before the select check, so SELECT counts too; the first echo after
        // it answers 2.
        count[0]++;
        if (selectingApplet()) {
            return;
        }
        if (buf[ISO7816.OFFSET_INS] != 0x10) {
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
        short len = apdu.setIncomingAndReceive();
        // The count goes right after the echoed data, so the reply is len + 1 bytes.
        buf[ISO7816.OFFSET_CDATA + len] = count[0];
        apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, (short) (len + 1));
    }
}
