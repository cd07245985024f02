/*
 * Base for named assembly members: keeps modifiers and name, and records a relocated offset that
 * can be read only after relocate has run.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;
import java.lang.reflect.Modifier;

public abstract class MemberInfo2 {
    protected int modifiers;
    protected String name;
    private boolean relocated;
    private int relocatedOffset;

    protected MemberInfo2(final int modifiers, final String name, int line, int column) {
        CardUtils.verify(name != null, "name != null");
        this.modifiers = modifiers;
        this.name = name;
    }

    public final int getModifiers() {
        return this.modifiers;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Can be called again; the last offset wins and the member stays marked relocated.
     */
    public final void relocate(final int absoluteOffset) {
        this.relocatedOffset = absoluteOffset;
        this.relocated = true;
    }
    
    public final boolean isRelocated() {
        return this.relocated;
    }

    /**
     * Fails the verify unless relocate was called first.
     */
    public final int getRelocatedOffset() {
        CardUtils.verify(this.relocated, "!relocated");
        return this.relocatedOffset;
    }

    /**
     * Renders the Java modifier keywords followed by a space and the name.
     */
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append(Modifier.toString(this.modifiers) +
                   " " + this.name);

        return buf.toString();
    }
}
