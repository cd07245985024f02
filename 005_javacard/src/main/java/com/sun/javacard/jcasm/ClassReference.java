package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;

/**
 * A reference to a class, given either by its class identifier or
 * by its name, that can later be resolved to a class info object.
 */

public final class ClassReference {

    /**
     * The name of this class, if the reference was created by name.
     */
    private String className; 

    /**
     * The class identifier for this class, if the reference was
     * created by identifier.
     */
    private ClassIdentifier classId;

    /**
     * Null until setResolved is called; getResolved fails its check before then.
     */
    private ClassInfo resolved;

    /**
     * Constructs a ClassReference object from a class identifier.
     *
     * @param resolved the class resolved (unused)
     * @param classId  the class identifier corresponding to
     *                 this reference
     */
    ClassReference(ClassInfo resolved/*UNUSED*/, ClassIdentifier classId) {
        // Only classId is set here; className stays null, so exactly one of the two names this
        // reference.
        CardUtils.check( classId != null, "classIdentifier != null");
        this.classId = classId;
    }

    /**
     * Constructs a ClassReference object from a class name.
     *
     * @param resolved  the class resolved (unused)
     * @param className the name of the class
     */
    ClassReference(ClassInfo resolved/*UNUSED*/, String className) {
        // Only className is set here; classId stays null.
        CardUtils.check( className != null, "className != null");
        this.className = className;
    }

    /** 
     * Returns the class name.
     *
     * @return the class name if set, null otherwise
     */
    public final String getClassName() {
        return className;
    }

    /** 
     * Returns the class identifier.
     *
     * @return the class identifier if set, null otherwise
     */
    public final ClassIdentifier getClassId() {
        return classId;
    }

    /**
     * Sets the class info object that this reference maps to.
     *
     * @param  c      the resolved class info
     */
    public final void setResolved(ClassInfo c) {
        // A null class is rejected, so once set, isResolved stays true.
        CardUtils.check( c != null, "c != null");
        this.resolved = c;
    }

    /**
     * Returns the resolved class; fails the check if this reference
     * is not yet resolved.
     */
    public final ClassInfo getResolved() {
        CardUtils.check(resolved != null, "resolvedTo != null");
        return resolved;
    }

    /**
     * Lets callers test the state before calling getResolved, which fails its check when
     * unresolved.
     */
    public final boolean isResolved() {
        return resolved != null;
    }
}
