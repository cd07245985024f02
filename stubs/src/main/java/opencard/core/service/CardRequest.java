/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.service.CardRequest (the framework is not on Maven Central):
 * which card SmartCard.waitForCard waits for: any card, in the given terminal
 * (null: in any registered terminal), to be used through the given card
 * service class.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

public class CardRequest {

    public static final int ANYCARD = 1;

    final CardTerminal terminal;

    /**
     * Stub drops wait and serviceClass; OpenCard keeps both.
     */
    public CardRequest(int wait, CardTerminal terminal, Class<?> serviceClass) {
        this.terminal = terminal;
    }
}
