/*
 * Byte-array helpers that copy byte by byte and write or build big-endian shorts; the copy and
 * setShort return the offset just past the bytes written.
 */
package javacard.framework;

/** Array helpers (test fixture). */
public class Util {
    public static short arrayCopy(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        return arrayCopyNonAtomic(src, srcOff, dest, destOff, length);
    }

    public static short arrayCopyNonAtomic(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        // Copies forward, so if src and dest are the same array with destOff after srcOff,
        // overlapping bytes are read after being overwritten.
        for (short i = 0; i < length; i++) {
            dest[(short) (destOff + i)] = src[(short) (srcOff + i)];
        }
        return (short) (destOff + length);
    }

    public static short makeShort(byte b1, byte b2) {
        // Masking b2 stops sign extension: b1=0x12, b2=(byte)0xFF gives 0x12FF, not -1.
        return (short) (((short) b1 << 8) | ((short) b2 & 0xFF));
    }

    public static short setShort(byte[] bArray, short bOff, short sValue) {
        // High byte first: 0x1234 at bOff 0 stores 0x12, 0x34 and returns 2.
        bArray[bOff] = (byte) (sValue >> 8);
        bArray[(short) (bOff + 1)] = (byte) sValue;
        return (short) (bOff + 2);
    }
}
