/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.terminal.CommandAPDU (the framework is not on Maven Central):
 * a command APDU built from its bytes.
 */
package opencard.core.terminal;

public class CommandAPDU extends APDU {

    public CommandAPDU(byte[] bytes) {
        super(bytes);
    }
}
