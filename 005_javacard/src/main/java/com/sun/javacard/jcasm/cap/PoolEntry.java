/*
 * Encodes a type or a method signature as a list of 4-bit values, packed two per byte behind a
 * leading count byte, and records the offset the constant pool assigned to it. The constructor
 * used picks the source: a constant-pool entry chosen by tag, a member's type descriptor or class
 * identifier, or a method's parameter list. encodeParams splits a signature and calls encodeType
 * for each type, and packNibbles produces the stored bytes. Two entries are equal when their
 * encoded bytes are equal, which the constant pool relies on to share entries.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.ClassIdentifier;
import com.sun.javacard.jcasm.ClassInfo;
import com.sun.javacard.jcasm.ClassName;
import com.sun.javacard.jcasm.ConstantInfo;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.MemberInfo;
import com.sun.javacard.jcasm.MethodInfo;
import com.sun.javacard.jcasm.TypeDescriptor;
import java.util.Enumeration;
import java.util.Vector;

public final class PoolEntry {

    private byte[] encoded;

    /* offset of this entry within the pool data */
    private int offset;

    /**
     * Encodes the type or the signature referenced by a constant pool entry.
     */
    public PoolEntry(CapPackage pkg, ConstantInfo constant, int ofst) {

        offset = ofst;
        // Tags 2 and 5 hold one type descriptor, tags 3, 4 and 6 hold a parameter list starting at
        // index 0, and any other tag throws InternalError.
        int tag = constant.tag;
        String desc = "";
        int[] vd;
        switch (tag) {
            case 2:
            case 5:
                desc = constant.getOperand();
                vd = encodeType(pkg, desc, 0, desc.length());
                encoded = packNibbles(vd);
                break;
            case 3:
            case 4:
            case 6:
                vd = encodeParams(pkg, constant.getOperand(), 0);
                encoded = packNibbles(vd);
                break;
            default:
                throw new InternalError();
        }
    }

    /**
     * @param m_info
     *            member whose type is encoded; a type without a descriptor
     *            string is encoded from its class identifier.
     */
    public PoolEntry(MemberInfo m_info, int ofst) {

        offset = ofst;
        TypeDescriptor mtd = m_info.getDescriptor();
        String member_desc = mtd.getName();
        int[] vd;
        // A descriptor string goes through encodeType; otherwise the five values are built
        // directly from the class identifier.
        if (member_desc != null) {
            vd = encodeType(m_info.getOwner().getConstantPool(), member_desc,
                    0, member_desc.length());
            encoded = packNibbles(vd);
        } else {
            ClassIdentifier id = mtd.getClassId();
            ClassName cn = id.getOwner();
            CapPackage c_pool = m_info.getOwner().getConstantPool();
            int import_index = c_pool.indexOfImport(cn);
            int index = id.getIndex();
            boolean is_array = mtd.isArray();
            vd = new int[5];
            // Arrays get a different leading value; the non-array value 6 is the same first value
            // encodeType uses for 'L' types.
            if (is_array) {
                vd[0] = 0xFFFFFF8E;
            } else {
                vd[0] = 0x06;
            }
            // The import index and the class index are each split into two values, the index
            // shifted right by 4 and the index itself, both cut to a byte; the first part of the
            // import index also has 0x08 set.
            vd[1] = (byte) (0x08 | import_index >> 4);
            vd[2] = (byte) import_index;
            vd[3] = (byte) (index >> 4);
            vd[4] = (byte) index;
            encoded = packNibbles(vd);
        }
    }

    ;

    public PoolEntry(String desc, ClassInfo class_info) {
        int offset = 0;

        // skip any text before the parameter list
        offset = desc.indexOf('(');
        int[] params = encodeParams(class_info.getConstantPool(), desc, offset);
        encoded = packNibbles(params);
    }

    ;

    /**
     * Encodes the signature of a method.
     */
    public PoolEntry(MethodInfo m_info, int ofst) {

        offset = ofst;

        String m_desc = m_info.getName();
        // skip any text before the parameter list
        int offset = m_desc.indexOf('(');
        int[] vd2 = null;
        vd2 = encodeParams(m_info.getOwner().getConstantPool(), m_desc, offset);
        encoded = packNibbles(vd2);

    }

    ;

    final int getOffset() {
        return offset;
    }

    // equality means same encoded representation
    @Override
    public final boolean equals(Object o) {
        // Equality depends only on the encoded bytes, not the offset, so entries built at
        // different offsets for the same type compare equal.
        if (!(o instanceof PoolEntry))
            return false;
        PoolEntry pe = (PoolEntry) o;
        byte[] ed = pe.encoded;
        if (encoded.length != ed.length)
            return false;
        for (int i = 0; i < encoded.length; i++) {
            if (encoded[i] != ed[i])
                return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return encoded.hashCode();
    }

    final int getLength() {
        return encoded.length;
    }

    final byte[] getEncoded() {
        return encoded;
    }

    /**
     * Encodes every type of a signature in order, first the parameters and then the return type
     * after ')', and joins the results; for example, "(I[B)V" gives 5, 11 and 1.
     */
    private int[] encodeParams(CapPackage pkg, String desc, int offset) {
        int param_beginIndex = offset;
        CardUtils.requireCondition0(desc.charAt(param_beginIndex) == '(',
                "desc[offset] != '('");

        int i = param_beginIndex + 1;
        int[] new_temp = null;
        int total_size = 0;
        // collects the encoding of each type, joined at the end
        Vector byte_list = new Vector();

        // Encoding parameter in turn
        while (i < desc.length()) {
            char c = desc.charAt(i);
            // The ')' is skipped rather than ending the loop, so the return type that follows is
            // encoded into the same list.
            if (c == ')') {
                // reached end of parameter types
                i++;
                continue;
            }
            switch (c) {
                // Only one array level is handled here: a primitive element takes two characters,
                // a reference element runs through its ';', and any other element throws
                // InternalError.
                case '[':
                    char array_type = desc.charAt(i + 1);
                    switch (array_type) {
                        case 'B':
                        case 'I':
                        case 'S':
                        case 'Z':
                            // encodeType recurses on the element and ORs 8 into its first value,
                            // so "[B" gives 3 | 8 = 11.
                            new_temp = encodeType(pkg, desc, i, 2);
                            byte_list.addElement(new_temp);
                            total_size += new_temp.length;
                            i += 2;
                            continue;
                        case 'L':
                            // reference type
                            int end = desc.indexOf(';', i);
                            CardUtils.requireCondition1(end != -1,
                                    "end == -1");
                            new_temp = encodeType(pkg, desc, i, end - i + 1);
                            byte_list.addElement(new_temp);
                            total_size += new_temp.length;
                            i = end + 1;
                            continue;
                        default:
                            throw new InternalError();
                    }

                case 'I':
                case 'S':
                case 'Z':
                case 'B':
                case 'V':
                    // primitive type or void-return-type
                    new_temp = encodeType(pkg, desc, i, 1);
                    byte_list.addElement(new_temp);
                    total_size += new_temp.length;
                    i++;
                    continue;
                case 'L':
                    // reference type
                    int end = desc.indexOf(';', i);
                    CardUtils.requireCondition1(end != -1, "end == -1");
                    new_temp = encodeType(pkg, desc, i, end - i + 1);
                    byte_list.addElement(new_temp);
                    total_size += new_temp.length;
                    i = end + 1;
                    continue;
                default:
                    throw new InternalError();
            }
        }
        // total_size is the sum of all part lengths, so the copy below fills the array exactly.
        int[] param_encoding = new int[total_size];
        int index = 0;
        for (Enumeration e = byte_list.elements(); e.hasMoreElements();) {
            int[] vect_array = (int[]) e.nextElement();
            System.arraycopy(vect_array, 0, param_encoding, index,
                    vect_array.length);
            index += vect_array.length;
        }
        return param_encoding;
    }

    /**
     * Maps the descriptor starting at offset to one value for a primitive or void, or five for a
     * class reference; an array uses its element's encoding with 8 ORed into the first value, and
     * unknown characters throw InternalError.
     */
    private int[] encodeType(CapPackage pkg, String desc, int offset,
            int length) {
        int vd[] = null;
        switch (desc.charAt(offset)) {
            case 'B':
                vd = new int[1];
                vd[0] = 3;
                break;
            case 'S':
                vd = new int[1];
                vd[0] = 4;
                break;
            case 'Z':
                vd = new int[1];
                vd[0] = 2;
                break;
            case 'I':
                vd = new int[1];
                vd[0] = 5;
                break;
            case 'V':
                vd = new int[1];
                vd[0] = 1;
                break;
            case '[':
                vd = encodeType(pkg, desc, offset + 1, length - 1);
                vd[0] |= 8;
                break;
            case 'L':
                vd = new int[5];
                vd[0] = 6;

                /*
                 * Compute the package index and the class index.
                 */
                offset++;
                length -= 2;
                String classname = desc.substring(offset, offset + length);
                int index = classname.indexOf('.');
                int package_index = 0;
                int class_index = 0;
                /*
                 * A name of the form "<package>.<class>" gives both indexes
                 * as numbers; any other name is looked up in the package.
                 */
                if (index != -1) {
                    String package_name = classname.substring(0, index);
                    String class_name = classname.substring(index + 1);
                    // Integer.decode accepts decimal, 0x hex or leading-0 octal text and throws
                    // NumberFormatException otherwise; for "3.7", the indexes become 3 | 0x80 =
                    // 131 and 7.
                    package_index = Integer.decode(package_name).intValue();
                    class_index = Integer.decode(class_name).intValue();
                    package_index |= 1 << 7;
                } else {
                    // A name without a dot is looked up through the package's export flags and
                    // export index.
                    package_index = pkg.getExportFlags(classname);
                    class_index = pkg.getExportIndex(classname);
                }
                // Each index is split into its value shifted right by 4 and the value itself, each
                // cut to a byte, which fills values 1 to 4 after the leading 6.
                vd[1] = (byte) (package_index >> 4);
                vd[2] = (byte) package_index;
                vd[3] = (byte) (class_index >> 4);
                vd[4] = (byte) class_index;
                break;
            default:
                throw new InternalError();
        }
        return vd;
    }

    /**
     * Given an array of Integers, return a byte array where each pair of
     * Integers is packed in a single byte.
     */
    private static byte[] packNibbles(int[] v) {
        // The first byte holds the value count and each later byte holds two values, with a zero
        // low half when the count is odd; for {3, 4, 1}, the result is 3, 0x34, 0x10.
        byte[] packed = new byte[(v.length + 1) / 2 + 1];
        packed[0] = (byte) v.length; // number of nibbles without padding
        int j = 1;
        for (int i = 0; i < v.length; i += 2) {
            // Only the low 8 bits of each value are used; the high value is shifted left by 4, and
            // the byte cast keeps the low 8 bits of the combined result.
            int hi = v[i] & 0xff;
            int lo = 0;
            if (i + 1 < v.length)
                lo = v[i + 1] & 0xff;
            packed[j++] = (byte) ((hi << 4) | lo);
        }
        return packed;
    }

    @Override
    public final String toString() {
        return Formatter.toHexString(encoded);
    }

    /**
     * Returns the stored array itself, as getEncoded does, so changing it changes equality and the
     * bytes the pool writes.
     */
    public final byte[] getData() {
        return encoded;
    }

}
