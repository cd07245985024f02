package com.sun.javacard.jpcsclite;

/**
 * A command APDU as the bytes sent to the card through {@link Card#Transmit(APDU)}.
 */
public class APDU {

    private final byte[] buffer;
    private final int length;

    /**
     * @param buffer the command bytes (header, Lc and data, Le)
     * @param length how many bytes of buffer are the command
     */
    public APDU(byte[] buffer, int length) {
        this.buffer = buffer;
        // length may be smaller than buffer.length, and only the first length bytes are the
        // command. The array is kept, not copied.
        this.length = length;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }

    /**
     * The bytes as two-digit hex numbers separated by blanks, e.g. "3b 00 ff".
     */
    public static String byteArrayHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer(3 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0)
                sb.append(' ');
            // Masking the shifted value drops the sign extension of negative bytes: (byte) 0xF3
            // gives 'f', then '3'.
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
