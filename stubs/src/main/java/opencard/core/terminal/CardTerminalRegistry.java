/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.terminal.CardTerminalRegistry (the framework is not on Maven
 * Central): the one registry of card terminals. Adding a terminal opens it,
 * removing it closes it; poll() asks each registered Pollable for its cards.
 */
package opencard.core.terminal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class CardTerminalRegistry {

    private static final CardTerminalRegistry registry = new CardTerminalRegistry();

    private final List<CardTerminal> terminals = new ArrayList<>();
    private final List<Pollable> pollables = new ArrayList<>();

    private CardTerminalRegistry() {
    }

    public static CardTerminalRegistry getRegistry() {
        return registry;
    }

    /** Opens the terminal and registers it. */
    public synchronized void add(CardTerminal terminal) throws CardTerminalException {
        terminal.open();
        terminals.add(terminal);
    }

    /** Closes the terminal and drops it. */
    public synchronized void remove(CardTerminal terminal) throws CardTerminalException {
        terminals.remove(terminal);
        terminal.close();
    }

    public synchronized Enumeration<CardTerminal> getCardTerminals() {
        return Collections.enumeration(new ArrayList<>(terminals));
    }

    public synchronized void addPollable(Pollable p) {
        pollables.add(p);
    }

    public synchronized void removePollable(Pollable p) {
        pollables.remove(p);
    }

    /** Polls every registered Pollable once. */
    public synchronized void poll() throws CardTerminalException {
        for (Pollable p : new ArrayList<>(pollables)) {
            p.poll();
        }
    }
}
