/*
 * Checks a descriptor component laid out as a count byte, that many class descriptors, and then a
 * type descriptor table. verify() first steps past the class descriptors to find the table and
 * parses every type descriptor in it, recording each start offset in a BitSet. It then checks each
 * class descriptor's flags, fields and methods against that set, and finally checks that the
 * table's header offsets point at recorded starts. CapFile.typeTable must be assigned before the
 * class descriptors are checked, because verifyMethod reads it. The minOffset and maxOffset fields
 * carry ordering state from one verifyMethod call to the next.
 */
package com.sun.javacard.offcardverifier;

import java.util.BitSet;

final class DescriptorVerifier
    extends SafePointer {

    ////////////////////////////////////////////////////////////////////////////

    private int maxOffset = Integer.MIN_VALUE;
    /**
     * Together with maxOffset, this lets verifyMethod reject any interface whose offset (the short
     * at 2) is at or above a class offset, or any class at or below an interface offset, in
     * whichever order they appear. The extreme starting values let the first descriptor of each
     * kind pass.
     */
    private int minOffset = Integer.MAX_VALUE;

    DescriptorVerifier(byte[] bytes_) {
        super(bytes_, "Descriptor");
    }

    ////////////////////////////////////////////////////////////////////////////

    final MemberEntry readInfo() {
        // Starts at offset 1, just past the class count byte.
        return new MemberEntry(slice(1));
    }

    ////////////////////////////////////////////////////////////////////////////

    final void verify() {
        if (Verifier.verboseLevel >= 2) {
            Logger.verbose("DescriptorComponent.100");
        }

        int i, n;
        int addr, count;

        // skip the class descriptors to reach the type descriptor table
        DescriptorVerifier fd = CapFile.descriptor;
        MemberEntry fi = fd.readInfo();

        n = fd.readUnsignedByte(0);
            
        // Each next() moves past one class descriptor, so after n calls fi sits at the start of
        // the type table.
        for (i=0; i < n; i++) {
            fi.next();
        }

        // type descriptor table
        TableComponent tc = new TableComponent(fi);

        count  = tc.readUnsignedShort(0);
        // The table starts with a count short and count two-byte offsets, so the first descriptor
        // follows them; for example, count 3 gives addr 2 + 6 = 8.
        addr   = 2 + (count << 1);
        
        // total is the index of the last byte relative to the table's offset, so each parsed
        // descriptor must start inside the remaining bytes.
        int total = tc.bytes.length - tc.offset - 1;

        BitSet definedIMethods = new BitSet();

        // advance() validates one descriptor and returns the start of the next, so the set ends up
        // holding exactly the parsed start offsets.
        for (; addr <= total; addr = advance(tc, addr)) {
            definedIMethods.set(addr);
        }

        // class descriptors
        CapFile.typeTable = tc;

        fi = CapFile.descriptor.readInfo();
        // Shared across all class descriptors, so a repeated name byte in any two of them is
        // rejected.
        BitSet names = new BitSet();

        for (n = CapFile.descriptor.readUnsignedByte(0); n > 0; n--) {
            try {
                verifyMethod(definedIMethods, fi, names);
            }
            catch (VerifierException ve) {
                // Wraps the inner error with the descriptor's position so the failing class can be
                // located.
                throw new VerifierException("DescriptorComponent.1", fi,
                                            ve.getMessage());
            }

            fi.next();
        }

        // every class type offset must point at a type descriptor
        n  = tc.readUnsignedShort(0);

        // Each value returned for an index below the header count, other than 65535, must equal a
        // recorded descriptor start.
        for (i = 0; i < n; i++) {
            // addr == 65535 means ignore
            if ((addr = tc.failOutOfBounds(i)) != 65535) {
                checkDefined(definedIMethods, addr);
            }
        }
    }

    /**
     * Validates one type descriptor: a count byte followed by count packed nibble codes. It
     * returns the offset just past its padded bytes.
     */
    private static int advance(TableComponent tc,
                        int addr) 
        throws VerifierException {
        
        SafePointer entry = tc.slice(addr);
        int         count = entry.readUnsignedByte(0);

        SafePointer sp = entry.slice(1);

        // An empty descriptor is rejected; later checks also rely on each entry having at least
        // one code.
        if (count == 0) {
            throw new VerifierException("DescriptorComponent.2", entry);
        }

        int i = 0;

        while (i < count) {
            // Codes 1 to 5 and 10 to 13 take one nibble, and codes 6 and 14 take five. Every other
            // code value is rejected.
            switch (sp.readNibble(i)) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 10:
                case 11:
                case 12:
                case 13:   {
                    i++;
                    break;
                }
            case 6:
            case 14: {
                i += 5;
                break;
            }
            default:  {
                throw new VerifierException("DescriptorComponent.3", 
                                            sp.readNibble(i),
                                            entry);
            }
            }
        }

        // A five-nibble code that starts near the end can run past count; for example, code 6 at i
        // = 3 with count 5 leaves i = 8.
        if (i > count) {
            throw new VerifierException("DescriptorComponent.4", entry);
        }

        // An odd count leaves half a byte unused, and that padding nibble must be zero.
        if (((count & 1) == 1) && (sp.readNibble(count) != 0)) {
            throw new VerifierException("DescriptorComponent.5", entry);
        }

        // Count nibbles fill (count + 1) / 2 bytes after the count byte; for example, count 3 at
        // addr 10 returns 10 + 1 + 2 = 13.
        return addr + 1 + ((count + 1) >> 1);
    }

    private static void checkDefined(BitSet defined, int addr) 
        throws VerifierException {
        
        if (!defined.get(addr)) {
            throw new VerifierException("DescriptorComponent.6", addr);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////

    private void verifyMethod(BitSet definedIMethods,
                              MemberEntry mi,
                              BitSet names)
        throws VerifierException {

        int flags   = mi.readUnsignedByte(1);
        int name    = mi.readUnsignedByte(0);

        // Only bits 0x80, 0x40, 0x10 and 0x01 may appear.
        if ((flags & ~0xd1) != 0) {
            throw new VerifierException("DescriptorComponent.7", flags);
        }

        if (ClassRegistry.isReserved(mi.readUnsignedShort(2))) {
            throw new VerifierException("DescriptorComponent.26");
        }

        // Bit 0x40 is allowed only together with 0x80, and 0x80 is not allowed together with 0x10.
        if (((flags & 0x40) != 0) && ((flags & 0x80) == 0)) {
            throw new VerifierException("DescriptorComponent.8");
        }

        if ((flags & 0x90) == 0x90) {
            throw new VerifierException("DescriptorComponent.31");
        }

        // The name byte must be 0xff exactly when bit 0x01 is clear.
        if (((flags & 0x01) == 0) && (name != 0xff)) {
            throw new VerifierException("DescriptorComponent.9", name);
        }

        if (((flags & 0x01) != 0) && (name == 0xff)) {
            throw new VerifierException("DescriptorComponent.27");
        }

        // For interfaces, both the field count (the short at 5) and the byte at 4 must be zero.
        if ((flags & 0x40) != 0) {
            // interface type

            if (mi.readUnsignedShort(2) >= minOffset) {
                throw new VerifierException("DescriptorComponent.44");
            }
            
            if (mi.readUnsignedShort(2) > maxOffset) {
                maxOffset = mi.readUnsignedShort(2);
            }

            if (mi.readUnsignedShort(5) != 0) {
                throw new VerifierException("DescriptorComponent.37");
            }

            if (mi.readUnsignedByte(4) != 0) {
                throw new VerifierException("DescriptorComponent.46");
            }
        }
        else if (mi.readUnsignedShort(2) <= maxOffset) {
            throw new VerifierException("DescriptorComponent.45");
        }
        else {
            // class type
            if (mi.readUnsignedShort(2) < minOffset) {
                minOffset = mi.readUnsignedShort(2);
            }

            // These sets are local to the field loop and are separate from the ones used for
            // methods.
            BitSet instanceVirtuals = new BitSet();
            BitSet staticVirtuals   = new BitSet();

            for (int i = 0; i < mi.readUnsignedShort(5); i++) {
                try {
                    FieldInfo fi = mi.fieldAt(i);

                    int fflags = fi.readUnsignedByte(1);
                    int idx    = fi.readUnsignedByte(0);

                    // Bits 0xe0 are not allowed, and the low three bits may hold at most one of 1,
                    // 2 or 4.
                    if ((fflags & 0xe0) != 0) {
                        throw new VerifierException("DescriptorComponent.12",
                                                    fflags);
                    }

                    boolean multiDefined = false;

                    switch (fflags & 7) {

                        case 0:
                        case 1:
                        case 2:
                        case 4: {
                             // An entry with bit 0x08 set and bits 0x05 clear counts as multiply
                             // defined. Its index byte must then be 0xff, and it is left out of
                             // the duplicate tracking.
                             multiDefined = ((fflags & 0x08)
                                              != 0) &&
                                             ((fflags & 0x05
                                              ) == 0);

                             if (multiDefined && (idx != 0xff)) {
                                 throw new VerifierException(
                                               "DescriptorComponent.14");
                             }

                             // Without bit 0x08, the field's short at 2 must match the class's own
                             // short at 2, and its byte at 4 must repeat its byte at 0.
                             if ((fflags & 0x08) == 0) {
                                 if (fi.readUnsignedShort(2)
                                    != mi.readUnsignedShort(2)) {

                                     throw new VerifierException(
                                                   "DescriptorComponent.16");
                                 }
                                                     
                                 if (fi.readUnsignedByte(4) != fi.readUnsignedByte(0)) {
                                     throw new VerifierException(
                                                   "DescriptorComponent.17");
                                 }
                             }

                             int oidx = fi.readUnsignedShort(5);

                             // With the high bit clear, oidx is a type table offset. It must be a
                             // recorded start whose first code (nibble 2, just past the count
                             // byte) is 6 or 10 to 14. Code 13 additionally requires the header to
                             // allow int support.
                             if ((oidx & 0x8000) == 0) {
                                 checkDefined(definedIMethods, oidx);

                                 SafePointer type = CapFile.typeTable.slice(oidx);

                                 if ((type.readUnsignedByte(0) == 0)
                                     || ((type.readNibble(2) != 6)
                                         && ((type.readNibble(2) < 10)
                                             || (type.readNibble(2) > 14)))) {
                                     throw new VerifierException(
                                                   "DescriptorComponent.24",
                                                   oidx);
                                 }

                                 if ((type.readNibble(2) == 13)) {
                                     CapFile.header.checkIntSupport();
                                 }
                             }
                             else {
                                 // With the high bit set, only the values 32770 to 32773 are
                                 // accepted, and 32773 also requires int support; such a value may
                                 // not be combined with both bits 0x10 and 0x08.
                                 switch (oidx) {
                                     case 32770:
                                     case 32771:
                                     case 32772: {
                                         break;
                                     }
                                     case 32773: {
                                         CapFile.header.checkIntSupport();
                                         break;
                                     }
                                     default: {
                                         throw new VerifierException(
                                                       "DescriptorComponent.18",
                                                       oidx);
                                     }
                                 }
                                 
                                 if ((fflags & 0x18) == 0x18) {

                                     throw new VerifierException(
                                                   "DescriptorComponent.39");
                                 }
                             }

                             if ((fflags & 0x08) != 0) {
                                 if (fi.readUnsignedByte(2) != 0) {
                                     throw new VerifierException(
                                                   "DescriptorComponent.19");
                                 }
                             }

                             if (!multiDefined) {
                                 // Bit 0x08 selects the instance set, otherwise the static set;
                                 // for example, two fields both using index 2 with bit 0x08 set
                                 // are rejected.
                                 BitSet set = 
                                     ((fflags & 0x08) != 0) ?
                                      instanceVirtuals : staticVirtuals;

                                 if (set.get(idx)) {
                                     throw new VerifierException(
                                                   "DescriptorComponent.28",
                                                   idx);
                                 }

                                 set.set(idx);
                             }
                             break;
                        }
                        default: {
                            throw new VerifierException("DescriptorComponent.13",
                                                        fflags);
                        }
                    }
                }
                catch (VerifierException ve) {
                    // Wraps the error with the field's position i.
                    throw new VerifierException(
                                      "DescriptorComponent.10",
                                      i,
                                      ve.getMessage());
                }
            } // for

            // check that the instanceVirtuals array is set in its entirety

            if (!allSet(instanceVirtuals)) {
                throw new VerifierException("DescriptorComponent.41");
            }
        }

        // method part

        BitSet instanceVirtuals = new BitSet();
        BitSet staticVirtuals   = new BitSet();

        for (int i = 0; i < mi.readUnsignedShort(7); i++) {
            try {
                MethodInfo methodinfo = mi.methodAt(i);

                int flags2 = methodinfo.readUnsignedByte(1);
                int idx    = methodinfo.readUnsignedByte(0);

                // Only bit 0x20 is forbidden, and the low three bits again may hold at most one of
                // 1, 2 or 4.
                if ((flags2 & ~0xdf) != 0) {
                    throw new VerifierException("DescriptorComponent.20",
                                                flags2);
                }
                
                switch (flags2 & 7) {
                case 0:
                case 1:
                case 2:
                case 4: {
                    // Bit 0x40 is allowed on a method only if the class has bit 0x80, and never
                    // together with bits 0x10 or 0x02.
                    if ((mi.readUnsignedByte(1) & 0x80) == 0) {
                        if ((flags2 & 0x40) != 0) {
                            throw new VerifierException("DescriptorComponent.40");
                        }
                    }

                    if ((flags2 & 0x40) != 0) {
                        if ((flags2 & 0x12) != 0) {
                            throw new VerifierException("DescriptorComponent.38");
                        }
                    }

                    // An entry counts as multiply defined if bit 0x02 is set, or if bits 0x05 are
                    // clear while either 0x80 or 0x08 is set. Such an entry must use index 0xff.
                    boolean multiDefined = ((flags2 & 0x02) != 0);

                    if (!multiDefined && ((flags2 & 0x05) == 0)
                                      && ((flags2 & 0x88) != 0)) {
                        multiDefined = true;
                    }

                    if (multiDefined && (idx != 0xff)) {
                        throw new VerifierException("DescriptorComponent.22");
                    }

                    int oidx = methodinfo.readUnsignedShort(4);

                    // The method's short at 4 must be a recorded type descriptor start.
                    checkDefined(definedIMethods, oidx);

                    if (!multiDefined) {
                        // Either bit 0x80 or 0x08 selects the instance set. An interface method,
                        // with flags exactly 0x41, lands in the static set.
                        BitSet set = ((flags2 & 0x88) != 0) ?
                                      instanceVirtuals : staticVirtuals;

                        if (set.get(idx)) {
                            throw new VerifierException("DescriptorComponent.29",
                                                        idx);
                        }

                        set.set(idx);
                    }

                    // In an interface, every method must have flags 0x41 and zero shorts at
                    // offsets 2, 6, 8 and 10.
                    if ((mi.readUnsignedByte(1) & 0x40) != 0) {
                        if (flags2 != 0x41) {
                            throw new VerifierException("DescriptorComponent.32");
                        }
                        else if (methodinfo.readUnsignedShort(2) != 0) {
                            throw new VerifierException("DescriptorComponent.33");
                        }
                        else if (methodinfo.readUnsignedShort(6) != 0) {
                            throw new VerifierException("DescriptorComponent.34");
                        }
                        else if (methodinfo.readUnsignedShort(8) != 0) {
                            throw new VerifierException("DescriptorComponent.35");
                        }
                        else if (methodinfo.readUnsignedShort(10) != 0) {
                            throw new VerifierException("DescriptorComponent.36");
                        }
                    }
                    break;
                }
                default: {
                    throw new VerifierException("DescriptorComponent.21",
                                                flags2);
                }
                }
            }
            catch (VerifierException ve) {
                throw new VerifierException(
                                  "DescriptorComponent.11",
                                  i,
                                  ve.getMessage());
            }
        } // for

        // Instance method indexes must be gap-free from 0, and for interfaces so must the static
        // ones; for example, indexes {0, 1, 3} fail because 2 is missing.
        if (!allSet(instanceVirtuals)) {
            throw new VerifierException("DescriptorComponent.42");
        }

        if (((flags & 0x40) != 0) && !allSet(staticVirtuals)) {
            throw new VerifierException("DescriptorComponent.43");
        }

        if ((flags & 0x01) != 0) {
            if (names.get(name)) {
                throw new VerifierException("DescriptorComponent.30",
                                            name);
            }

            names.set(name);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    
    private static boolean allSet(BitSet bitset) {
        // length() is the highest set bit plus one, so every lower bit must be set. An empty set
        // has length 0 and passes.
        int count = bitset.length();

        for (int idx = 0; idx < count; idx++) {
            if (!bitset.get(idx)) {
                return false;
            }
        }
        
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
}
