/*
 * Checks the Method component: the table of 8-byte entries after its count byte, each method's
 * header and code, and that method bodies fill the area after the table exactly. verify walks each
 * entry of the descriptor component, verifies the methods of entries without flag 0x40, and
 * rethrows failures with the method attached. verifyMethod records each method's byte range in
 * seenRanges. After all entries, verifyFlagsConsistency checks the table and verifyRanges uses the
 * sorted ranges to rule out gaps and overlaps. seenRanges exists only during verify.
 */
package com.sun.javacard.offcardverifier;

import java.util.Iterator;
import java.util.TreeSet;

/** Represents the Method component. */
final class MethodComponent extends SafePointer
{
    /** Fills in the super constructor. */
    MethodComponent(byte[] image)
    {
        super(image, "Method");
    }
    
    // fields
    private TreeSet seenRanges;
    
    final ComponentSlice failOutOfBounds(int methodIndex)
    {
        // Entry i of the table is 8 bytes at offset 1 + 8i; for example, index 2 starts at 17.
        return new ComponentSlice(slice(1 + (methodIndex << 3)));
    }
    
    final CodeAttribute getMethodFlags(int offset)
    {
        return new CodeAttribute(slice(offset));
    }

    final void verify()
    {
	if (Verifier.verboseLevel >= 2) {
	    Messages.println("MethodComponent.100");
	}
        
        seenRanges = new TreeSet();
        int i = 0;
        MemberEntry members = VerifierTables.descriptorComponent.readInfo();
        // The count comes from byte 0 of the descriptor component; skipToEnd below advances
        // members to the next entry.
        int count = VerifierTables.descriptorComponent.readUnsignedByte(0);
        while (count > 0) {
            // Entries with bit 0x40 in byte 1 are skipped whole, and their methods are not
            // checked.
            if (((members.readUnsignedByte(1) & 0x40)) == 0) {
                for (i = 0; i < members.readUnsignedShort(7); i++) {
                    MethodInfo method = members.getMethod(i);
                    CodeAttribute methodFlags =
                    getMethodFlags(method.readUnsignedShort(2));
                    // Failures are rethrown under MethodComponent.1 with the method and its header
                    // attached; the detailed form also carries the cause and the member entry.
                    try {
                        verifyMethod(members, method, methodFlags);
                    }
                    catch (DetailedVerifierException ve) {
                        throw new DetailedVerifierException("MethodComponent.1",
                                                            method,
                                                            methodFlags,
                                                            ve.getMessage(),
                                                            ve,
                                                            members);
                    }
                    catch (VerifierException ve) {
                        throw new VerifierException("MethodComponent.1",
                                                    method,
                                                    methodFlags,
                                                    ve.getMessage());
                    }
                }
            }
            members.skipToEnd();
            count--;
        }
        verifyFlagsConsistency();
        // Runs after every method has been verified, so seenRanges holds all ranges.
        verifyRanges();
        // The ranges are no longer needed after verification.
        seenRanges = null;
    }

    private void verifyMethod(MemberEntry members,
                              MethodInfo method,
                              CodeAttribute methodFlags) {
        int flags;
        // The high nibble of the header's first byte holds the flags, and only bits 8 and 4 may be
        // set. Example: a first byte of 0x80 gives flags 8, a four-byte header.
        if (((flags = methodFlags.readUnsignedByte(0) >> 4) & ~(8 + 4)) != 0) {
            throw new VerifierException("MethodComponent.9",
                                        flags);
        }
        
        if (((method.readUnsignedByte(1) & 0x40) != 0) != ((flags & 4) != 0)) {
            // Method flags and header flags disagree.
            throw new VerifierException("MethodComponent.2");
        }
        
        // Flag 8 selects a 4-byte header, otherwise 2 bytes. The code size comes from offset 6 of
        // the method entry, not from the header.
        int headerSize = (flags & 8) == 0 ? 2 : 4;
        int codeSize = method.readUnsignedShort(6);
        if ((flags & 8) != 0) {
            // Four-byte header: the low nibble of the first byte must be zero.
            if ((methodFlags.readUnsignedByte(0) & 15) != 0) {
                throw new VerifierException("MethodComponent.14");
            }
        }                    
        
        // Checks that header and code lie within the component.
        methodFlags.slice(headerSize + codeSize);
        
        // Both exceptional indices or none.
        int startX = method.readUnsignedShort(10);
        int stopX;
        // A zero count at offset 8 requires a zero start at offset 10. Otherwise start plus count
        // must fit the table size in byte 0; for example, start 3 and count 2 need at least 5
        // entries.
        if ((stopX = method.readUnsignedShort(8)) == 0) {
            if (startX != 0) {
                throw new VerifierException("MethodComponent.3");
            }
        }
        else if (startX + stopX > readUnsignedByte(0)) {
            throw new VerifierException("MethodComponent.4");
        }
        // min and max bound the code bytes themselves, past the header, as absolute component
        // offsets.
        int min = methodFlags.offset + headerSize;
        int max = min + codeSize;
        for (int i = 0; i < readUnsignedByte(0); i++) {
            ComponentSlice exception = failOutOfBounds(i);
            // An entry overlaps the code when it starts below max and ends above min. Only entries
            // outside startX to startX + stopX - 1 are barred from overlapping.
            if (exception.readUnsignedShort(0) < max &&
                exception.getEnd() > min &&
                // but overlapping is OK in the method's own range
                (i < startX || i >= startX + stopX)) {
                throw new VerifierException("MethodComponent.5");
            }
        }
        if ((flags & 4) == 0) {
            // Only methods without header flag 4 have code to check.
            CodeChecker.verifyCode(members, method, methodFlags);
        }
        // OffsetRange compares by start only, so a second method at an already-seen offset fails
        // to add and is rejected.
        if (!seenRanges.add(new OffsetRange(methodFlags.offset,
                                            headerSize + codeSize))) {
            throw new VerifierException("MethodComponent.10",
                                        methodFlags.offset);
        }
    }

    private void verifyFlagsConsistency()
    {
        // The values at offset 4 of the entries must never decrease from one entry to the next.
        int lastStart = -1;
        for (int i = 0; i < readUnsignedByte(0); i++) {
            ComponentSlice methodInfo = failOutOfBounds(i);
            if (methodInfo.readUnsignedShort(4) < lastStart) {
                throw new VerifierException("MethodComponent.11");
            }
            lastStart = methodInfo.readUnsignedShort(4);
            if (methodInfo.getSize() == 0) {
                throw new VerifierException("MethodComponent.13",
                                            i);
            }
            boolean isRoot = true;
            // An entry is not a root if a later entry overlaps it.
            for (int j = i + 1; j < readUnsignedByte(0); j++) {
                ComponentSlice next = failOutOfBounds(j);
                if (methodInfo.getEnd() > next.readUnsignedShort(0) &&
                    next.getEnd() > methodInfo.readUnsignedShort(0)) {
                    isRoot = false;
                    break;
                }
            }
            // Bit 0x8000 at offset 2 must be set exactly when no later entry overlaps this one.
            // The last entry has no later entries, so its bit must be set.
            if ((methodInfo.readUnsignedShort(2) & 0x8000) != 0 != isRoot) {
                throw new
                VerifierException("MethodComponent.12", i);
            }
        }
    }

    private void verifyRanges()
    {
        // Method bodies begin right after the table, at offset 1 + 8 × count.
        SafePointer ranges = slice(1 + (readUnsignedByte(0) << 3));
        Iterator i = seenRanges.iterator();
        // Ranges come out sorted by start, so each must begin exactly where the previous one
        // ended: a lower start means overlap and a higher one a gap.
        while (i.hasNext()) {
            OffsetRange range = (OffsetRange)i.next();
            if (range.start < ranges.offset) {
                throw new VerifierException("MethodComponent.6",
                                            ranges.offset);
            }
            if (range.start > ranges.offset) {
                throw new VerifierException("MethodComponent.7",
                                            ranges.offset);
            }
            ranges.skip(range.length);
        }
        // Bytes left after the last method are rejected.
        if (!ranges.atEnd()) {
            throw new VerifierException("MethodComponent.8");
        }
    }
}
