package com.sun.javacard.jcasm;

/**
 * A token of the source file, with its text and position.
 */

public final class SourceToken {

    /**
     * The matched text of this token.
     */
    public String text;

    /**
     * The line number of this token.
     */
    public int lineNumber;

    /**
     * The offset where the token begins, with respect to
     * the current source file being processed
     */
    public int startOffset;

    /**
     * The offset where the token ends, with respect to
     * the current source file being processed
     */
    public int endOffset;

    /**
     * Link to the following token, so tokens can form a singly linked list.
     */
    public SourceToken next;

    /**
     * Returns the matched text associated with this instance.
     *
     * @return the matched text
     */
    public final String toString() {
        return text;
    }
}
