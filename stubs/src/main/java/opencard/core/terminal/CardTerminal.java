/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.terminal.CardTerminal (the framework is not on Maven
 * Central): a card reader with slots, named and typed by the settings. A
 * subclass opens and closes the connection to the reader, reports whether a
 * card is in a slot, sends APDUs to it, and tells of cards inserted and
 * removed (cardInserted, cardRemoved) when polled.
 */
package opencard.core.terminal;

public abstract class CardTerminal {

    private final String name;
    private final String type;
    private final String address;
    /** Per slot: a card was reported inserted and not removed since. */
    private boolean[] cards = new boolean[0];

    protected CardTerminal(String name, String type, String address) throws CardTerminalException {
        this.name = name;
        this.type = type;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    /** The number of slots. */
    public int getSlots() {
        return cards.length;
    }

    protected void addSlots(int count) {
        boolean[] more = new boolean[cards.length + count];
        System.arraycopy(cards, 0, more, 0, cards.length);
        cards = more;
    }

    protected void cardInserted(int slotID) {
        cards[slotID] = true;
    }

    protected void cardRemoved(int slotID) {
        cards[slotID] = false;
    }

    /** True once the last poll reported a card in the slot. */
    public boolean cardReported(int slotID) {
        return cards[slotID];
    }

    public abstract void open() throws CardTerminalException;

    public abstract void close() throws CardTerminalException;

    public abstract boolean isCardPresent(int slotID) throws CardTerminalException;

    protected abstract ResponseAPDU internalSendAPDU(int slotID, CommandAPDU capdu, int ms)
        throws CardTerminalException;

    /** Sends the command to the card in the slot and returns its response. */
    public final ResponseAPDU sendAPDU(int slotID, CommandAPDU capdu, int ms) throws CardTerminalException {
        if (!isCardPresent(slotID)) {
            throw new CardTerminalException("no card in slot " + slotID + " of " + name);
        }
        return internalSendAPDU(slotID, capdu, ms);
    }

    public String toString() {
        return "CardTerminal " + name + " (" + type + " at " + address + ", " + cards.length + " slot(s))";
    }
}
