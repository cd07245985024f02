/*
 * Turns an AID written as a URI of the form //aid/RID/PIX into raw bytes, and formats those bytes
 * as hex. getAIDAsByteArray strips the prefix and splits at the last slash. It then has
 * getByteArrayForString decode both halves into one shared array, and getAsPrintableHex formats
 * that array.
 */
package com.sun.javacard.packager.util;

public class AIDUtils {
    final private static String aidAuthority = "//aid/";

    public static byte[] getAIDAsByteArray(String URIString) {

        // The prefix match ignores case, so "//AID/" is accepted too; any other prefix gives null.
        if (!URIString.toUpperCase().startsWith(aidAuthority.toUpperCase()))
            return null;

        String aidStr = URIString.substring(aidAuthority.length());

        int idx = aidStr.lastIndexOf('/');

        String RID = aidStr.substring(0, idx);
        String PIX = aidStr.substring(idx + 1);

        // Example: "//aid/0102030405/0A0B" gives RID "0102030405" and PIX "0A0B", so the array
        // holds 5 + 2 = 7 bytes.
        byte[] aid = new byte[(RID.length() / 2) + (PIX.length() / 2)];

        // The returned offset is where the PIX bytes begin.
        int from = getByteArrayForString(RID, aid, 0);
        from = getByteArrayForString(PIX, aid, from);

        return aid;
    }

    public static int getByteArrayForString(String aidStr, byte[] aid, int offset) {

        if (aidStr.length() % 2 != 0) {
            System.out.println("Invalid hexadecimal number  "+ aidStr );
            throw new NumberFormatException();
        }

        for (int i = 0; i < (aidStr.length()); i = i+2) {

            String str = aidStr.substring(i, i+2);

            // Each pair of hex digits becomes one byte, and the offset advances by one per pair.
            aid[offset++] = (byte) Integer.parseInt(str, 16);
        }

        return offset;
    }

    public static String getAsPrintableHex(String URIString) {

        byte[] aid = getAIDAsByteArray(URIString);
        int aint;
        StringBuffer buffer = new StringBuffer();
        buffer.append("0x");
        // Masking to 0..255 keeps bytes above 0x7F from printing sign-extended, and values below
        // 16 get a leading zero, for example 0x0a.
        aint = aid[0] & 0xff;
        if (aint < 16) {
            buffer.append("0");
        }
        buffer.append(Integer.toHexString(aint));

        for (int i = 1; i < aid.length; i++) {
            buffer.append(":");
            buffer.append("0x");
            aint = aid[i] & 0xff;
            if (aint < 16) {
                buffer.append("0");
            }
            buffer.append(Integer.toHexString(aint));
        }
        return buffer.toString();
    }
}
