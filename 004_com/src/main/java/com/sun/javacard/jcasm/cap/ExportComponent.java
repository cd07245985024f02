/*
 * Builds the export component of a CAP file. add() keeps only public or protected classes. For a
 * library package it also collects each class's exported static fields, static methods and
 * constructors; for other packages it keeps only shareable interfaces, with no members. dataSize()
 * sums the entry sizes. toByteArray() sorts the entries by token and writes them after the
 * superclass bytes, reporting an error when tokens do not run consecutively from zero. Offsets
 * come from relocation addresses or from the exported-reference manager, chosen by a static mode
 * read when each entry is built.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.Sortable;
import com.sun.javacard.jcasm.SortableVector;
import com.sun.javacard.jcasm.mask.CrefOutputFormatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;

@SuppressWarnings("PMD")
public class ExportComponent extends Component {

    /** Cap mode */
    public static final int MODE_CAP = 0;
    /** Mask mode */
    public static final int MODE_MASK = 1;

    /**
     * Entries stay in insertion order until toByteArray or toString sorts them by class token.
     */
    protected SortableVector<ClassExportEntry> exportVector = new SortableVector<ClassExportEntry>();

    /**
     * Set once in the constructor. When true, every public or protected class is exported with its
     * static members. When false, only shareable interfaces are exported, with empty field and
     * method lists.
     */
    boolean isLibrary = false;

    /**
     * Static, so it is shared by every ExportComponent and read only when an entry is constructed.
     * Entries built before a change keep their old offsets. MODE_CAP selects relocation addresses,
     * and any other value selects the exported-reference manager.
     */
    private static int outputMode = MODE_CAP;

    public ExportComponent(JCPackage pkg) {
        super(pkg);

        // a package without applets is a library

        isLibrary = (pkg.appletCount() <= 0);
    }

    /**
     * Changes the offset source for all later entries in the process, not just for one component.
     */
    static public void setOutputMode(int m) {
        outputMode = m;
    }

    /**
     * The class is wrapped as soon as it is accepted, so its fields and methods are scanned here
     * rather than at serialization time.
     */
    public void add(JCClass c) {

        // Only add public/protected classes, interfaces.
        //
        int a = c.getAttributes();
        if (!Modifier.isPublic(a) &&
            !Modifier.isProtected(a)) {
            return;
        }

      // For example, a public shareable interface in an applet package is added with isLibrary
      // false, so its entry holds no field or method refs and takes 4 bytes.
      if(isLibrary || (c.isShareable() &&
                       Modifier.isInterface(c.getAttributes()))) {
        exportVector.addElement(new ClassExportEntry(c, isLibrary));
      }
    }

    // struct export_component {
    //      u1 tag;
    //      u2 size;
    //      u1 class_count; 
    //      class_exports[class_count];
    // }
    public int dataSize() {

        // Each class entry adds 4 bytes plus 2 per exported field or method. For example, one
        // class with 3 fields and 1 method plus one class with none gives 1 + (4 + 8) + 4 = 17.
        int size = 1; // class_count
        for (ClassExportEntry e : exportVector) {
            size += e.size();
        }
        return size;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // Sort the vector
        exportVector.sort();

        try {
            // The superclass bytes are written first, then class_count, which is a single byte.
            byte[] b = super.toByteArray();
            dos.write(b, 0, b.length);
            dos.writeByte(exportVector.size()); // class_count

            int i = 0;
            for (ClassExportEntry e : exportVector) {
                // After sorting, tokens must run 0, 1, 2 and so on. On a gap or duplicate, an
                // error is reported and the expected counter jumps past the current token, so one
                // gap gives one error. With tokens 0, 2, 3: token 2 meets i = 1, which is an
                // error, and i becomes 3; token 3 then matches.
                if (i++ != e.getToken()) {
                    Msg.error("export.1",
                            new Object[] { parentPackage.getName() });
                        i = e.getToken() + 1;
                }
                b = e.toByteArray();
                dos.write(b, 0, b.length);
            }
            dos.flush();
        } catch (IOException ioe) {
            // An IOException makes the method return null instead of partial bytes.
            return null;
        }

        // When assertions are enabled, this checks that the size computed from dataSize matches
        // the bytes actually written.
        assert(this.size() == bos.size()) : "size() != bos.size()";

        return bos.toByteArray();
    }

    public String toString() {

        StringBuffer s = new StringBuffer();
        s.append(super.toString());
        s.append("class_count: " + exportVector.size() + Msg.eol);

        int i = 0;

        // Sorting here as well lists entries by token even if toByteArray has not run yet.
        exportVector.sort();

        for (ClassExportEntry e : exportVector) {
            s.append("class_exports[" + i + "]: " + e);
            s.append(Msg.eol);
            i++;
        }
        return s.toString();
    }

    /**
     * One exported static field or method: its token and a 16-bit offset, ordered by token.
     */
    static class ExportEntry implements Sortable {

        int token;
        int offset;

        ExportEntry(JCMethod m) {
            this.token = m.getMethodIdentifier().getMethodToken();

            // The offset source follows the static output mode at construction time.
            if (outputMode == MODE_CAP) {
                this.offset = m.getRelocAddr();
            } else {
                this.offset =
                    CrefOutputFormatter.getExportedRefManager()
                        .getExportedReference(m);
            }
        }

        ExportEntry(Field f) {
            this.token = f.getFieldIdentifier().getFieldToken();

            if (outputMode == MODE_CAP) {
                this.offset = f.getRelocAddr();
            } else {
                this.offset =
                    CrefOutputFormatter.getExportedRefManager()
                        .getExportedReference(f);
            }
        }

        int getToken() {
            return token;
        }

        int size() {
            return 2;
        }

        /**
         * Orders by token ascending. Equal tokens compare as 0, so duplicates stay in the list and
         * are caught by the consecutive-token check.
         */
        public int compare(Object o) {
            ExportEntry e = (ExportEntry) o;
            if (this.token < e.getToken()) {
                return -1;
            }
            if (this.token > e.getToken()) {
                return 1;
            }
            return 0;
        }

        @SuppressWarnings("PMD")
        byte[] toByteArray() {
            // Big-endian u2. For example, offset 0x1234 is written as 0x12, 0x34, and any bits
            // above 16 are dropped.
            byte[] b = new byte[2];
            b[0] = (byte) (offset >> 8);
            b[1] = (byte) offset;
            return b;
        }

        public String toString() {
            return Msg.toHexString((short) offset);
        }
    }

    /**
     * One class_exports entry: the class offset plus sorted lists of its exported static field and
     * method refs.
     */
    static class ClassExportEntry implements Sortable {
        private SortableVector<ExportEntry> fieldVector;
        private SortableVector<ExportEntry> methodVector;

        private JCClass myClass;
        private int offset;
        private boolean isLibrary;

        ClassExportEntry(JCClass c, boolean library) {
            this.myClass = c;
            this.isLibrary = library;

            if (outputMode == MODE_CAP) {
                this.offset = myClass.getRelocAddr();
            } else {
                this.offset =
                    CrefOutputFormatter.getExportedRefManager()
                        .getExportedReference(c);
            }
            this.fieldVector = new SortableVector<ExportEntry>();
            this.methodVector = new SortableVector<ExportEntry>();

            Enumeration<?> e;

            // Only library packages collect members. Otherwise both lists stay empty and the entry
            // is just offset plus two zero counts.
            if (library) {

                // Include static public or protected fields,
                // except final static primitive constants
                for (e = myClass.fieldElements(); e.hasMoreElements();) {
                    Field f = (Field) e.nextElement();
                    int attr = f.getAttributes();

                      // A field is skipped when it is final, static and of primitive type, when it
                      // is not static, or when it is neither public nor protected. So a public
                      // static final short is skipped, while a public static final byte[] is kept.
                      if(((Modifier.isFinal(attr) && Modifier.isStatic(attr) &&
                        f.getDescriptor().isPrimitive())) ||
                        (!Modifier.isStatic(attr) ||
                        (!Modifier.isPublic(attr) &&
                        !Modifier.isProtected(attr)))) {
		        continue; }
                    fieldVector.addElement(new ExportEntry(f));
                }

                // Include public and protected static methods and constructors
                for (e = c.methodElements(); e.hasMoreElements();) {
                    JCMethod m = (JCMethod) e.nextElement();
                    int attr = m.getAttributes();
                    // A method qualifies when it is static, or when its name contains "/<init>("
                    // (a constructor), and when it is also public or protected.
                    if ((Modifier.isStatic(attr) ||
                        m.getName().indexOf("/<init>(") != -1) &&
                        (Modifier.isPublic(attr) ||
                        Modifier.isProtected(attr))) {
                        methodVector.addElement(new ExportEntry(m));
                    }
                }
            }
        }

        /**
         * Read from the class identifier on every call; the token is not cached.
         */
        int getToken() {
            return myClass.getClassIdentifier().getClassToken();
        }

        int size() {
            // 2 bytes of offset, 2 count bytes, and 2 per ref. For example, 2 fields and 3 methods
            // give 4 + 4 + 6 = 14.
            return 4 + fieldVector.size() * 2 + methodVector.size() * 2;
        }

        public int compare(Object o) {
            ClassExportEntry e = (ClassExportEntry) o;
            if (this.getToken() < e.getToken()) {
                return -1;
            }
            if (this.getToken() > e.getToken()) {
                return 1;
            }
            return 0;
        }

        // struct {
        //      u2 offset;
        //      u1 static_field_count;
        //      u1 static_method_count
        //      u2 static_field_refs[static_field_count];
        //      u2 static_method_refs[static_method_count];
        // }
        byte[] toByteArray() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            try {

                dos.writeShort(offset);
                dos.writeByte(fieldVector.size()); // static_field_count
                dos.writeByte(methodVector.size()); // static_method_count

                // Write out the exported fields
                fieldVector.sort();

                int i = 0;
                for (ExportEntry e : fieldVector) {
                    // Field tokens and method tokens are separate sequences, each starting at 0
                    // and checked the same way as class tokens.
                    if (i++ != e.getToken()) {
                        Msg.error("export.2",
                                new Object[] { myClass.getName() });
                        i = e.getToken() + 1;
                    }
                    byte[] b = e.toByteArray();
                    dos.write(b, 0, b.length);
                }

                // Write out the exported methods
                methodVector.sort();

                i = 0;
                for (ExportEntry e : methodVector) {
                    if (i++ != e.getToken()) {
                        Msg.error("export.3",
                                new Object[] { myClass.getName() });
                        i = e.getToken() + 1;
                    }
                    byte[] b = e.toByteArray();
                    dos.write(b, 0, b.length);
                }
                dos.flush();
            } catch (IOException ioe) {
                return null;
            }

            assert(this.size() == bos.size()) : "size() != bos.size()";

            return bos.toByteArray();
        }

        public String toString() {
            StringBuffer s = new StringBuffer();
            // The class offset is printed in decimal here, while the member refs below are printed
            // in hex.
            s.append("Offset: " + offset);
            s.append(", " + "static_field_count: " + fieldVector.size());
            s.append(", " + "static_method_count: " + methodVector.size());

            fieldVector.sort();
            for (ExportEntry e : fieldVector) {
                s.append(Msg.eol + e.toString());
            }
            methodVector.sort();
            for (ExportEntry e : methodVector) {
                s.append(Msg.eol + e.toString());
            }
            s.append(Msg.eol);
            return s.toString();
        }
    }
}
