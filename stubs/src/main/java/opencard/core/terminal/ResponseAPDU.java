/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.terminal.ResponseAPDU (the framework is not on Maven
 * Central): a response APDU, its data followed by SW1 SW2.
 */
package opencard.core.terminal;

public class ResponseAPDU extends APDU {

    public ResponseAPDU(byte[] bytes) {
        super(bytes);
    }
}
