/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.terminal.CardID (the framework is not on Maven Central): a
 * card identified by its answer to reset.
 */
package opencard.core.terminal;

public class CardID {

    private final byte[] atr;

    public CardID(byte[] atr) {
        this.atr = atr.clone();
    }

    /** "CardID ATR: " and the ATR in hex. */
    public String toString() {
        StringBuilder sb = new StringBuilder("CardID ATR:");
        for (byte b : atr) {
            sb.append(String.format(" %02X", b & 0xFF));
        }
        return sb.toString();
    }
}
