package com.sun.javacard.converter.util;

import com.sun.javacard.converter.ConverterException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Byte utility class
 */
public final class ByteUtil {
    
    private static ResourceBundle messages =
            ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");
    
    /**
     * Converts a unsigned byte to a string that represents it in hex
     */
    private static String toHexByte(byte b) {
        // No zero padding, so 0x05 prints as "0x5" and 0xAB as "0xAB".
        return ("0x" +
                Integer.toHexString(b & 0xFF).toUpperCase());
    }
    
    /**
     * Converts an integer to a 8-character hex string left-padded with zero
     */
    public static final String toPaddedHex(int value) {
        // Masking to a long prints negative ints as unsigned, e.g. -1 gives "FFFFFFFF".
        String s = Long.toHexString(value & 0xFFFFFFFFL).toUpperCase();
        int i = 8 - s.length();
        StringBuffer buf = new StringBuffer();
        // The loop exits only at exactly zero; s never exceeds 8 characters, so i is never
        // negative.
        while (i != 0) {
            buf.append("0");
            i--;
        }
        buf.append(s);
        return buf.toString();
    }
    
    /**
     * Converts an array of bytes to a string of bytes, each byte represented
     * in hex and separated by some string
     *
     * @param b     the bytes array
     * @param delim the string used to separate each byte in the output
     *
     * @return the hex bytes
     */
    public static final String joinHex(byte[] b, String delim) {
        StringBuffer buf = new StringBuffer();
        int i = 0;
        // The first byte is read without a length check, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        buf.append(toHexByte(b[i]));
        for (i = 1; i < b.length; i++) {
            buf.append(delim);
            buf.append(toHexByte(b[i]));
        }
        return buf.toString();
    }
    
    /**
     * Parses a string of hex bytes into a byte array
     *
     * @param str   the hex bytes string
     * @param delim the string used to separate each byte in the string
     *
     * @return the parsed byte array
     *
     * @exception ConverterException  if the string contains a number that is
     *                                greater than 0xFF (255)
     */
    public static byte[] parseHexBytes(String str, String delim)
            throws ConverterException {
        String[] parts = splitTokens(str, delim);
        byte[] bb = new byte[parts.length];
        
        for (int i = 0; i < parts.length; i++) {
            // Integer.decode accepts "0x", "#" and leading "0" prefixes; a malformed token throws
            // NumberFormatException.
            bb[i] = Integer.decode(parts[i]).byteValue();
            // Only values above 255 are rejected; negative values such as "-1" pass and are stored
            // as their low byte.
            if (Integer.decode(parts[i]).intValue() > 255) {
                throw new ConverterException(messages.getString("other.2"));
            }
        }
        return bb;
    }
    
    /**
     * Splits a string into tokens
     *
     * @param s     the string
     * @param delim the string used to separate each part in the string
     *
     * @return an array of strings
     */
    public static String[] splitTokens(String s, String delim) {
        // Every character of delim is a separator and empty tokens are skipped, so "1,,2" gives
        // two parts.
        StringTokenizer st = new StringTokenizer(s, delim);
        String[] parts = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            parts[i++] = st.nextToken();
        }
        return parts;
    }
    
    /**
     * Returns a short value that is the first two bytes of the SHA-1 digest
     * of the given string with UTF-8 encoding.  In the case of an IOException
     * -1 is returned.
     */
    public static final short shortHash(String s) {
        short hash;
        try {
            byte[] digest = MessageDigest.getInstance("SHA").digest(
                    s.getBytes("UTF-8"));
            if (digest.length >= 2)
                hash = (short) ((digest[0] << 8) | (digest[1] & 0xFF));
            else
                hash = -1;
        } catch (IOException ioe) {
            hash = -1;
        } catch (NoSuchAlgorithmException e) {
            // SHA is a required JDK algorithm, so this is treated as an environment failure rather
            // than a conversion error.
            throw new SecurityException(e.getMessage());
        }
        return hash;
    }
    
}
