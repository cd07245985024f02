package javacard.framework;

/** An application identifier (test fixture). */
public final class AID {
    private byte[] aid;

    public AID(byte[] bArray, short offset, byte length) {
        aid = new byte[length];
        Util.arrayCopy(bArray, offset, aid, (short) 0, length);
    }

    public byte getBytes(byte[] dest, short offset) {
        Util.arrayCopy(aid, (short) 0, dest, offset, (short) aid.length);
        return (byte) aid.length;
    }
}
