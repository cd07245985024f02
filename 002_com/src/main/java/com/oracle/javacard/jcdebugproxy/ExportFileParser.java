/*
 * Reads a Java Card export file from a stream into a ClassFileTokens of class descriptors and the
 * package AID. All multi-byte values are big-endian u2 values built by readShort. parse checks the
 * magic value, reads the constant pool through readCP, then reads each class through
 * readClassDescr, whose fields and methods come from readMember. getString resolves constant-pool
 * indices into names, following class entries to their UTF-8 entries. IDEClassPath.setFileList
 * calls parse for files ending in .exp, and main prints the result for each file named on the
 * command line.
 */
package com.oracle.javacard.jcdebugproxy;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens.ClassDebugInfoImpl;
import com.oracle.javacard.jcdebugproxy.ClassFileTokens.FieldDebugInfoImpl;
import com.oracle.javacard.jcdebugproxy.ClassFileTokens.MemberDebugInfo;
import com.oracle.javacard.jcdebugproxy.ClassFileTokens.MethodDebugInfoImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExportFileParser {
    /**
     * Reads a one-byte token and a u2 of access flags, then two u2 constant-pool indices. Java
     * evaluates arguments left to right, so the first index supplies init's first string and the
     * second index supplies its second.
     */
    private static <T extends MemberDebugInfo> T
                                readMember(T member, CPEntry[] cp,
                                           InputStream in) throws IOException {
        member.token = in.read();
        int access_flags = readShort(in);
        member.init(getString(cp, readShort(in)), getString(cp, readShort(in)), access_flags);
        return member;
    }

    /**
     * Holds one constant-pool entry: its tag byte plus a value whose type depends on that tag.
     */
    private static class CPEntry {

        int tag;
        Object value; // String/Integer or Map

        @Override
        public String toString() {
            return "CPEntry{" + "tag=" + tag + ", value=" + value + '}';
        }

    }

    /**
     * A tag of 0x07 stores a u2 index into the pool, 0x01 a UTF string of u2 length, 0x0D a
     * package map and 0x03 a 32-bit integer. Any other tag throws and aborts the whole parse.
     */
    private static CPEntry readCP(InputStream in) throws IOException {
        HashMap<String, Object> map = new HashMap<>();

        final CPEntry retVal = new CPEntry();
        retVal.tag = in.read();
        switch (retVal.tag) {
            case 0x07:
                retVal.value = readShort(in);
                break;
            case 0x01:
                retVal.value = ClassFileTokens.readUTF(in, readShort(in));
                break;
            case 0x0D: { // package
                map.put("flags", in.read());
                map.put("name_index", readShort(in));
                map.put("version", readShort(in));
                // The AID length is a single byte, so an AID holds at most 255 bytes.
                byte[] aid = new byte[in.read()];
                if (in.read(aid) == -1) {
                    throw new IOException("Read failed");
                }
                map.put("aid", aid);
                retVal.value = map;
            }
            break;
            case 0x03:
                // The first u2 becomes the high half; for example 0x0001 followed by 0x0002 gives
                // 0x00010002.
                retVal.value = (readShort(in) << 16) | readShort(in);
                break;
            default:
                throw new IllegalArgumentException("Unknown CP entry:" + retVal.tag);
        }
        return retVal;
    }

    /**
     * A 0x07 entry is followed once to the entry it points at; any other entry must hold a String,
     * or the cast throws ClassCastException.
     */
    static String getString(CPEntry[] pool, int index) {
        CPEntry cp = pool[index];
        if (cp.tag == 0x07) {
            return getString(pool, (Integer) cp.value);
        } else {
            return (String) pool[index].value;
        }
    }

    /**
     * Builds a fixed placeholder class with package ID 0xFF, no fields and a single method named
     * "SystemCode".
     */
    public static ClassDebugInfoImpl createDummyClass() {
        ClassDebugInfoImpl cl = new ClassDebugInfoImpl(0xFF);
        cl.setPackageID((short)0xFF);
        cl.name = "SystemClass";
        cl.superClasses = new String[]{"java/lang/Object"};
        cl.superclass_name = "java/lang/Object";
        cl.interface_names = new String[0];
        cl.fields = new FieldDebugInfoImpl[0];
        cl.source_file = "SystemClass";
        MethodDebugInfoImpl dummyMethod = new MethodDebugInfoImpl(cl, 0, "SystemCode", "()");
        dummyMethod.access_flags = 8;
        cl.methods = new MethodDebugInfoImpl[]{dummyMethod};
        cl.classId = 0x0100FFFF;
        return cl;
    }

    private static ClassDebugInfoImpl readClassDescr(InputStream in, int index, CPEntry[] cp) throws IOException {
        final ClassDebugInfoImpl cl = new ClassDebugInfoImpl(index);
        cl.token = in.read();
        cl.access_flags = readShort(in);
        cl.name = getString(cp, readShort(in));
        // The superclass count is a u2, whereas the interface count below is a single byte.
        cl.superClasses = new String[readShort(in)];
        for (int i = 0; i < cl.superClasses.length; i++) {
            cl.superClasses[i] = getString(cp, readShort(in));
        }

        cl.interface_names = new String[in.read()];
        for (int i = 0; i < cl.interface_names.length; i++) {
            cl.interface_names[i] = getString(cp, readShort(in));
        }

        cl.fields = new FieldDebugInfoImpl[readShort(in)];

        for (int i = 0; i < cl.fields.length; i++) {
            cl.fields[i] = readMember(new FieldDebugInfoImpl(), cp, in);
            int attrLength = readShort(in);
            // The first attribute has 6 bytes skipped, then a u2 constant-pool index, and each
            // further attribute is skipped as 8 bytes; for example, an attrLength of 3 skips 6,
            // reads 2, then skips 16.
            if (attrLength > 0) {
                if (in.skip(6) != 6) {
                    throw new IOException("Skip failed");
                }
                int constantValueIndex = readShort(in);

                // The referenced entry must be a 0x03 integer entry, or the cast to Integer fails.
                cl.fields[i].contents = (Integer) cp[constantValueIndex].value;
                int toSkip = (attrLength - 1) * 8;
                if (in.skip(toSkip) != toSkip) {
                    throw new IOException("Skip failed");
                }
            }
        }

        cl.methods = new MethodDebugInfoImpl[readShort(in)];

        for (int i = 0; i < cl.methods.length; i++) {
            cl.methods[i] = readMember(new MethodDebugInfoImpl(cl,i), cp, in);
        }

        return cl;
    }

    public static ClassFileTokens parse(InputStream in) throws IOException {
    final    ArrayList<ClassDebugInfoImpl> list = new ArrayList<>();

        // The two u2 values form a 32-bit value that must equal 0x00FACADE.
        int magic = (readShort(in) << 16) | readShort(in);
        if (magic != 0x00FACADE) {
            throw new IllegalArgumentException("is not an export file");
        }
        // This u2 is discarded, apart from the end-of-stream check.
        if (readShort(in) == -1) {
            throw new IOException("Read failed");
        }
        CPEntry cp[] = new CPEntry[readShort(in)];
        for (int i = 0; i < cp.length; i++) {
            cp[i] = readCP(in);
        }
        int this_package = readShort(in);
        // The class count is one byte, so at most 255 classes are read.
        int export_class_count = in.read();
        for (int i = 0; i < export_class_count; i++) {
            list.add(readClassDescr(in, i, cp));
        }
        // this_package must point at a 0x0D package entry, because the cast expects its Map with
        // the "aid" key.
        byte[] aid = (byte[])((Map)cp[this_package].value).get("aid");

        return new ClassFileTokens(false, aid, list.toArray(new ClassDebugInfoImpl[list.size()]));
    }
    static int readShort(InputStream in) throws IOException {
        // The high byte comes first; at end of stream read() returns -1, so the result is
        // negative.
        return (in.read() << 8) | in.read();
    }    
    
    public static void main(String args[]) throws IOException {
        for (String name : args) {
            System.out.println("--------> " + name);
            System.out.println(parse(new FileInputStream(name)));
        }
    }

}
