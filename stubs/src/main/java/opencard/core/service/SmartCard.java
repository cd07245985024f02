/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.service.SmartCard (the framework is not on Maven Central): a
 * card in a slot of a registered terminal, found by waitForCard, on which
 * card services are created; shutdown closes every registered terminal.
 */
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;

public class SmartCard {

    private final CardChannel channel;

    private SmartCard(CardTerminal terminal, int slotID) {
        channel = new CardChannel(terminal, slotID);
    }

    /**
     * Polls the registered terminals until one (the request's, if it names
     * one) reports a card, and returns that card.
     */
    public static SmartCard waitForCard(CardRequest request) throws CardTerminalException, InterruptedException {
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        while (true) {
            registry.poll();
            for (Enumeration<CardTerminal> e = registry.getCardTerminals(); e.hasMoreElements();) {
                CardTerminal terminal = e.nextElement();
                if (request.terminal != null && request.terminal != terminal) {
                    continue;
                }
                for (int slot = 0; slot < terminal.getSlots(); slot++) {
                    if (terminal.cardReported(slot)) {
                        return new SmartCard(terminal, slot);
                    }
                }
            }
            Thread.sleep(100);
        }
    }

    /** A new service of the class (which has a public no-argument constructor) on this card. */
    public CardService getCardService(Class<?> serviceClass, boolean block) throws ReflectiveOperationException {
        // Unlike OpenCard, which obtains services through its card service registry, this stub
        // constructs the class directly and ignores block.
        CardService service = (CardService) serviceClass.getConstructor().newInstance();
        service.setCard(this);
        return service;
    }

    CardChannel getChannel() {
        return channel;
    }

    /** Closes and drops every registered terminal. */
    public static void shutdown() throws CardTerminalException {
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        for (Enumeration<CardTerminal> e = registry.getCardTerminals(); e.hasMoreElements();) {
            registry.remove(e.nextElement());
        }
    }
}
