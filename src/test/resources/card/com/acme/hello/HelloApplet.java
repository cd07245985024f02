/*
 * Sample applet in which INS 0x10 copies the command data to offset 0, sends it back and counts
 * the echo. INS 0x20 sends that count as two bytes, and any other INS throws SW_INS_NOT_SUPPORTED.
 */
package com.acme.hello;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/** Echoes the command data back (INS 0x10) and counts the echoes (INS 0x20) (sample applet). */
public class HelloApplet extends Applet {
    private short echoes;

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new HelloApplet().register();
    }

    public void process(APDU apdu) {
        // While selectingApplet reports a selection, the command is not dispatched.
        if (selectingApplet()) {
            return;
        }
        byte[] buf = apdu.getBuffer();
        switch (buf[ISO7816.OFFSET_INS]) {
        case 0x10:
            // The length comes from the Lc byte masked with 0xFF, so it lies in 0 to 255.
            short len = apdu.setIncomingAndReceive();
            Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, buf, (short) 0, len);
            // echoes is a short, so after 32767 echoes it wraps to -32768.
            echoes++;
            apdu.setOutgoingAndSend((short) 0, len);
            return;
        case 0x20:
            Util.setShort(buf, (short) 0, echoes);
            apdu.setOutgoingAndSend((short) 0, (short) 2);
            return;
        default:
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }
}
