/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.terminal.CardTerminalFactory (the framework is not on Maven
 * Central): creates the card terminals one entry of the settings names
 * ({name, type, address...}) and adds them to the registry.
 */
package opencard.core.terminal;

public interface CardTerminalFactory {

    void createCardTerminals(CardTerminalRegistry ctr, String[] terminalInfo)
        throws CardTerminalException, TerminalInitException;
}
