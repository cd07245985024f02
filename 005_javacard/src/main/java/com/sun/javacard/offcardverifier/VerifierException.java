package com.sun.javacard.offcardverifier;

/**
 * The verifier error thrown by this part's class-file and component readers: unchecked, its
 * message is the text of a key in Messages formatted with the given arguments, as VerifierError.
 */
public class VerifierException extends VerifierError {

    /**
     * The key and arguments go unchanged to VerifierError, which formats the message.
     */
    public VerifierException(String key, Object... args) {
        super(key, args);
    }
}
