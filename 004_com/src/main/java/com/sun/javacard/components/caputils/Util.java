/*
 * Converts between big-endian byte arrays and short or int values, compares byte arrays element by
 * element, and prints bytes as hex.
 */
package com.sun.javacard.components.caputils;

public class Util {

    /**
     * Big-endian order, so 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] getShortBytes(short val) {
        byte bytes[] = new byte[2];
        bytes[0] = (byte) ((val & 0xFF00) >> 8);
        bytes[1] = (byte) (val & 0xFF);
        return bytes;
    }

    public static byte[] getIntBytes(int val) {
        byte bytes[] = new byte[4];
        bytes[0] = (byte) ((val & 0XFF000000) >> 24);
        bytes[1] = (byte) ((val & 0XFF0000) >> 16);
        bytes[2] = (byte) ((val & 0XFF00) >> 8);
        bytes[3] = (byte) (val & 0XFF);
        return bytes;
    }

    public static short makeShort(byte b1, byte b2) {
        // b2 is masked so its sign bit does not spread into the high byte: 0x12 and (byte) 0x80
        // give 0x1280.
        return (short) (((short) b1 << 8) + ((short) b2 & 0x00FF));
    }

    public static final int makeInt(byte b1, byte b2, byte b3, byte b4) {
        // b1 needs no mask, because shifting by 24 drops its sign-extended bits.
        return (b1 << 24) | ((b2 << 16) & 0x00FF0000) | ((b3 << 8) & 0x0000FF00) | (b4 & 0x000000FF);
    }

    public static final boolean compareByteArrays(byte a1[], byte a2[]) {
        // A null array throws NullPointerException.
        if (a1.length != a2.length) {
            return false;
        }
        for (int i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i]) {
                return false;
            }
        }
        return true;
    }

    public static void printArray(String msg, byte buf[], int size) {
        System.out.print(msg);
        String s = null;
        // size must not exceed buf.length.
        for (int i = 0; i < size; i++) {
            short val = (short) (buf[i] & 0xFF);
            // Pads a single hex digit, so 10 prints as 0x0a.
            if (val < 0x10) {
                s = "0x0" + Integer.toHexString(val);
            } else {
                s = "0x" + Integer.toHexString(val);
            }
            System.out.print(s + " ");
        }
        System.out.println();
    }
}
