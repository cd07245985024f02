/*
 * Exception that carries a CAP attribute, read back through getAttribute(); isReplaceable()
 * reports a flag that starts as true.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.attributes.Attribute;

public final class ReplacementException extends Exception {

    private Attribute attribute;
    private int position = 0;
    private boolean replaceable = true;

    public final boolean isReplaceable() {
        return replaceable;
    }

    public ReplacementException(Attribute attribute) {
        this.attribute = attribute;
        this.position = 0;
    }

    public final Attribute getAttribute() {
        return attribute;
    }
}
