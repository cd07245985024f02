/*
 * Parses the hex AID argument, opens the card through ApduIOCardAccessor, selects the applet with
 * the proxy factory, then calls triple(14) and fail(0x6985) and prints the result and the
 * ISOException reason. The card is closed in finally, so the power-down happens even when a call
 * throws.
 */
package com.sun.javacard.rmiclient;

import com.sun.javacard.clientlib.ApduIOCardAccessor;
import com.sun.javacard.javax.smartcard.rmiclient.JavaCardRMIConnect;
import com.sun.javacard.ocfrmiclientimpl.JCCardProxyFactory;
import javacard.framework.ISOException;

/** The README's example: calls CalcApplet's remote object on the card the jcclient settings name. */
public class CalcClient {

    public static void main(String[] args) throws Exception {
        // Each pair of hex digits is one byte, so the 18 digits A00000006203010C01 give 9 bytes; a
        // trailing odd digit is dropped.
        byte[] aid = new byte[args[0].length() / 2];
        for (int i = 0; i < aid.length; i++) {
            aid[i] = (byte) Integer.parseInt(args[0].substring(2 * i, 2 * i + 2), 16);
        }
        ApduIOCardAccessor card = new ApduIOCardAccessor(); // connects and powers up
        try {
            JavaCardRMIConnect rmi = new JavaCardRMIConnect(card);
            rmi.selectApplet(aid, new JCCardProxyFactory());
            Calc calc = (Calc) rmi.getInitialReference();
            System.out.println("triple(14) = " + calc.triple((short) 14));
            try {
                calc.fail((short) 0x6985);
            } catch (ISOException e) {
                // Masking with 0xFFFF prints the short 0x6985, which is negative, as 6985 rather
                // than ffff6985.
                System.out.println("fail: ISOException, reason " + Integer.toHexString(e.getReason() & 0xFFFF));
            }
        } finally {
            card.closeCard(); // powers down
        }
    }
}
