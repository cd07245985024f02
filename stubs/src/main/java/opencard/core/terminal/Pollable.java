/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.terminal.Pollable (the framework is not on Maven Central): a
 * terminal that reports card insertion and removal when the registry polls it.
 */
package opencard.core.terminal;

public interface Pollable {

    void poll() throws CardTerminalException;
}
