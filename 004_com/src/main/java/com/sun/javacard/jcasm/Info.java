package com.sun.javacard.jcasm;

/**
 * This is the base class representing a constant-pool entry.
 */

public abstract class Info {

    // Tags indicating the type of ConstantPool entry represented.

    public static final int CLASS_REF = 1;

    public static final int INSTANCE_FIELD_REF = 2;

    public static final int VIRTUAL_METHOD_REF = 3;

    public static final int SUPER_METHOD_REF = 4;

    public static final int STATIC_FIELD_REF = 5;

    public static final int STATIC_METHOD_REF = 6;

    /**
     * Every constant pool entry serializes to a fixed four bytes: the tag byte followed by three
     * payload bytes written by subclasses.
     */
    static final int INFO_SIZE = 4;

    // Type of actual constant pool entry represented
    public int tag;

    // True if this references a Member within the package containing
    // the ConstantPool that contains this
    protected boolean isPackageInternal;

    // Name used by this reference
    protected String name;

    // Identifier of package in which referenced Class is defined
    // This is non-null even if package internal (package Id of containing class)
    protected PackageIdentifier packageIdentifier;

    // The class token of the Class in which the item is defined
    protected int classToken;

    // Element resolved to by this info
    // If this is non-null, we know that this information refers to an element
    // directly defined within the current class ConstantPool
    protected Member resolvedTo;

    // Line number on which the concerned instruction or
    // resolution block for this info occurred
    protected int lineNumber;

    // If tag is virtual method or super method, descriptor
    // string representing the method to which the info refers.
    // This can be used by resolvers to find suitable methods for a reference.
    protected String descriptor;

    // This field is used after compaction of constant pool to
    // track what index the entry referred to by this entry
    // is supposed to have. Such entries must then be re-written
    // to use short or byte indexes accordingly.  Otherwise remains false.
    protected boolean reIndexed = false;

    /**
     * Only meaningful once reIndexed is true; before that it holds 0.
     */
    protected int newIndex;

    /**
     * Set by forceExternal so that a later forcePackageInternal cannot turn this entry back into
     * an internal reference.
     */
    protected boolean externalForced = false;

    /**
     * Create an info representing a reference to a package-internal
     * reference using its symbolic name
     */
    Info(int tag, PackageIdentifier packageIdentifier,
            String name, String descriptor) {
        this.tag = tag;
        this.packageIdentifier = packageIdentifier;
        this.name = name;
        this.descriptor = descriptor;
        this.isPackageInternal = true;
    }

    /**
     * Create an info representing a reference to an element
     * external to this package using its package identifier
     * and class/field/method tokens.
     */
    Info(int tag, PackageIdentifier packageIdentifier,
            int classToken, String descriptor) {
        this.tag = tag;
        this.packageIdentifier = packageIdentifier;
        this.classToken = classToken;
        this.descriptor = descriptor;
        // The name is synthesized from the package identifier and class token so that external
        // refs still have a printable, non-null name, for example "<package> 3".
        this.name = packageIdentifier.toString() + " " + Integer.toString(classToken);
    }

    /**
     * Resulting descriptor string
     */
    public String getDescriptor() {
        return descriptor;
    }

    /** 
     * Notification that this entry was moved to a different index
     * @param newIndex indicates the new index of the Info
     */
    public void reIndex(int newIndex) {
        reIndexed = true;
        this.newIndex = newIndex;
    }

    /** 
     * Checks if this entry needs to be re-indexed
     * @return true if this entry was moved to another
     * index than the original one.
     */
    public boolean isReindexed() {
        return reIndexed;
    }

    /** Gets the new index for this entry (valid after reIndex(int) is called
     * @return The new index assigned to this entry
     */
    public int getNewIndex() {
        return newIndex;
    }

    public void forceExternal(PackageIdentifier newPackageIdentifier,
            int newClassToken) {
        // Keeps its own copy of the identifier, so later changes to the caller's object do not
        // alter this entry.
        this.packageIdentifier = new PackageIdentifier(
                newPackageIdentifier.getAid(),
                newPackageIdentifier.getMajorVersion(),
                newPackageIdentifier.getMinorVersion());
        this.classToken = newClassToken;
        this.isPackageInternal = false;
        externalForced = true;
    }

    /**
     * This method causes package internal resolution to occur
     */
    public void forcePackageInternal() {
        // An entry already forced external stays external; this check must come before the
        // assertion, since such entries may be unresolved.
        if (externalForced) {
            return;
        }
        // Internal references are encoded from the resolved member's address, so resolution must
        // happen before this is called.
        assert(resolvedTo != null) : "resolvedTo != null";
        this.isPackageInternal = true;
    }

    /**
     * Resolve this Info to a member.
     */
    public void resolve(Member member) {
        // Rejects null so that isResolved() stays a reliable test for a usable member.
        if (member == null) {
            throw new NullPointerException();
        }
        this.resolvedTo = member;
    }

    /**
     * Return the member this Info was resolved to.
     */
    public Member resolve() {
        assert resolvedTo != null : "resolvedTo != null";
        return resolvedTo;
    }

    public boolean isResolved() {
        return resolvedTo != null;
    }

    /**
     * Size of this info item in bytes
     */
    public int size() {
        return INFO_SIZE;
    }

    /**
     * Return the type tag for this Info (one of CLASS_REF,
     * INSTANCE_FIELD_REF, VIRTUAL_METHOD_REF, SUPER_METHOD_REF,
     * STATIC_FIELD_REF, STATIC_METHOD_REF)
     */
    public int getType() {
        return tag;
    }

    /**
     * Return the name of the class/field/method referred to.
     */
    public String getName() {
        return name;
    }

    /**
     * Return line number at which this ref is declared in source
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Return identifier of package containing referenced element
     */
    public PackageIdentifier getPackageIdentifier() {
        // Returns a fresh copy so callers cannot mutate this entry's package identifier.
        return new PackageIdentifier(packageIdentifier.getAid(), packageIdentifier.getMajorVersion(),
                packageIdentifier.getMinorVersion());
    }

    /**
     * Return class token of referenced element
     */
    public int getClassToken() {
        return classToken;
    }

    /**
     * True if this refers to a member defined in the package containing the current context.
     *
     */
    public boolean isPackageInternal() {
        return this.isPackageInternal;
    }

    /**
     * Return constant pool entry in JCPackage format
     * @param p current applet jcpackage (used to generate external refs)
     */
    public byte[] toByteArray(JCPackage p) {
        // Only the tag byte is filled here; the remaining bytes stay zero unless a subclass writes
        // them.
        byte[] array = new byte[size()];
        array[0] = (byte) tag;
        return array;
    }

    /** Returns the information in a human-readable format
      * @return A String in readable format representing this Info
      */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (resolvedTo != null) {
            sb.append(resolvedTo.getName());
        } else if (isPackageInternal) {
            if (name != null) {
                sb.append(name);
            } else {
                sb.append("??");
            }
        } else {
            // External refs print as package identifier and class token, since no symbolic name is
            // known.
            sb.append(packageIdentifier + " " + classToken);
        }
        return sb.toString();
    }
}
