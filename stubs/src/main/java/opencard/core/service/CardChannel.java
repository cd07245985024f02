/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.service.CardChannel (the framework is not on Maven Central):
 * the path of APDUs to the card in one slot of a terminal.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class CardChannel {

    private final CardTerminal terminal;
    private final int slotID;

    CardChannel(CardTerminal terminal, int slotID) {
        this.terminal = terminal;
        this.slotID = slotID;
    }

    /** Sends the command to the card and returns its response (data, then SW1 SW2). */
    public ResponseAPDU sendCommandAPDU(CommandAPDU command) throws CardTerminalException {
        return terminal.sendAPDU(slotID, command, 0);
    }
}
