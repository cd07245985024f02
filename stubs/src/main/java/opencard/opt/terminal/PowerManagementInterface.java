/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.opt.terminal.PowerManagementInterface (the framework is not on
 * Maven Central): a terminal that powers the card in a slot up and down.
 */
package opencard.opt.terminal;

import opencard.core.terminal.CardTerminalException;

public interface PowerManagementInterface {

    void powerUpCard(int slotID, int timeout) throws CardTerminalException;

    void powerDownCard(int slotID, int timeout) throws CardTerminalException;
}
