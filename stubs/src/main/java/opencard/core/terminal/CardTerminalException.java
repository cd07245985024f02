/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.terminal.CardTerminalException (the framework is not on
 * Maven Central): a card terminal failed.
 */
package opencard.core.terminal;

public class CardTerminalException extends Exception {

    public CardTerminalException(String message) {
        super(message);
    }
}
