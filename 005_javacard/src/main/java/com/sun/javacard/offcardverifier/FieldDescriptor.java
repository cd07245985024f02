/*
 * Reads two layouts from raw bytes: class component entries, which hold a count in the low nibble
 * of the first byte followed by that many two-byte tokens and a flags byte, and the reference
 * location component. The latter has two length-prefixed blocks of one-byte deltas listing operand
 * offsets. verify rebuilds both offset lists by decoding the bytecode of methods reached from the
 * descriptor component and adding positions from method component entries. Each rebuilt list must
 * then match its block exactly before the component's total length is checked.
 */
package com.sun.javacard.offcardverifier;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

class FieldDescriptor extends SafePointer {

    FieldDescriptor(SafePointer base) {
        super(base);
    }

    final int getEntryCount() {
        return 0xf & readUnsignedByte(0);
    }

    /**
     * Token i follows the count byte, so index 0 is read at offset 1 and index 2 at offset 5.
     */
    final int failOutOfBounds(int index) {
        return readUnsignedShort(1 + (index << 1));
    }

    /**
     * The flags byte follows the token list; with a count of 3 it is read at offset 7.
     */
    final int getEntryFlags() {
        return readUnsignedByte(1 + (getEntryCount() << 1));
    }

    /**
     * Skips a 10-byte header plus two lists of two-byte items counted by bytes 7 and 9, so counts
     * 2 and 1 give offset 16.
     */
    final ClassSkipComponent getSubComponent() {
        int offset = 10 + (readUnsignedByte(7) << 1);
        offset += (readUnsignedByte(9) << 1);
        return new ClassSkipComponent(slice(offset));
    }

    /**
     * Copies count bytes from base and decodes them as UTF-8, a charset every Java platform must
     * support, so the catch only turns an impossible case into an Error.
     */
    static String readUtf8(int count, SafePointer base) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++)
            bytes[i] = (byte)base.readUnsignedByte(i);

        try {
            return new String(bytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new Error(e.getMessage());
        }
    }

    FieldDescriptor(byte[] buf) {
        super(buf, "ReferenceLocation");
    }

    int getFirstSize() {
        return readUnsignedShort(0);
    }

    SafePointer getFirstBlock() {
        return slice(2);
    }

    /**
     * The second length short sits right after the first block, at offset 2 plus the first block's
     * size.
     */
    int getSecondSize() {
        return readUnsignedShort(2 + getFirstSize());
    }

    SafePointer getSecondBlock() {
        return slice(4 + getFirstSize());
    }

    /**
     * The first block is checked against d3 and the second against d4, both rebuilt from code
     * rather than read from the component.
     */
    void verify() {
        if (Verifier.verboseLevel >= 2) {
            Messages.printVerbose("RefLocComponent.100");
        }

        // collect data from RefLocComponent
        Vector d1 = new Vector();
        Vector d2 = new Vector();
        collectOffsets(d1, getFirstSize(),
            getFirstBlock());
        collectOffsets(d2, getSecondSize(),
            getSecondBlock());

        // find potential references in methods
        TreeSet d3 = new TreeSet();
        TreeSet d4 = new TreeSet();

        // Classes whose flags byte at offset 1 has bit 0x40 set are passed over; for the others
        // every method counted by the short at offset 7 is decoded.
        MemberEntry entry = VerifierTables.descriptorComponent.readInfo();
        int count = VerifierTables.descriptorComponent.readUnsignedByte(0);
        while (count-- > 0) {
            if ((entry.readUnsignedByte(1) & 0x40) == 0) {
                for (int i=0; i<entry.readUnsignedShort(7); i++) {
                    MethodInfo method = entry.getMethod(i);
                    collectReferences(d3, d4, method);
                }
            }
            entry.skipToEnd();
        }

        // A method component entry with a nonzero short at offset 6 adds that short's own position
        // as an expected second-block location.
        for (int i=0; i<VerifierTables.methodComponent.readUnsignedByte(0); i++) {
            ComponentSlice slice = VerifierTables.methodComponent.failOutOfBounds(i);
            if (slice.readUnsignedShort(6) != 0) {
                d4.add(new Integer(slice.offset + 6));
            }
        }

        // compare the locations
        checkOffsets(d1, d3, 1);
        checkOffsets(d2, d4, 2);

        // Check the component size now that we know how large the
        // component actually is
        int expectedTotalSize = getFirstSize() + getSecondSize() + 4;

        // The two length shorts plus both blocks must cover every byte, so block sizes 10 and 6
        // require exactly 20 bytes.
        if (expectedTotalSize != VerifierTables.refLocationComponent.bytes.length) {
            throw new VerifierException("RefLocComponent.1");
        }
    }
    
    /**
     * Each byte is a distance from the previous location, starting at 0; 255 moves on without
     * recording, so bytes 3, 255, 4 yield 3 and 262, always in ascending order.
     */
    private static void collectOffsets(Vector result, int count,
        SafePointer data) {
        int ptr = 0;
        for (int i = 0; i < count; i++) {
            int current = data.readUnsignedByte(i);
            ptr += current;
            if (current != 0xff) {
                result.add(new Integer(ptr));
            }
        }
    }

    /**
     * Records the operand offset of each instruction the reference location component must list:
     * the first opcode group goes to d4 and the second to d3. Methods whose flag bit 4 in the high
     * nibble of byte 0 is set are skipped entirely.
     */
    private static void collectReferences(TreeSet d3, TreeSet d4,
        MethodInfo meth) {
        CodeAttribute code = VerifierTables.methodComponent.
            getMethodFlags(meth.readUnsignedShort(2));
        
        if ((code.readUnsignedByte(0) >> 4 & 4) != 0)
            return;

        SafePointer code1;
        // The header before the bytecode is 2 bytes, or 4 when bit 8 of the high nibble is set.
        if ((code.readUnsignedByte(0) >> 4 & 8) == 0)
            code1 = code.slice(2);
        else
            code1 = code.slice(4);

        int ptr = code1.offset;
        // Decoding stops after the code length given by the short at offset 6 of the method entry;
        // each step advances code1 by the decoded instruction's length, so recorded offsets are
        // code1.offset plus the operand position.
        int max = ptr + meth.readUnsignedShort(6);
        while (code1.offset < max) {
            Instruction instr = Instruction.read(code1);
            switch (instr.opcode) {
                case 139:
                case 140:
                case 141:
                case 143:
                case 145:
                case 170:
                case 171:
                case 172:
                case 169:
                case 178:
                case 179:
                case 180:
                case 177:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                case 130:
                case 123:
                    d4.add(new Integer(code1.offset + 1));
                    break;

                case 132:
                case 135:
                case 174:
                case 131:
                case 134:
                case 137:
                case 133:
                case 136:
                case 173:
                case 175:
                case 138:
                case 176:
                case 184:
                case 181:
                    d3.add(new Integer(code1.offset + 1));
                    break;

                case 183:
                case 182:
                    d3.add(new Integer(code1.offset + 1));
                    break;

                // This opcode's recorded operand starts at +2, one byte later than the groups
                // above.
                case 142:
                    d4.add(new Integer(code1.offset + 2));
                    break;

                // These record a location only when the byte after the opcode is 0 or 14, again at
                // +2.
                case 148:
                case 149:
                    switch (code1.readUnsignedByte(1)) {
                        case 0:
                        case 14:
                            d4.add(new Integer(code1.offset + 2));
                            break;
                    }
                    break;
            }
            code1.skip(instr.getLength());
        }
    }

    /**
     * Walks both ascending sequences in step and reports the smaller value at the first
     * difference: RefLocComponent.2 for a listed offset not expected, .3 for an expected one not
     * listed, so received 3, 7 against expected 3, 8 fails on 7. Leftovers raise .4 or .5, and
     * since the TreeSet drops duplicates, an offset listed twice also fails.
     */
    private static void checkOffsets(Vector received, TreeSet expected, int tag)
    {
        Enumeration fl = received.elements();
        Iterator el = expected.iterator();
        while (fl.hasMoreElements() && el.hasNext()) {
            int l1 = ((Integer)fl.nextElement()).intValue();
            int l2 = ((Integer)el.next()).intValue();
            if (l1 < l2) {
                throw new VerifierException("RefLocComponent.2", 
                    tag, l1);
            }
            if (l1 > l2) {
                throw new VerifierException("RefLocComponent.3", 
                    tag, l2);
            }
        }
        if (fl.hasMoreElements()) {
            throw new VerifierException("RefLocComponent.4", tag);
        }
        if (el.hasNext()) {
            throw new VerifierException("RefLocComponent.5", tag);
        }
    }
}
