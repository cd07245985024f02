/*
 * Builds a package's encoded constant pool, made of an offset table with one slot per field-table
 * entry followed by a list of nibble-encoded type and signature descriptors. Entries are
 * deduplicated by comparing their encoded bytes, so identical types share one stored entry and one
 * offset. The constructor fills the slots from the field table and also registers each class's
 * method signatures and non-primitive field types. After that, addMethodRef and addFieldRef return
 * offsets and add an entry only when no equal encoding is present. Offsets count from the start of
 * the serialized pool, including its count and offset table.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.ClassInfo;
import com.sun.javacard.jcasm.ConstantInfo;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.MemberInfo;
import com.sun.javacard.jcasm.MethodInfo;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

final public class ConstantPool {

    /**
     * One slot per field-table entry, left null for tag-1 entries; several slots may point to the
     * same shared PoolEntry.
     */
    private PoolEntry[] entries;
    /**
     * Distinct encodings in the order they are written; each one's offset equals baseOffset plus
     * the lengths of the entries before it.
     */
    private Vector uniqueEntries;
    /**
     * Offset that the next new entry will receive; each append adds that entry's length here, so
     * this value always equals getSize().
     */
    private int nextOffset;
    private int baseOffset;

    ConstantPool(CapPackage pkg) {

        com.sun.javacard.jcasm.ConstantPool cp = pkg.getFieldTable();
        entries = new PoolEntry[cp.getCount()];
        uniqueEntries = new Vector(cp.getCount());
        // encoded entries follow the count and the offset table
        nextOffset = 2 + (cp.getCount() << 1);
        // For example, a count of 3 gives 2 + 6 = 8, so the first encoded entry sits at offset 8.
        baseOffset = nextOffset;

        for (int i = 0; i < entries.length; i++) {
            ConstantInfo entry = cp.getEntry(i);
            // entries with tag 1 get no pool entry
            if (entry.tag != 1) {
                PoolEntry pe = new PoolEntry(pkg, entry, nextOffset);
                int idx;
                // A duplicate takes over the earlier entry and its offset and does not advance
                // nextOffset; the newly built entry is dropped.
                if ((idx = uniqueEntries.indexOf(pe)) != -1) {
                    pe = (PoolEntry) uniqueEntries.elementAt(idx);
                } else {
                    uniqueEntries.addElement(pe);
                    nextOffset += pe.getLength();
                }
                entries[i] = pe;
            }
        }

        // add the signatures of all methods and non-primitive fields
        Enumeration e = pkg.enumerateClasses();
        while (e.hasMoreElements()) {
            ClassInfo ci = (ClassInfo) e.nextElement();

            // add each pool reference - if not already added.
            for (Enumeration em = ci.getMethods(); em.hasMoreElements();) {
                MethodInfo mi = (MethodInfo) em.nextElement();
                PoolEntry pe = new PoolEntry(mi, nextOffset);
                int idx;
                // Offsets of these pre-registered entries are not kept in any slot; addMethodRef
                // or addFieldRef recover them later through the same equality lookup.
                if ((idx = uniqueEntries.indexOf(pe)) == -1) {
                    // new pool entry
                    uniqueEntries.addElement(pe);
                    nextOffset += pe.getLength();
                }
            }

            for (Enumeration en = ci.getFields(); en.hasMoreElements();) {
                MemberInfo mi = (MemberInfo) en.nextElement();
                // Primitive field types are skipped here, so a later addFieldRef for one may still
                // append a new entry.
                if (mi.getDescriptor().isPrimitive()) {
                    continue;
                } else {
                    PoolEntry pe = new PoolEntry(mi, nextOffset);
                    int idx;
                    if ((idx = uniqueEntries.indexOf(pe)) == -1) {
                        // new pool entry
                        uniqueEntries.addElement(pe);
                        nextOffset += pe.getLength();
                    }
                }
            }
        }

    }

    // returns the offset of the (possibly shared) entry
    final int addMethodRef(MethodInfo mi) {
        // The candidate is given nextOffset but keeps it only when no equal encoding exists;
        // otherwise the stored entry's offset is returned.
        PoolEntry pe = new PoolEntry(mi, nextOffset);
        int idx;
        if ((idx = uniqueEntries.indexOf(pe)) == -1) {
            // new pool entry
            uniqueEntries.addElement(pe);
            nextOffset += pe.getLength();
        } else {
            pe = (PoolEntry) uniqueEntries.elementAt(idx);
        }
        return pe.getOffset();
    }

    // returns the offset of the (possibly shared) entry
    final int addFieldRef(MemberInfo fi) {
        PoolEntry pe = new PoolEntry(fi, nextOffset);
        int idx;
        if ((idx = uniqueEntries.indexOf(pe)) == -1) {
            // new pool entry
            uniqueEntries.addElement(pe);
            nextOffset += pe.getLength();
        } else {
            pe = (PoolEntry) uniqueEntries.elementAt(idx);
        }
        return pe.getOffset();
    }

    final int getSize() {
        // Length of encoded data and pool entries
        int len = 2 + (entries.length << 1);
        for (Enumeration e = uniqueEntries.elements(); e.hasMoreElements();) {
            PoolEntry pe = (PoolEntry) e.nextElement();
            len += pe.getLength();
        }
        return len;
    }

    final byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(getSize());
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // write length
            dos.writeShort(entries.length);
            // pool entries
            for (int i = 0; i < entries.length; i++) {
                // Empty slots come from the tag-1 entries that the constructor skips.
                if (entries[i] == null) {
                    // write invalid index
                    dos.writeShort(0xFFFF);
                } else {
                    dos.writeShort(entries[i].getOffset());
                }
            }
            // encoded values
            for (Enumeration e = uniqueEntries.elements(); e.hasMoreElements();) {
                PoolEntry pe = (PoolEntry) e.nextElement();
                // Written in insertion order, which is what places each entry at the offset it was
                // given.
                byte[] b = pe.getEncoded();
                dos.write(b, 0, b.length);
            }
            dos.flush();
        } catch (IOException ioe) {
            // Null signals a failed write; callers never receive partial bytes.
            return null;
        }
        return bos.toByteArray();
    }

    @Override
    public final String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append("constant_pool_count: " + entries.length
                + Formatter.lineSeparator);

        int i = 0;
        for (i = 0; i < entries.length; i++) {
            // Ten offsets per line, each line prefixed by the index of its first slot; for
            // example, "[10]" starts the second line.
            if (i % 10 == 0) {
                sb.append("[" + i + "] ");
            }
            if (entries[i] == null) {
                sb.append(" " + Formatter.hexShort((short) -1 /* 0xFFFF */));
            } else {
                sb.append(" "
                        + Formatter.hexShort((short) entries[i].getOffset()));
            }
            if (i % 10 == 9) {
                sb.append(Formatter.lineSeparator);
            }
        }
        // Ends a partly filled last line, since a full last line already ended with a separator;
        // with 0 entries, i is 0 and nothing is added.
        if (!(i % 10 == 0)) {
            sb.append(Formatter.lineSeparator);
        }

        // encoded values
        sb.append("type_desc[]: " + Formatter.lineSeparator);
        // Offsets are recomputed from baseOffset by summing lengths, which reproduces the offsets
        // the constructor assigned.
        int offset = baseOffset;
        for (Enumeration e = uniqueEntries.elements(); e.hasMoreElements();) {
            PoolEntry pe = (PoolEntry) e.nextElement();
            sb.append(
                    "[" + Formatter.hexShort((short) offset) + "] " + pe
                            + Formatter.lineSeparator);
            offset += pe.getLength();
        }

        return sb.toString();
    }
}
