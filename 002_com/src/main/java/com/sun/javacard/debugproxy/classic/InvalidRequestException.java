package com.sun.javacard.debugproxy.classic;

/**
 * A request the proxy cannot answer; the code goes back to the IDE as the JDWP error code.
 */
public class InvalidRequestException extends RuntimeException {

    private final short code;

    public InvalidRequestException(int code) {
        super("JDWP error " + code);
        this.code = (short) code;
    }

    public InvalidRequestException(short code, String message) {
        super(message);
        this.code = code;
    }

    public InvalidRequestException(short code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public short getCode() {
        return code;
    }
}
