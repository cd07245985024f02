/*
 * Checks each constant-pool entry against the constant-tags table at the same index, resolving
 * class, field and method references and comparing their types with the tag table's type
 * descriptors. The data holds a 2-byte entry count followed by 4-byte entries, each starting with
 * a tag byte. verifyConstantPool walks the entries in order, and the tag table's count must match
 * the pool's count first. It may rewrite tag 6 entries to tag 7 in place. isExportedMethod and
 * isExportedField then read the pool held in VerifierTables.
 */
package com.sun.javacard.offcardverifier;

/**
 * Manages ConstantPool component.
 */
class ConstantPoolComponent 
    extends SafePointer 
    implements ComponentProvider
{
    /**
     * Wraps an existing pointer, so a length-prefixed slice can be viewed through getLength (byte
     * 0) and getComponent (the bytes after it).
     */
    ConstantPoolComponent(SafePointer s) {
	super(s);
    }

    final public int getLength() {
	return readUnsignedByte(0);
    }

    final public SafePointer getComponent() {
	return slice(1);
    }

    /*
     * Construct a ConstantPoolComponent.
     *
     * @param s byte[]. Byte array of ConstantPool component.
     */
    ConstantPoolComponent(byte[] s) {
	super(s, "ConstantPool");
    }

    /*
     * Access total number of entries in Constant component.
     *
     * @return The total number of entries in Constant component.
     */
    int getConstantCount() {
	return readUnsignedShort(0);
    }

    /*
     * Get table entry from index.
     *
     * @param index The index of the entry.
     *
     * @return The entry at requested index.
     */
    TableEntry failOutOfBounds(int index) {
	// Entries sit after the 2-byte count, 4 bytes each, so index 3 starts at byte 2 + (3 << 2) =
	// 14.
	return new TableEntry(slice(2 + (index << 2)));
    }

    /**
     * Any VerifierException raised for an entry is rethrown as ConstantPoolComponent.2 with the
     * entry index and the inner message.
     */
    void verifyConstantPool() {
	/* Report progress. */
	if (Verifier.verboseLevel >= 2)
	    Messages.println("ConstantPoolComponent.100");

	/* For speed. */
	int nConstants = getConstantCount();
	TableComponent constantTags = VerifierTables.constantTags;

	/* First prerequisite check. */
	if (getConstantCount() != constantTags.readUnsignedShort(0))
	    throw new VerifierException("ConstantPoolComponent.1");

	int index;	// 0 <= i < nConstants. Index in table for message.
	for (index = 0; index < nConstants; index++) {
	    try {
		TableEntry current = failOutOfBounds(index);
		int tmp;

		/* Consistency comes first. */
		switch(current.readUnsignedByte(0)) {
		case 1 : {
		    /* class descriptor must exist. */
		    ClassRegistry.checkClass
			(current.readUnsignedShort(1));
		    // Byte 3 of a class entry carries no token and must be zero.
		    if (current.readUnsignedByte(3) != 0)
			throw new VerifierException("ConstantPoolComponent.3");
		    /* No type entry may be attached. */
		    if (VerifierTables.constantTags.failOutOfBounds(index) !=
			65535)
			throw new VerifierException("ConstantPoolComponent.15");
		    break; }
		// Bytes 1-2 give the owner and byte 3 the member token; the field is resolved with the
		// last argument false, and its type is compared with the descriptor at the offset the tag
		// table stores for this index.
		case 2: {
		    TableEntry sf = current;
		    ResolvedMember staticFieldInfo =
			CodeChecker.resolveField(sf.readUnsignedShort(1),
						 sf.readUnsignedByte(3),
						 false);
		    VerifierType expected =
			VerifierType.fromTypeComponent
			(VerifierTables.constantTags.slice
			 (VerifierTables.constantTags.failOutOfBounds(index)));
		    if (!staticFieldInfo.type.equals(expected))
			throw new VerifierException("ConstantPoolComponent.4");
		    break; }
		case 3:
		case 4: {
		    TableEntry mr = current;
		    ResolvedMethod methodInfo =
			CodeChecker.resolveMethod(mr.readUnsignedShort(1),
						  mr.readUnsignedByte(3),
						  false);
		    // A null result means no matching method was found for this owner and token.
		    if (methodInfo == null)
			throw new VerifierException("ConstantPoolComponent.5");
		    /* Signatures must match. */
		    if (!methodInfo.signature.equals
			(MethodSignature.fromTypeComponent
			 (VerifierTables.constantTags.slice
			  (VerifierTables.constantTags.failOutOfBounds(index)))))
			throw new VerifierException("ConstantPoolComponent.6");
		    // Only tag 4 entries are refused when their owner class is external; tag 3 passes
		    // either way.
		    if (current.readUnsignedByte(0) == 4)
			if (ClassRegistry.isExternal(current.readUnsignedShort(1)))
			    throw new VerifierException("ConstantPoolComponent.14");
		    break; }
		case 5: {
		    VerifierType type;

		    // An unflagged entry needs byte 1 to be zero and uses bytes 2-3 as the field lookup
		    // key; its type code is read from bytes 5-6 of the field info.
		    if (!current.isFlagged()) {
			tmp = current.readUnsignedByte(1);
			if (tmp != 0)
			    throw new VerifierException("ConstantPoolComponent.7");
			FieldInfo fieldInfo =
			    CodeChecker.findField(current.
						  readUnsignedShort(2)).
			    memberInfo;
			type = VerifierType.fromCode(fieldInfo.readUnsignedShort(5));
		    } else {
			// A flagged entry is resolved from owner and token with the last argument true.
			TableEntry fr = current;
			type =
			    CodeChecker.resolveField
			    (fr.readUnsignedShort(1),
			     fr.readUnsignedByte(3),
			     true).type;
		    }

		    VerifierType expectedType = 
                        VerifierType.fromTypeComponent
			(VerifierTables.constantTags.slice
			 (VerifierTables.constantTags.failOutOfBounds(index)));

		    if (!type.equals(expectedType)) {
			throw new VerifierException("ConstantPoolComponent.8");
                    }
		    break; }
		case 6: {
		    MethodSignature signature;
                    int flags;

		    // Same split as tag 5: an unflagged entry takes its signature and flags from method
		    // info bytes 4-5 and 1, and a flagged one takes them from the resolved method.
		    if (!current.isFlagged()) {
			tmp = current.readUnsignedByte(1);
			if (tmp != 0)
			    throw new VerifierException("ConstantPoolComponent.10");
			MethodInfo m =
                            CodeChecker.findMethod(current.readUnsignedShort(2)).memberInfo;

			signature = MethodSignature.fromTypeComponent
			    (VerifierTables.constantTags.slice
			     (m.readUnsignedShort(4)));

			flags = m.readUnsignedByte(1);

		    } else {
			TableEntry mr = current;
			ResolvedMethod resolved =
			    CodeChecker.resolveMethod(mr.readUnsignedShort(1),
						      mr.readUnsignedByte(3),
						      true);
			if (resolved == null) {
			    // The chained form is caught first below, so this entry's detail is kept as the
			    // cause.
			    throw new ChainedVerifierException("ConstantPoolComponent.9",
							       current);
                        }
			signature = resolved.signature;
                        flags = resolved.accessFlags;

		    }
		    // Retagging runs only after the signature check passes; tag 7 is not among the cases
		    // in this switch.
		    if (!signature.equals
			(MethodSignature.fromTypeComponent
			 (VerifierTables.constantTags.slice
			  (VerifierTables.constantTags.failOutOfBounds(index)))))
			throw new VerifierException("ConstantPoolComponent.11");
		    /* Retag references whose target is not static. */
		    if ((flags & 8) == 0)
			current.setTag(0, 7);
		    
		    break; }
		// Any other tag value, 0 and 7 included, is rejected and reported with its value.
		default:
		    throw new VerifierException("ConstantPoolComponent.12",
						current.readUnsignedByte(0));
		}
	    } catch(ChainedVerifierException vx) {
		throw new ChainedVerifierException("ConstantPoolComponent.2",
						   index, vx.getMessage(), vx);
	    } catch(VerifierException vx) {
		throw new VerifierException("ConstantPoolComponent.2",
					    index, vx.getMessage());
	    }
	}
        
	// Checked after the loop, so per-entry errors are reported first; for example, 10 entries
	// require exactly 2 + 40 = 42 bytes.
	if (data.length != 2 + (4 * getConstantCount()))
	    throw new VerifierException("ConstantPoolComponent.16");        

    }

    /**
     * Returns false at once for a non-external owner; tags 6 and 7 are resolved with the last
     * argument true, and the result is true when bit 4 of the access flags is set.
     */
    static boolean isExportedMethod(int index) {
	TableEntry c = VerifierTables.constantPool.failOutOfBounds(index);
	if (!ClassRegistry.isExternal(c.readUnsignedShort(1)))
	    return false;

	boolean isVirtual = (c.readUnsignedByte(0) == 6) ||
	    (c.readUnsignedByte(0) == 7);

	ResolvedMethod methodInfo =
	    CodeChecker.resolveMethod(c.readUnsignedShort(1),
				      c.readUnsignedByte(3),
				      isVirtual);
	if (methodInfo == null)
	    throw new VerifierException("ConstantPoolComponent.5");
	
	if ((methodInfo.accessFlags & 4) != 0)
	    return true;
	else
	    return false;
    }

    static boolean isExportedField(int index) {
	TableEntry current = VerifierTables.constantPool.failOutOfBounds(index);
	if (!ClassRegistry.isExternal(current.readUnsignedShort(1)))
	    return false;
	// Unlike the method case, the field is always resolved with the last argument false, whatever
	// the entry's tag.
	ResolvedMember fi =
	    CodeChecker.resolveField(current.readUnsignedShort(1),
				     current.readUnsignedByte(3),
				     false);
	if ((fi.flags & 4) != 0)
	    return true;
	else
	    return false;
    }
}
