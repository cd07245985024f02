/*
 * Holds a class's public or package method table as an ordered list of method names and resolves
 * them to MethodInfo objects. Names before baseIndex belong to inherited slots and are skipped;
 * each later name is looked up in the owner class and then up its superclass chain, and is kept
 * only when its type index agrees with its slot. Unresolved, static or misplaced entries leave a
 * null in the methods array, which containsMethod and MethodEnumerator tolerate. computeStart
 * derives a package table's first slot from the superclass tables.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

public final class MethodTable {
    private Vector names;
    private boolean isPublic;
    /**
     * Only assigned true in this class, so baseIndex applies to every count and skip.
     */
    private boolean hasBase = true;
    private ClassInfo owner;
    private int baseIndex;
    private MethodInfo[] methods;
    /**
     * -1 marks computeStart's result as not yet computed.
     */
    private int cachedSlotCount = -1;

    public MethodTable(ClassInfo owner, int offset, boolean isPublic) {
        // Offsets above 128 fail the verify, matching the 128-entry limit that addName warns
        // about.
        CardUtils.verify(offset <= 128, "base <= MAX_ENTRIES");
        this.owner = owner;
        this.baseIndex = offset;
        this.isPublic = isPublic;
        this.names = new Vector();
    }

    public final void addName(final String name) {
        names.addElement(name);

        if (names.size() > 128) {
        	String mode;
        	if (isPublic)
                    mode = Messages.message("methodTable.public");
        	else
                    mode = Messages.message("methodTable.package");
            Messages.warn("methodTable.0", new Object[] {
                mode,
                this.owner.getName()});
        } // if
    }

    public final void resolve(
            final MergeableTable jcMethods,
            final boolean internal) {
        // A base beyond the name count leaves methods unset and returns after a warning.
        if (baseIndex > names.size()) {
        	String mode;
        	if (isPublic)
                    mode = Messages.message("methodTable.public");
        	else
                    mode = Messages.message("methodTable.package");
            Messages.warn("methodTable.1", new Object[] {mode, this.owner.getName()});
            return;
        } //if
        
        Enumeration e = names.elements();
        if (hasBase) {
            for (int i = 0; i < baseIndex; i++) {
                e.nextElement();
            }
        }
        // One array slot per name after the base; example: base 2 with names a, b, c, d gives two
        // slots, c at table offset 2 and d at 3.
        this.methods = new MethodInfo[countMethods()];
        int offset = baseIndex - 1;
        int methodidx = 0;
        while (e.hasMoreElements()) {
            final String name = ((String) e.nextElement());
	    ++offset;
            ClassInfo search = owner;
            MethodInfo method =
                (MethodInfo) jcMethods.get(search.getName() + "/" + name);

            // Falls back through the superclasses until one defines the name under the
            // class-name/method key.
            while ((method == null) &&
                   ((search = search.getSuperClass()) != null)) {
                method = (MethodInfo)
                    jcMethods.get(search.getName() + "/" + name);
            } // while

            if (method == null) {
                // unresolved public entries of internal tables are skipped silently
                if (!internal || !isPublic) {
                    Messages.warn("methodTable.2", new Object[] { name,
                                                         this.owner.getName()});
                }
                methodidx++;
                continue;
            } // if
            
            if (Modifier.isStatic(method.getModifiers())) {
                Messages.warn("methodTable.2", new Object[] {
                    name, this.owner.getName()});
                methodidx++;
                continue;
	    }

            int index = method.getInfo().getIndex();

            // Only the low seven bits of the method's index are compared, so index 0x82 matches
            // offset 2; a mismatch warns and leaves the slot null.
            if ((index & 0x7F) != offset) {
            	String mode;
            	if (isPublic)
                    mode = Messages.message("methodTable.public");
            	else
                    mode = Messages.message("methodTable.package");
                Messages.warn("methodTable.3", new Object[] {new Integer(index),
                                                    method.getName(),
                                                    mode,
                                                    method.getOwner().getName()});
                methodidx++;
                continue;
            } // if
            methods[methodidx++] = method;
        } // while
    }
    
    public final int getBaseIndex() {
        return hasBase ? baseIndex : 0;
    }

    public final int countMethods() {
        int n = hasBase ? names.size() - baseIndex : names.size();
        CardUtils.check(n >= 0, "count < 0: " + this.owner.getName());
        return n;
    }

    public final Enumeration enumerateMethods() {
        return new MethodEnumerator(methods);
    }

    public final Enumeration enumerateNames() {
        return this.names.elements();
    }

    public final String toString() {
        final StringBuffer buf = new StringBuffer();

        if (isPublic) {
            buf.append(".publicMethodTable ");
        } else {
            buf.append(".packageMethodTable ");
        } // if ... else

        buf.append(this.getBaseIndex() + " {" + Messages.lineSeparator);

        for (Enumeration names = this.names.elements();
                names.hasMoreElements();) {
            buf.append("\t" + (String) names.nextElement() + Messages.lineSeparator);
        } // for

        buf.append("}" + Messages.lineSeparator);
        return buf.toString();
    }

    /**
     * Public tables report -1. A package table with no superclass starts at its base; otherwise
     * the superclass start is added, plus the superclass method count when the superclass key
     * differs from the owner's. Example: superclass start 0 with 3 methods and own base 0 gives 3.
     * Results are memoized.
     */
    public final int computeStart() {
        final ClassInfo superclass;

        if (this.isPublic) {
            return -1;
        } else if (this.cachedSlotCount != -1) {
            return this.cachedSlotCount;
        } else if ((superclass = this.owner.superClass) == null) {
            this.cachedSlotCount = this.baseIndex;
        } else if (superclass.key.equals(this.owner.key)) {
            this.cachedSlotCount = this.baseIndex +
                superclass.methodTable.computeStart();
        } else {
            this.cachedSlotCount = this.baseIndex +
                superclass.methodTable.computeStart() +
                superclass.methodTable.countMethods();
        } // if

        return this.cachedSlotCount;
    }

    /**
     * Public tables always give false; the array holds nulls for skipped slots, and those are
     * passed over here.
     */
    public final boolean containsMethod(final MethodInfo info) {
        if (isPublic) {
            return false;
        } else {
            for (int i = 0; i < this.methods.length; ++i) {
                if (this.methods[i] != null && this.methods[i].equals(info)) {
                    return true;
                } // if
            } // for

            return false;
        } // if ... else
    }
}
