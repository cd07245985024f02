/*
 * Pairs an index with an owning entry plus type arrays and flags. Equality and hashing use only
 * index and owner, so entries differing only in arrays or flags collide as map keys.
 */
package com.sun.javacard.offcardverifier;

final
class ClassEntry {
    int index;
    EntryOwner owner;
    VerifierType entries[];
    VerifierType[] extraEntries;
    int flags;
    ClassEntry(int index, EntryOwner owner, VerifierType entries[], VerifierType[] extraEntries, int flags) {
        this.index = index;
        this.owner = owner;
        this.entries = entries;
        this.extraEntries = extraEntries;
        this.flags = flags;
    }

    @Override
    public final boolean equals(Object o) {
        ClassEntry o2;
        if(o == null || !(o instanceof ClassEntry)) {
            return false;
        }
        o2 = (ClassEntry) o;
        if((index == o2.index) && (owner.equals(o2.owner))) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Example: index 3 with an owner hash of 2 gives 3 + 263 * 2 = 529; consistent with equals
        // because both use only index and owner.
        return index + 263 * owner.hashCode();
    }
};
