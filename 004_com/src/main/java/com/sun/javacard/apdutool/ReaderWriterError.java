package com.sun.javacard.apdutool;

/**
 * Ends a script run: a script error, or a failure on the link to the card.
 */
public class ReaderWriterError extends RuntimeException {

    /**
     * Unchecked, so it can end a run from any depth without throws clauses.
     */
    public ReaderWriterError(String message) {
        super(message);
    }
}
