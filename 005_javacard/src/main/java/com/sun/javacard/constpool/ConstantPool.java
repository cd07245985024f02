package com.sun.javacard.constpool;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A constant pool that reuses matching entries and adds missing ones
 */
public final class ConstantPool {

    /**
     * Insertion order is pool order until moveFieldRefsFirst or sortAndAssignIndices reorders it.
     * Entries keep index 0 until sortAndAssignIndices runs.
     */
    private Vector entries = new Vector(50);

    /**
     * Find an existing, or create a new, class reference entry
     *
     * @return ClassRef representation of the given name
     */
    public final ClassRef findUtf8(String name) {
        // "finally" always gets a fresh entry with index 0
        // that is not added to the pool
        if (name.equals("finally")) {
            ClassRef ctr;
                
            ctr = new ClassRef("finally");
            // Because this entry is never added to the pool, sortAndAssignIndices never renumbers
            // it. Each call returns a distinct object.
            ctr.setIndex(0);
            return ctr;
        }

        // Linear scan over every entry. A null name has already thrown NullPointerException at the
        // equals call above.
        for (Enumeration e = entries.elements(); e.hasMoreElements() ;) {
            Object o = e.nextElement();

            if ((o instanceof ClassRef) &&
                ((ClassRef)o).getValue().equals(name)) {
                return (ClassRef)o;
            }
        }
        
        // come here if not found
        ClassRef ctr = new ClassRef(name);
        // New entries go at the end, and their index stays 0 until sortAndAssignIndices runs.
        entries.addElement(ctr);
        return ctr;
    }

    /**
     * Find a previously added interface method reference, or make one
     * up if necessary
     */
    public final InterfaceMethodRef findInterfaceMethodRef(String owner, 
                                                           String name, 
                                                           String signature) {
        // Only InterfaceMethodRef entries are compared. A MethodHandleRef or FieldReference with
        // the same triple does not count.
        for (Enumeration e = entries.elements(); e.hasMoreElements() ;) {
            Object o = e.nextElement();

            if (o instanceof InterfaceMethodRef) {
                InterfaceMethodRef intref = (InterfaceMethodRef)o;

                if (intref.getOwner().equals(owner) &&
                    intref.getName().equals(name) &&
                    intref.getDescriptor().equals(signature)) {
                    return intref;
                }
            }
        }

        // creating a new InterfaceMethodRef
        InterfaceMethodRef intref = new InterfaceMethodRef(owner, name, signature);
        entries.addElement(intref);
        return intref;
    }

    /**
     * Find a previously added method handle reference, or make one
     * up if necessary
     */
    public final MethodHandleRef findMethodHandleRef(String owner, 
                                                           String name, 
                                                           String signature) {
        for (Enumeration e = entries.elements(); e.hasMoreElements() ;) {
            Object o = e.nextElement();

            // Every MemberReference kind is compared here, not only MethodHandleRef.
            if (o instanceof MemberReference) {
                MemberReference memref = (MemberReference)o;

                if (memref.getOwner().equals(owner) &&
                    memref.getName().equals(name) &&
                    memref.getDescriptor().equals(signature)) {
                    // only the first matching entry counts
                    if (o instanceof MethodHandleRef) {
                        return (MethodHandleRef)o;
                    }
                    // A matching InterfaceMethodRef or FieldReference found ahead of any matching
                    // MethodHandleRef ends the search, so a new entry is appended.
                    break;
                }
            }
        }

        // creating a new MethodHandleRef
        MethodHandleRef methodHandleRef = new MethodHandleRef(owner, name, signature);
        entries.addElement(methodHandleRef);
        return methodHandleRef;
    }

    /**
     * Find a previously added invoke dynamic reference, or make one
     * up if necessary
     */
    public final FieldReference findInvokeDynamicRef(String owner, 
                                                        String name, 
                                                        String signature) {
        for (Enumeration e = entries.elements(); e.hasMoreElements() ;) {
            Object o = e.nextElement();

            // Only FieldReference entries are matched. Other kinds with the same owner, name and
            // descriptor are passed over.
            if (o instanceof FieldReference) {
                FieldReference dynamicRef = (FieldReference)o;

                if (dynamicRef.getOwner().equals(owner) &&
                    dynamicRef.getName().equals(name) &&
                    dynamicRef.getDescriptor().equals(signature)) {
                    return dynamicRef;
                }
            }
        }

        // creating a new FieldReference
        FieldReference dynamicRef = new FieldReference(owner, name, signature);
        entries.addElement(dynamicRef);
        return dynamicRef;
    }


    /**
     * Find a previously added method reference, or make one 
     * up if necessary
     */
    public final MethodRef findMethodRef(String owner,
                                         String name,
                                         String signature) {
        MemberRef mref;

        // findMemberRef returns the first match of any MemberRef kind. If that match is a
        // FieldRef, a new MethodRef is appended even when a matching MethodRef sits further on.
        mref = findMemberRef(owner, name, signature);
        MethodRef retval = null;
        if (mref != null && (mref instanceof MethodRef)) {
            retval = (MethodRef)mref;
        }
        if (retval != null) {
            return retval;
        }
        
        // Creating a new MethodRef
        MethodRef methodRef = new MethodRef(owner, name, signature);
        entries.addElement(methodRef);
        return methodRef;
    }

    /**
     * Find a previously added field reference or make one up
     * if necessary
     */
    public final FieldRef findFieldRef(String owner,
                                       String name,
                                       String signature) {
        MemberRef mref;

        // Mirror of findMethodRef. A MethodRef as first match leads to a new FieldRef being
        // appended.
        mref = findMemberRef(owner, name, signature);
        FieldRef retval = null;
        if (mref != null && (mref instanceof FieldRef)) {
            retval = (FieldRef)mref;
        }
        if (retval != null) {
            return retval;
        }
        
        // Creating a new FieldRef
        FieldRef fieldRef = new FieldRef(owner, name, signature);
        entries.addElement(fieldRef);
        return fieldRef;
    }

    public final PoolEntry[] getEntries() {
	// A fresh array each call, so later pool changes don't alter it. The entry objects themselves
	// are shared, not copied.
	PoolEntry[] entries1 = new PoolEntry[entries.size()];
	entries.copyInto(entries1);
	return entries1;
    }

    /**
     * Returns the first MemberRef whose owner, name and descriptor all match, whatever its
     * subclass, or null when none match.
     */
    private MemberRef findMemberRef(String owner,
                                    String name,
                                    String signature) {
        Enumeration e;

        for (e = entries.elements(); e.hasMoreElements() ;) {
            Object o = e.nextElement();

            if (o instanceof MemberRef) {
                MemberRef mref = (MemberRef)o;

                if (mref.getOwner().equals(owner) &&
                    mref.getName().equals(name) &&
                    mref.getDescriptor().equals(signature)) {
                    return mref;
                }
            }
        }

        // Not found
        return null;
    }
    
    // Take all field references and move them to the top
    public final void moveFieldRefsFirst() {
        // Invariant: positions below dst hold only FieldRefs, and positions dst to src-1 hold only
        // other kinds.
        int dst = 0;
        
        for (int src = 0; src < entries.size(); src++) {
            Object entry = entries.elementAt(src);
            
            if (entry instanceof FieldRef) {
                // move to dst
                if (src != dst) {
                    // We need to swap the entries..
                    // useless to do "remove/insert", the size of
                    // the vector doesn't change anyway
                    Object temp = entries.elementAt(dst);
                    
                    entries.setElementAt(entry, dst);
                    entries.setElementAt(temp, src);
                }
                dst++;
            }
        }
        
        // now re-index the entries
        sortAndAssignIndices();
    }

    /**
     * Makes sure the first entry is not a ClassRef if any other kind
     * of entry exists, then sets each entry's index to its position.
     */
    public final void sortAndAssignIndices() {
        // Empty pool: nothing to swap or index.
        if (entries.size() == 0) {
            // Nothing to do
            return;
        }
        
        Object obj = entries.elementAt(0);
        // Only position 0 is affected. If the pool holds nothing but ClassRefs it stays as is;
        // e.g. [C1, C2, M1] becomes [M1, C2, C1]. No other reordering happens.
        if (obj instanceof ClassRef) {
            // search for the first non-ClassRef and swap
            // with position 0
            for (int i = 1; i < entries.size(); i++) {
                obj = entries.elementAt(i);
                if (!(obj instanceof ClassRef)) {
                    // swap with position 0
                    Object o1 = entries.elementAt(0);
                    Object o2 = entries.elementAt(i);
                    
                    entries.setElementAt(o1, i);
                    entries.setElementAt(o2, 0);
                    break;
                }
            }
        }
        
        // getEntries copies references, so setIndex on these elements updates the pooled entries
        // themselves.
        PoolEntry[] poolEntries = getEntries();
        for (int i = 0; i < poolEntries.length; i++) {
            poolEntries[i].setIndex(i);
        }
    }
}
