/*
 * STAND-IN, not part of the project: the installer applet of a card, the applet
 * (AID A0 00 00 00 62 03 01 08 01) that the deploycap Ant task selects before it
 * sends the load commands scriptgen wrote. jcwde runs applets as Java classes
 * and cannot load a CAP file, so this one takes a load as far as the commands go:
 *   INS B0 begins a load;
 *   INS B2 brings one block of the CAP's components, P1P2 numbering the blocks
 *          from 0 (a block out of turn, or before a begin, answers 6986);
 *   INS BC ends the load and answers the AID of the package loaded, read from the
 *          Header component that comes first (tag 1, magic DECAFFED); without a
 *          whole Header it answers 6A80.
 * All with CLA 80; any other INS answers 6D00.
 *
 * In jcwde's config file: cardinstaller.InstallerApplet 0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x08:0x01
 */
package cardinstaller;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class InstallerApplet extends Applet {

    /** Header component: tag, size, magic, CAP versions, flags, package versions, AID length, AID (up to 16). */
    private static final short AID_LENGTH = 12;
    private final byte[] header = new byte[AID_LENGTH + 1 + 16];
    /** Bytes received since the begin command, or -1 when no load is open. */
    private int received = -1;
    private short nextBlock;

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new InstallerApplet().register(bArray, (short) (bOffset + 1), bArray[bOffset]);
    }

    public void process(APDU apdu) {
        if (selectingApplet()) {
            return;
        }
        byte[] buf = apdu.getBuffer();
        switch (buf[ISO7816.OFFSET_INS]) {
        case (byte) 0xB0:
            received = 0;
            nextBlock = 0;
            return;
        case (byte) 0xB2:
            if (received < 0 || Util.getShort(buf, ISO7816.OFFSET_P1) != nextBlock) {
                ISOException.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);
            }
            short lc = (short) (buf[ISO7816.OFFSET_LC] & 0xFF);
            short len = apdu.setIncomingAndReceive();
            while (len < lc) {
                len += apdu.receiveBytes((short) (ISO7816.OFFSET_CDATA + len));
            }
            if (received < header.length) {
                Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, header, (short) received,
                        (short) Math.min(len, header.length - received));
            }
            received += len;
            nextBlock++;
            return;
        case (byte) 0xBC:
            if (received < 0) {
                ISOException.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);
            }
            int loaded = received;
            received = -1;
            short aidLength = header[AID_LENGTH];
            if (loaded <= AID_LENGTH || header[0] != 1 || Util.getShort(header, (short) 3) != (short) 0xDECA
                    || Util.getShort(header, (short) 5) != (short) 0xFFED || aidLength < 5 || aidLength > 16
                    || loaded < AID_LENGTH + 1 + aidLength) {
                ISOException.throwIt((short) 0x6A80);
            }
            Util.arrayCopyNonAtomic(header, (short) (AID_LENGTH + 1), buf, (short) 0, aidLength);
            apdu.setOutgoingAndSend((short) 0, aidLength);
            return;
        default:
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }
}
