/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.terminal.TerminalInitException (the framework is not on
 * Maven Central): a card terminal could not be created from its settings.
 */
package opencard.core.terminal;

public class TerminalInitException extends CardTerminalException {

    public TerminalInitException(String message) {
        super(message);
    }
}
