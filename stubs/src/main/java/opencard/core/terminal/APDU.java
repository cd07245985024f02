/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.terminal.APDU (the framework is not on Maven Central), with
 * the members the project calls: an APDU's bytes and their number.
 */
package opencard.core.terminal;

public abstract class APDU {

    private final byte[] bytes;

    protected APDU(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** The APDU as it goes over the wire. */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /** The number of bytes the APDU holds. */
    public int getLength() {
        return bytes.length;
    }

    /** The bytes in hex, separated by blanks. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
