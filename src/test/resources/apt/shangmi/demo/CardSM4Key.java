/*
 * Card-side SM4Key that keeps a 16-byte key, copied byte by byte. A flag is set by setKey and
 * cleared by clearKey, and isInitialized reports it.
 */
package demo;

import javacard.security.CryptoException;
import lorvozo.shangmi.SM4Key;
import lorvozo.shangmi.SMConstant;

public class CardSM4Key implements SM4Key {
    private final byte[] value = new byte[16];
    private boolean set;

    public void setKey(byte[] keyData, short offset) throws CryptoException {
        // Throws ILLEGAL_VALUE when fewer than 16 bytes follow offset; for example, length 20 with
        // offset 5 leaves 15.
        if (keyData.length - offset < value.length) {
            throw new CryptoException(CryptoException.ILLEGAL_VALUE);
        }
        for (short i = 0; i < value.length; i++) {
            value[i] = keyData[offset + i];
        }
        set = true;
    }

    public byte getKey(byte[] keyData, short offset) {
        for (short i = 0; i < value.length; i++) {
            keyData[offset + i] = value[i];
        }
        // Returns the number of bytes written, always 16.
        return (byte) value.length;
    }

    public void clearKey() {
        for (short i = 0; i < value.length; i++) {
            value[i] = 0;
        }
        set = false;
    }

    public boolean isInitialized() {
        return set;
    }

    public byte getType() {
        return SMConstant.KEY_TYPE_SM4;
    }

    public short getSize() {
        return SMConstant.KEY_LENGTH_SM4;
    }
}
