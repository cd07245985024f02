package javacard.framework;

/** The command and response buffer of one exchange (test fixture). */
public final class APDU {
    private byte[] buffer = new byte[261];
    private short outLength;

    public byte[] getBuffer() {
        return buffer;
    }

    public short setIncomingAndReceive() {
        // Lc is read unsigned: byte 0x80 gives 128, not -128.
        return (short) (buffer[ISO7816.OFFSET_LC] & 0xFF);
    }

    public void setOutgoingAndSend(short bOff, short len) {
        // Moves the response to offset 0 and records its length.
        Util.arrayCopyNonAtomic(buffer, bOff, buffer, (short) 0, len);
        outLength = len;
    }
}
