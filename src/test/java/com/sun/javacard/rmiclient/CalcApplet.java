package com.sun.javacard.rmiclient;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * Card side of the RMI client's tests and README example, run by jcwde: a card RMI applet with
 * one remote object (object ID 1, implementing Calc).
 * <ul>
 * <li>SELECT answers 6F 6E 5E tags, RMI version 02 02, the invoke INS 38 and the initial reference:
 * tag 81, object ID, an empty anticollision string, then with P2 10 the remote interfaces (for
 * proxies), otherwise the class name (for stubs: CalcApplet_Stub).
 * <li>INS 38 invokes a method: object ID, method ID (the first two bytes of the SHA-1 of the
 * anticollision string, name and descriptor), arguments. triple(S)S answers 81 and 3 times its
 * argument; fail(S)V answers 82, 35 (ISOException) and its argument as the reason.
 * </ul>
 */
public class CalcApplet extends Applet {

    private static final byte INVOKE = 0x38;
    private static final short OBJECT_ID = 1;
    private static final short TRIPLE = 0x6F19;
    private static final short FAIL = 0x4688;
    private static final byte ISO_EXCEPTION = 35;
    private static final byte[] PACKAGE = "com/sun/javacard/rmiclient".getBytes();
    private static final byte[] INTERFACE = "Calc".getBytes();
    private static final byte[] CLASS = "CalcApplet".getBytes();

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        // The install parameters start with the AID length byte, then the AID, so the applet
        // registers under the AID it was installed with.
        new CalcApplet().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
        // jcwde installs applets once its port is open, so this line tells a watcher it listens.
        System.out.println("CalcApplet installed");
    }

    public void process(APDU apdu) {
        byte[] buf = apdu.getBuffer();
        // The command data must be received before process reads the object ID at OFFSET_CDATA.
        apdu.setIncomingAndReceive();
        short len;
        if (selectingApplet()) {
            len = initialReference(buf, buf[ISO7816.OFFSET_P2] == 0x10);
        } else if (buf[ISO7816.OFFSET_INS] == INVOKE && Util.getShort(buf, ISO7816.OFFSET_CDATA) == OBJECT_ID) {
            len = invoke(buf);
        } else {
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
            return;
        }
        // The answer is built from offset 0 of the APDU buffer, over the command.
        apdu.setOutgoingAndSend((short) 0, len);
    }

    private static short initialReference(byte[] buf, boolean interfaces) {
        // Bytes 0 to 8 hold three tag and length pairs, the two version bytes and INS, so the
        // reference starts at 9.
        short off = 9;
        buf[off++] = (byte) 0x81;
        off = Util.setShort(buf, off, OBJECT_ID);
        buf[off++] = 0; // anticollision string
        if (interfaces) {
            buf[off++] = 1;
            off = string(buf, off, PACKAGE);
            off = string(buf, off, INTERFACE);
        } else {
            off = string(buf, off, PACKAGE);
            off = string(buf, off, CLASS);
        }
        buf[0] = 0x6F;
        // Each length counts the bytes after it, e.g. off 40 gives 6F 38, 6E 36 and 5E 34.
        buf[1] = (byte) (off - 2);
        buf[2] = 0x6E;
        buf[3] = (byte) (off - 4);
        buf[4] = 0x5E;
        buf[5] = (byte) (off - 6);
        buf[6] = 2; // RMI version 2.2
        buf[7] = 2;
        buf[8] = INVOKE;
        return off;
    }

    private static short string(byte[] buf, short off, byte[] s) {
        buf[off++] = (byte) s.length;
        // arrayCopyNonAtomic returns the offset just past the copied bytes.
        return Util.arrayCopyNonAtomic(s, (short) 0, buf, off, (short) s.length);
    }

    private static short invoke(byte[] buf) {
        // The object ID is at CDATA (checked in process), the method ID at CDATA+2 and the
        // argument at CDATA+4.
        short method = Util.getShort(buf, (short) (ISO7816.OFFSET_CDATA + 2));
        short arg = Util.getShort(buf, (short) (ISO7816.OFFSET_CDATA + 4));
        if (method == TRIPLE) {
            buf[0] = (byte) 0x81;
            // The product is cast to short, so it wraps: -100 gives -300, 11000 gives -32536.
            return Util.setShort(buf, (short) 1, (short) (3 * arg));
        }
        if (method == FAIL) {
            buf[0] = (byte) 0x82;
            buf[1] = ISO_EXCEPTION;
            return Util.setShort(buf, (short) 2, arg);
        }
        ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        // throwIt never returns; this line only satisfies the compiler.
        return 0;
    }
}
