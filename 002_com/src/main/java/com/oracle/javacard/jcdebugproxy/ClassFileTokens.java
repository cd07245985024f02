/*
 * Parses a Java Card CAP file's Debug component, together with its Method and Header components,
 * into per-class debug records: a string table, classes with their fields and methods, and each
 * method's local-variable and line tables. The CapFile constructor reads the Method component
 * first, because every method record keeps those bytes to find its code offset and argument count;
 * it then reads the Debug component class by class and the Header component for the package AID.
 * Both constructors end in initClasses, which numbers the real classes and builds a companion
 * ArrayDebugInfoImpl entry for each one in the second half of the classes array.
 * ClassDebugInfoImpl can also merge two records of one class (createThird) and recover a direct
 * superclass from a cached ancestor set through a VMClassPool.
 */
package com.oracle.javacard.jcdebugproxy;

import com.oracle.tee.tools.util.CapFile;
import com.oracle.tee.tools.util.Closables;
import com.oracle.tee.tools.util.IOUtils;
import com.oracle.tee.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.FieldDebugInfo;
import com.sun.javacard.debugproxy.classparser.LocalVariable;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class loading/reflection related static information block. Contains
 * readers for the SCD structures of a CAP file's debug component.
 */
public class ClassFileTokens {
    public static final int CONSTANT_Classref = 1;
    public static final int CONSTANT_InstanceFieldref = 2;
    public static final int CONSTANT_VirtualMethodref = 3;
    public static final int CONSTANT_SuperMethodref = 4;
    public static final int CONSTANT_StaticFieldref = 5;
    public static final int CONSTANT_StaticMethodref = 6;

    /**
     * JDWP type tags; getJDWPTypeTag returns only CLASS_TYPE or INTERFACE_TYPE.
     */
    public static final byte CLASS_TYPE = 1;
    public static final byte INTERFACE_TYPE = 2;
    public static final byte ARRAY_TYPE = 3;

    /**
     * Number of real classes. initClasses overwrites it with the list length, and it marks both
     * where the array entries start in classes and how far updateClassLocation scans.
     */
    private int classCount = 256;
    /**
     * Stays true for the CapFile constructor and is taken from the argument in the serialized-form
     * constructor; while true, updateClassLocation does nothing.
     */
    private boolean hasDebugInfo = true;

    /**
     * Decoded string table of the Debug component; every string_id read later is an index into it,
     * so an index past its end throws ArrayIndexOutOfBoundsException.
     */
    private String[] strings_table;
    private String packageName;
    private ClassDebugInfo[] classes;
    /**
     * Method component bytes after its first three bytes; it is handed to every method record,
     * whose location values are offsets into this array.
     */
    private byte[] method_component;
    private byte[] packageAID;

    public boolean hasDebugInfo(){
        return hasDebugInfo;
    }
    /*
     LOADER_DBG_CLASS class;
     word        name_index;
     word        access_flags;
     word        location;
     word        superclass_name;
     word        source_file;
     byte        interface_count;
     word        field_count;
     word        method_count;
     word        interface_names[interface_count];
     LOADER_DBG_FIELD fields[field_count];
     LOADER_DBG_METHOD methods[method_count];
     */
    

    public static class ClassDebugInfoImpl implements ClassDebugInfo{

        private static final long serialVersionUID = 42L;
        /**
         * Internal name with '/' separators; the getters convert it to the dotted form.
         */
        String name;
        int access_flags;
        int location;
        /**
         * Slash-form names of all ancestors, filled and cached by findAllSuperClasses and
         * consulted by assignSuperClass.
         */
        String[] superClasses;
        String superclass_name;
        String source_file;
        int interface_count;
        int field_count;
        int method_count;
        String[] interface_names;
        FieldDebugInfoImpl[] fields;
        MethodDebugInfoImpl[] methods;
        /**
         * Set to the 1-based position by initClasses, replacing the 0-based id passed at
         * construction.
         */
        int classId; //debugger specific
        private static final int classStatus = 0;
        /**
         * Stays 0xFFFF (-1 as a short) until setPackageID is called; it feeds the high bits of
         * getClassID.
         */
        short packageId = (short) 0xFFFF; //debugger specific
        /**
         * Compared with the classToken argument of updateClassLocation.
         */
        int token; //debugger specific
        public boolean isSyntetic = false;

        public ClassDebugInfoImpl(int id) {
            classId = id;
        }

        /**
         * Builds a merged record: identity data (id, name, flags, location, token, package, source
         * file, interfaces) comes from unwanted, while superclass data and the layout of the field
         * and method lists come from wanted. Each list slot is then replaced by the unwanted
         * member with the same name and descriptor, so the result keeps wanted's order with
         * unwanted's member objects. The arrays are assigned, not copied, so these replacements
         * also land in wanted's own arrays.
         */
        public static ClassDebugInfoImpl createThird(
                ClassDebugInfoImpl wanted,
                ClassDebugInfoImpl unwanted) {
            final ClassDebugInfoImpl third = new ClassDebugInfoImpl(unwanted.classId);
            third.access_flags = unwanted.access_flags;
            third.interface_count = unwanted.interface_count;
            third.interface_names = unwanted.interface_names;
            third.isSyntetic = unwanted.isSyntetic;
            third.location = unwanted.location;
            third.name = unwanted.name;
            third.packageId = unwanted.packageId;
            third.source_file = unwanted.source_file;
            third.superClasses = wanted.superClasses;
            third.superclass_name = wanted.superclass_name;
            third.token = unwanted.token;
            third.field_count = wanted.field_count;
            third.fields = wanted.fields;
            /*
             * Match fields by name and descriptor
             */
            for(int i = 0; i < third.fields.length; i++){
                FieldDebugInfoImpl thirdField = third.fields[i];
                boolean fieldFound = false;
                for(FieldDebugInfoImpl unwantedField: unwanted.fields){
                    boolean sameDescriptor = thirdField.descriptor == null ? unwantedField.descriptor == null : thirdField.descriptor.equals(unwantedField.descriptor);
                    boolean sameName = thirdField.name == null ? unwantedField.name == null : thirdField.name.equals(unwantedField.name);
                    if(sameDescriptor && sameName){
                        // Reassigned so the printed line shows the matched field.
                        thirdField = unwantedField;
                        third.fields[i] = unwantedField;
                        System.out.println("\t" + Modifier.toString(thirdField.getAccessFlags()) + " " + thirdField.getName());
                        fieldFound = true;
                        break;
                    }
                }
                if(!fieldFound){
                    System.out.println("fieldFound: " + fieldFound);
                }
            }
            /*
             * Exchange locations indexes and tokens for methods
             */
            third.method_count = wanted.method_count;
            third.methods = wanted.methods;
            for(int i = 0; i < third.method_count; i++){
                final MethodDebugInfoImpl thirdMethod = third.methods[i];
                boolean methodFound = false;
                System.out.println("\t" + Modifier.toString(thirdMethod.getAccessFlags()) + " " + thirdMethod.getName());
                for(MethodDebugInfoImpl unwantedMethod: unwanted.methods){
                    boolean sameDescriptor = thirdMethod.descriptor == null ? unwantedMethod.descriptor == null : thirdMethod.descriptor.equals(unwantedMethod.descriptor);
                    boolean sameName = thirdMethod.name == null ? unwantedMethod.name == null : thirdMethod.name.equals(unwantedMethod.name);
                    if(sameDescriptor && sameName){
                        System.out.println("\t\tfound: " + Modifier.toString(unwantedMethod.getAccessFlags()) + " " + unwantedMethod.getName());
                        third.methods[i] = unwantedMethod;
                        methodFound = true;
                        // Renumbering to the new slot keeps getID and getMethodInfoByIndex
                        // consistent with this position; unmatched methods keep their previous
                        // index.
                        third.methods[i].index = i;
                        break;
                    }
                }
                if(!methodFound){
                    System.out.println("methodFound: " + methodFound);
                }
            }
            return third;
        }
        
        @Override
        public String toString(){
            return "{" + name  + " " + Arrays.asList(fields)+ " " + Arrays.asList(methods) + "}";
        }
        
        /**
         * For example "com/foo/Bar" becomes "com.foo.Bar".
         */
        public String getClassName() {
            return name.replace('/', '.');
        }

        /**
         * For example "com/foo/Bar" gives "Lcom/foo/Bar;".
         */
        public String getClassSignature() {
            return "L" + name + ";";
        }

        /**
         * A fresh list on each call, so callers may change it without touching the fields array.
         */
        public List<FieldDebugInfo> getAllFieldInfo() {
            ArrayList<FieldDebugInfo> retVal = new ArrayList<FieldDebugInfo>();
            retVal.addAll(Arrays.asList(fields));
            return retVal;
        }

        public int getClassID() {
            // Package id goes in bits 16 to 23, class id in the low bits, and 0x8000 is always
            // set. Example: packageId 2, classId 5 gives 0x028005. With the default packageId
            // (short -1), the shift sign-extends to 0xFFFF0000 and the mask leaves 0xFF8005. Class
            // ids up to 0x7FFF stay below the always-set bit.
            return 0x00ffffff & ((packageId << 16) | classId | 0x8000);
        }

        /**
         * Chosen only from the interface bit of access_flags.
         */
        public byte getJDWPTypeTag() {
            return Modifier.isInterface(access_flags) ? INTERFACE_TYPE
                    : CLASS_TYPE;
        }

        public List<MethodDebugInfo> getAllMethodInfo() {
            ArrayList<MethodDebugInfo> retVal = new ArrayList<MethodDebugInfo>();
            retVal.addAll(Arrays.asList(methods));
            return retVal;
        }

        public String getSourceFileName() {
            return source_file;
        }

        public List<String> getAllInterfaces() {
            ArrayList<String> retVal = new ArrayList<String>();
            for (String ind : interface_names) {
                retVal.add(ind.replace('/', '.'));
            }
            return retVal;
        }

        public int getRawAccessFlags() {
            return access_flags;
        }

        /**
         * Only the low byte is used, matching getID, which keeps the method index in its low 8
         * bits. For example, ID 0x02800503 selects methods[3].
         */
        public MethodDebugInfo getMethodInfoByIndex(int mid) {
            return methods[mid & 0x00ff];
        }

        /**
         * Only the low 16 bits select the field.
         */
        public FieldDebugInfo getFieldInfoByIndex(long fid) {
            return fields[(int) (fid & 0xFFFF)];
        }

        public int getClassStatus() {
            return classStatus;
        }

        /**
         * A missing superclass stays null instead of being converted.
         */
        public String getSuperClass() {
            if (superclass_name == null) {
                return null;
            }
            return superclass_name.replace('/', '.');
        }

        public void setPackageID(short packageId) {
            this.packageId = packageId;
        }

        public short getPackageID() {
            return packageId;
        }

        public int getLocation() {
            return location;
        }

        /**
         * Runs only when no direct superclass is known but the full ancestor set is cached. For
         * each candidate, it builds that candidate's own closure (the candidate plus its
         * ancestors) and picks the candidate whose closure equals the whole set. Example: the set
         * {B, A, java/lang/Object} with B extending A gives closure {B, A, Object} for B, which
         * matches, while A gives only two names. If no candidate matches, the superclass stays
         * null.
         */
        public void assignSuperClass(VMClassPool pool) {
            if (getSuperClass() != null || superClasses == null) return;
            for (String current : superClasses) {
                final Set<String> all = findAllSuperClasses(
                        pool,
                        new HashSet<String>(),
                        current);
                if (equals(all, superClasses)) {
                    superclass_name = current;
                    return;
                }
            }
        }

        /**
         * The size comparison exits early before a set is built from the names.
         */
        private boolean equals(Set<String> set, String... names) {
            return set.size() == names.length &&
                    set.equals(new HashSet<String>(Arrays.asList(names)));
        }

        /**
         * Adds the name in slash form, then looks the class up in the pool by its JNI signature.
         * For a ClassDebugInfoImpl, it reuses that class's cached ancestors or computes and caches
         * them, so later lookups skip the recursion; that cache holds the class's ancestors, not
         * the class itself. Other ClassDebugInfo types are followed through getSuperClass into the
         * same set, and a class unknown to the pool ends the chain.
         */
        private Set<String> findAllSuperClasses(VMClassPool pool, Set<String> all, String superClassName) {
            if(superClassName == null) return all;
            all.add(superClassName.replace('.', '/'));
            ClassDebugInfo info = pool.getClassBySignature(VMClassPool.getJNISignature(superClassName));
            if (info instanceof ClassDebugInfoImpl) {
                final ClassDebugInfoImpl cl = (ClassDebugInfoImpl)info;
                if (cl.superClasses == null) {
                    final Set<String> supersSet = 
                        findAllSuperClasses(pool, new HashSet<String>(), cl.getSuperClass());
                    cl.superClasses = 
                        supersSet.toArray(new String[supersSet.size()]);
                    all.addAll(supersSet);
                } else {
                    all.addAll(Arrays.asList(cl.superClasses));
                }
            } else if (info != null) {
                findAllSuperClasses(pool, all, info.getSuperClass());
            }
            return all;
        }
    }

    /*
     SCD_DBG_FIELD structure:
     string_id   name_index;
     string_id   descriptor_index;
     uint16      access_flags;
     search_data s_data;
     uint32      contents;
     */
    public static class MemberDebugInfo implements Serializable {

        private static final long serialVersionUID = 42L;
        public int token;//Attention! This token is related to cap file, not to the debugger knowledge base!
        /**
         * Resolved through the string table at read time, like descriptor.
         */
        protected String name; //string_id
        protected String descriptor; //string_id
        protected int access_flags; //uint16

        public MemberDebugInfo() {
        }

        /**
         * Reads three big-endian uint16 values in order (name index, descriptor index, access
         * flags), consuming six bytes; subclasses continue reading from the same stream position.
         */
        public MemberDebugInfo(String[] strings_table, InputStream in)
                throws IOException {
            /*
             * uint16 name_index (referenced method)
             */
            name = strings_table[read(in, 2)];
            /*
             * uint16 descriptor_index (referenced method)
             */
            descriptor = strings_table[read(in, 2)];
            /*
             * uint16 access_flags (referenced method)
             */
            access_flags = read(in, 2);
        }

        /**
         * Used by the synthetic MethodDebugInfoImpl constructor, which has no stream to read from.
         */
        public void init(String name, String descriptor, int access_flags) {
            this.name = name;
            this.descriptor = descriptor;
            this.access_flags = access_flags;
        }
    }

    public static class FieldDebugInfoImpl extends MemberDebugInfo implements
            FieldDebugInfo {

        private static final long serialVersionUID = 42L;
        /**
         * Read as a uint32 into an int, so values above 0x7FFFFFFF become negative.
         */
        int contents;

        public FieldDebugInfoImpl() {
        }

        public FieldDebugInfoImpl(
                String[] strings_table,
                InputStream in)
                throws IOException {
            // The base constructor must run first so the stream order is name, descriptor, flags,
            // then contents: ten bytes per field.
            super(strings_table, in);
            /* uint32 contents */
            contents = read(in, 4);
        }

        @Override
        public String toString() {
            return name;
        }
        public String getName() {
            return name;
        }

        public String getType() {
            return descriptor;
        }

        public int getAccessFlags() {
            return access_flags;
        }

        public int getContents() {
            return contents;
        }
    }

    /*
     SCD_LOCAL_VARIABLE_INFO structure:
     byte       index;
     string_id  name_index;
     string_id  descriptor;
     addr       start_pc;
     uint16     length;
     */
    public static class VariableInfo implements Serializable {

        private static final long serialVersionUID = 42L;
        /**
         * Local-variable slot, read from a single byte (0 to 255).
         */
        int index;
        String name;
        String descriptor;
        int start_pc;
        int length;

        /**
         * Consumes nine bytes per variable: 1 + 2 + 2 + 2 + 2.
         */
        public VariableInfo(String[] strings_table, InputStream in)
                throws IOException {
            /* byte index (referenced variable) */
            index = read(in, 1);
            /* uint16 name_index (referenced variable) */
            name = strings_table[read(in, 2)];
            /* uint16 descriptor_index (referenced variable) */
            descriptor = strings_table[read(in, 2)];
            /* addr start_pc (referenced variable) */
            start_pc = read(in, 2);
            /* uint16 length (referenced variable) */
            length = read(in, 2);
        }
    }

    /*
     SCD_LINE_INFO structure:
     addr start_pc;
     addr end_pc;
     uint16 source_line;
     */
    public static class LineInfo implements Serializable {

        private static final long serialVersionUID = 42L;
        /**
         * Offsets are relative to the method's code start, and end_pc is inclusive: printCodeInfo
         * uses end_pc - start_pc + 1 and getCodeAttributeLength adds 1.
         */
        int start_pc;
        int end_pc;
        int source_line;

        /**
         * Consumes six bytes: start, end, then source line.
         */
        public LineInfo(InputStream in) throws IOException {
            start_pc = read(in, 2);
            end_pc = read(in, 2);
            source_line = read(in, 2);
        }

        /**
         * Argument order (line, from, to) differs from the field declaration order.
         */
        public LineInfo(int lineNumber, int from, int to) {
            source_line = lineNumber;
            start_pc = from;
            end_pc = to;
        }

        @Override
        public String toString() {
            return "Line:" + source_line + " from " + start_pc
                    + " to " + end_pc;
        }
    }

    /*
     SCD_DBG_METHOD structure:
     string_id name_index;
     string_id descriptor_index;
     uint16    access_flag;
     search_data s_data;
     addr        location;
     byte        max_stack;
     byte        max_locals;
     uint16      byte_code_count;
     uint16      variable_count;
     uint16      line_no_count;
     LOADER_VARIABLE_INFO variables[variable_count];
     LOADER_LINE_INFO line_no_table[line_no_count];
     */
    

    public static class MethodDebugInfoImpl extends MemberDebugInfo implements
            MethodDebugInfo {

        private static final long serialVersionUID = 42L;
        String[] strings_table;
        /**
         * Offset of the method header in methodDescr; 0 makes getCodeAttributeLength report 0.
         */
        int location;

        int header_size; // byte
        // For Code attribute, this is "max_stack"
        int body_size; // uint16
        // For Code attribute, this is "code_length"
        int variable_count;
        int line_count;
        /**
         * Empty defaults let records built without a stream return empty variable and line lists.
         */
        VariableInfo[] variable_table = new VariableInfo[0];
        LineInfo[] line_table = new LineInfo[0];
        /**
         * Copy of the whole method component; it stays null for the two constructors that don't
         * take it, and getCodeOffset then returns 0.
         */
        private byte[] methodDescr;
        public ClassDebugInfo parent;

        /**
         * Leaves name, descriptor and tables empty and location at 0, so the code length reports
         * as 0.
         */
        public MethodDebugInfoImpl(ClassDebugInfo parent, int index) {
            this.parent = parent;
            this.index = index;
        }

        public MethodDebugInfoImpl(ClassDebugInfo parent, int index, String name, String descriptor) {
            init(name, descriptor, 0);
            line_table = new LineInfo[]{new LineInfo(0, 0, 0x00FFFFFF)};
            location = 1;
            line_count = 1;
            this.parent = parent;
            this.index = index;
        }

        /**
         * After the base fields it reads location (2 bytes), header_size (1), body_size (2),
         * variable_count (2) and line_count (2), then the variable records, then the line records.
         * Each method clones both the string table and the full method component.
         */
        public MethodDebugInfoImpl(
                ClassDebugInfo parent,
                int index,
                String[] strings_table,
                InputStream in,
                byte[] methodDescr)
                throws IOException {
            super(strings_table, in);
            this.parent = parent;
            this.index = index;
            this.strings_table = strings_table.clone();
            /* location in method.cap (addr) */
            location = read(in, 2);
            /* header_size (max_stack (uint8) in case of Code attribute) */
            header_size = read(in, 1);
            /* body_size (code_length (uint16) in case of Code attribute */
            body_size = read(in, 2);
            /* variable_count (max_locals (uint16) in case of Code attribute */
            variable_count = read(in, 2);
            /* line_count ((in case of LineNumberTable attribute) */
            line_count = read(in, 2);

            variable_table = new VariableInfo[variable_count];
            for (int i = 0; i < variable_count; i++) {
                variable_table[i] = new VariableInfo(strings_table, in);
            }

            this.methodDescr = methodDescr.clone();
            line_table = new LineInfo[line_count];
            for (int i = 0; i < line_count; i++) {
                line_table[i] = new LineInfo(in);
            }
        }

        /**
         * Dumps up to 4 bytes before the code start, then each line entry's bytes. Any bytes after
         * the last entry up to the code length are shown as Undefined, any overshoot as
         * OUT-OF-METHOD, and up to 4 bytes after the code end are shown last. For example, a code
         * start of 10 prints bytes 6 to 9 first. Any exception is returned as text instead of
         * being thrown.
         */
        public String printCodeInfo() {
            try {
                StringBuilder retVal = new StringBuilder();
                retVal.append("Method:").append(this).append('\n');
                final int start = getCodeOffset();
                if (start > 0) {
                    final int offset = Math.max(0, start - 4);
                    retVal.append("  ");
                    retVal.append(Utils.canonize(methodDescr, offset, start - offset)).append(">>>\n");
                }
                int last = 0;
                for (LineInfo line : line_table) {
                    retVal.append("    ").append(line.source_line).append('[').
                            append(line.start_pc).append('-').append(line.end_pc).append(']').append(":");
                    retVal.append(Utils.canonize(methodDescr, start + line.start_pc, line.end_pc - line.start_pc + 1)).append('\n');
                    last = line.end_pc;
                }
                // Turns the last inclusive end into an exclusive one, so when the final table
                // entry is the highest, last equals getCodeAttributeLength and neither branch
                // prints.
                last++;
                if (last < getCodeAttributeLength()) {
                    retVal.append("    Undefined:").append(Utils.canonize(methodDescr, start + last, (int) (getCodeAttributeLength() - last))).append('\n');
                } else if (last > getCodeAttributeLength()) {
                    retVal.append("    OUT-OF-METHOD:").append(last - getCodeAttributeLength());
                }
                final int offset = (int) (start + getCodeAttributeLength());
                if (offset < methodDescr.length) {
                    retVal.append("  <<<").append(Utils.canonize(methodDescr, offset, Math.min(4, methodDescr.length - offset))).append('\n');
                }
                return retVal.toString();
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        public String toString() {
            // Produces text such as "com.foo.Bar.run()V at 2:40", with the parent's package id
            // before the colon.
            return parent.getClassName() + "." + name + descriptor + " at " + parent.getPackageID() + ":" + location;
        }

        /**
         * Builds new LocalVariable objects on each call.
         */
        public List<LocalVariable> getLocalVariables() {
            ArrayList<LocalVariable> list = new ArrayList<LocalVariable>();
            for (final VariableInfo var : variable_table) {
                list.add(new LocalVariable(var.name, var.descriptor, var.start_pc, var.length, var.index));
            }
            return list;
        }

        public String getName() {
            return name;
        }

        public String getSignatureRaw() {
            return descriptor;
        }

        public int getAccessFlags() {
            return access_flags;
        }

        /**
         * Returns 0 for location 0, and -1 with a logged warning for an empty line table;
         * otherwise the last entry's end_pc + 1, for example 17 gives 18. This assumes the last
         * entry ends highest.
         */
        public long getCodeAttributeLength() {
            if (location == 0) {
                return 0;
            }
            if(line_table.length <= 0){
                Log.LOG(3, "Warning: --------- " + parent.getClassName() + "." + name + " line_table empty => return -1 --------- ");
                return -1;
            }
            
            return (long) (line_table[line_table.length - 1].end_pc) + 1;
        }

        /**
         * Pairs of [source_line, start_pc], one per line entry, in table order.
         */
        public int[][] getBreakableLineNumbers() {
            int[][] lines = new int[line_table.length][2];
            for (int i = 0; i < lines.length; i++) {
                lines[i][0] = line_table[i].source_line;
                lines[i][1] = line_table[i].start_pc;
            }
            return lines;
        }

        /**
         * Bit 0x80 of the header's first byte marks the extended form, whose argument count is the
         * third header byte (read as a signed byte); otherwise it is the high nibble of the second
         * byte. For example, header bytes 0x02 0x31 give 0x31 >> 4 = 3. This needs methodDescr to
         * be set.
         */
        public int getArgCount() {
            if((methodDescr[location] & 0x0080) != 0){
                return methodDescr[location + 2];
            } else {
                return (methodDescr[location+1] & 0xFF) >> 4;
            }
        }

        /**
         * Always empty; code bytes are reachable only through methodDescr and getCodeOffset.
         */
        public byte[] getByteCodes() {
            return new byte[0];
        }

        public int getMethodOffset() {
            return location;
        }

        /**
         * Code follows a 2-byte header, or a 4-byte one when bit 0x80 is set. For example,
         * location 40 gives 42 (normal) or 44 (extended).
         */
        public int getCodeOffset() {
            if (methodDescr == null) {
                return 0;
            }
            final boolean isExtended = (methodDescr[location] & 0x0080) != 0;
            return location + (isExtended ? 4 : 2);
        }
        //KB relational data:
        int index;

        @Override
        public int getID() {
            // Class ID shifted left 8, with the method index in the low byte. For example, class
            // ID 0x028005 and index 3 give 0x02800503; the index must stay below 256 to keep out
            // of the class bits.
            return (parent.getClassID() << 8) | index;
        }

        public ClassDebugInfo getParent() {
            return parent;
        }
    }
    
    
    

    /*
     SCD_HEADER structure:
     word        magic_number;
     version     version;
     word        string_table_count;
     string      string_table[string_table_count];
     string_id   package;
     word        class_count;
     LOADER_DBG_CLASS classes[class_count];
     */

    /* Use saved serialized form to initialize structure */
    public ClassFileTokens(
            boolean hasDebugInfo,
            byte[] packageAID,
            ClassDebugInfoImpl[] classes) throws IOException {
        // initClasses renumbers the given objects in place and rebuilds their array entries.
        this.packageAID = packageAID.clone();
        initClasses(classes);
        this.hasDebugInfo = hasDebugInfo;
    }

    /**
     * Sizes classes to twice the list length. With three classes, slots 0 to 2 hold them with ids
     * 1 to 3, and slots 3 to 5 hold their ArrayDebugInfoImpl entries with ids 4 to 6.
     */
    private void initClasses(ClassDebugInfoImpl[] classList) {
        classCount = classList.length;
        this.classes = new ClassDebugInfo[classList.length * 2];
        for (int i = 0; i < classList.length; i++) {
            classes[i] = classList[i];
            classList[i].classId = i + 1;
            final ArrayDebugInfoImpl array = new ArrayDebugInfoImpl(classList[i]);
            array.classId = classCount + i + 1;
            this.classes[classCount + i] = array;
        }
    }

    /* Used to get completely fresh information */
    public ClassFileTokens(final CapFile cf) throws IOException, DebugComponentMissingException {
        // Collects opened streams so the finally block closes them even when parsing throws.
        final Closables manager = new Closables();
        InputStream in = null;
        try {
            in = cf.getComponent("Method.cap");
            manager.add(in);
            // Dropping the component's first three bytes makes method locations index directly
            // into method_component.
            if (in.skip(3) != 3) {
                throw new IOException("Skip failed");
            }
            method_component = IOUtils.readBytesFromStream(in);
            in = cf.getComponent("Debug.cap");
            // Method component bytes are already read at this point, but the exception ends
            // construction.
            if (in == null) {//debug component is missing
                throw new DebugComponentMissingException(
                        "SCD Warning: " +
                        cf + " Does not have a debug component. " +
                        "check SCD mode or re-try with EXP file.", 
                        cf.toString());
            }

            in = new BufferedInputStream(in);
            manager.add(in);
            /* leading header bytes, ignored */
            in.read();
            read(in, 2);
            /*word        string_table_count*/
            final int stringCount = read(in, 2);
            strings_table = new String[stringCount];
            for (int i = 0; i < strings_table.length; i++) {
                strings_table[i] = readUTF(in, read(in, 2));
            }
            packageName = strings_table[read(in, 2)];
            /*word        class_count*/
            final ClassDebugInfoImpl[] classList = new ClassDebugInfoImpl[read(in, 2)];
            // Records are read back to back; each class consumes its interfaces, fields and
            // methods before the next begins, so the stream must be read strictly in order.
            for (int i = 0; i < classList.length; i++) {
                classList[i] = readClassDebugInfo(in, i);
            }
            // Replaces the 0-based ids given to readClassDebugInfo with 1-based ones.
            initClasses(classList);
            in = new BufferedInputStream(cf.getComponent("Header.cap"));
            manager.add(in);
            // The package AID follows twelve skipped bytes as a length byte and then that many
            // bytes.
            if (in.skip(12) != 12) {
                throw new IOException("Skip failed");
            }
            packageAID = new byte[in.read()];
            if (in.read(packageAID) == -1) {
                throw new IOException("Read failed");
            }
        } finally {
            // Closes every tracked stream; the last stream is also closed directly.
            manager.close();
            if (in != null) {
                in.close();
            }
        }

    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String name) {
        packageName = name;
    }

    /**
     * Returns a copy so callers can't alter the stored AID.
     */
    public byte[] getPackageAID() {
        byte[] retVal = new byte[packageAID.length];
        System.arraycopy(packageAID, 0, retVal, 0, packageAID.length);
        return retVal;
    }

    /**
     * Read one class structure from the debug component stream
     *
     * @param in input stream to read data from
     * @param id class id to assign
     */
    private ClassDebugInfoImpl readClassDebugInfo(InputStream in, int id)
            throws IOException {
        /*string_id   name_index*/
        ClassDebugInfoImpl cl = new ClassDebugInfoImpl(id);
        // Fields are read in the order of the layout above, and each string_id is resolved at
        // once.
        cl.name = strings_table[read(in, 2)];
        /*uint16      access_flags */
        cl.access_flags = read(in, 2);
        /*addr        location */
        cl.location = read(in, 2);
        /*word        superclass_name */
        cl.superclass_name = strings_table[read(in, 2)];
        /*word        source_file */
        cl.source_file = strings_table[read(in, 2)];
        /*byte        interface_count */
        cl.interface_count = read(in, 1);
        /*word        field_count */
        cl.field_count = read(in, 2);
        /*word        method_count */
        cl.method_count = read(in, 2);
        /*word        interface_names[interface_count] */
        cl.interface_names = new String[cl.interface_count];
        for (int i = 0; i < cl.interface_names.length; i++) {
            cl.interface_names[i] = strings_table[read(in, 2)];
        }
        /*LOADER_DBG_FIELDS fields[field_count] */
        cl.fields = new FieldDebugInfoImpl[cl.field_count];
        for (int i = 0; i < cl.field_count; i++) {
            cl.fields[i] = new FieldDebugInfoImpl(strings_table, in);
        }
        /*LOADER_DBG_METHODS methods[method_count] */
        cl.methods = new MethodDebugInfoImpl[cl.method_count];
        for (int i = 0; i < cl.method_count; i++) {
            // Each method gets its parent, its 0-based slot, the shared string table and the
            // method component that was read first.
            cl.methods[i] = new MethodDebugInfoImpl(cl, i, strings_table, in, method_component);
        }
        return cl;
    }

    /**
     * Big-endian unsigned read of numberOfBytes bytes; for example, bytes 0x01 0x2C give 300. An
     * end-of-stream -1 is masked to 0xFF here, and 4-byte values above 0x7FFFFFFF wrap negative.
     */
    private static int read(InputStream in, int numberOfBytes) throws IOException {
        int retVal = 0;
        for (int i = 0; i < numberOfBytes; i++) {
            retVal = ((retVal << 8) | (in.read() & 0xff));
        }
        return retVal;
    }

    /**
     * The length counts bytes, not characters, and continuation bytes count toward it. It decodes
     * 1-, 2- and 3-byte UTF-8 forms; for example, C3 A9 gives ((0x03) << 6) + 0x29 = 0xE9, one
     * character from two bytes. Other lead bytes throw.
     */
    public static String readUTF(InputStream in, int length) throws IOException {
        StringBuilder val = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int x = in.read();
            if (x < 0) {
                throw new IOException("Class is incomplete");
            }
            x = x & 0xff;
            char c;
            if ((x & 0x80) == 0) {
                c = (char) x;
            } else if ((x & 0xE0) == 0xC0) {
                // Counting the continuation byte first catches a sequence cut off by the declared
                // length.
                if (++i >= length) {
                    throw new IOException("Corrupted UTF-8:1");
                }
                int y = in.read();
                c = (char) (((x & 0x1f) << 6) + (y & 0x3f));
            } else if ((x & 0xF0) == 0xE0) {
                if (++i >= length) {
                    throw new IOException("Corrupted UTF-8:2");
                }
                int y = in.read();
                if (++i >= length) {
                    throw new IOException("Corrupted UTF-8:3");
                }
                int z = in.read();
                c = (char) (((x & 0xf) << 12) + ((y & 0x3f) << 6) + (z & 0x3f));
            } else {
                throw new IOException("Corrupted UTF-8");
            }
            val.append(c);
        }
        return val.toString();
    }

    /**
     * Shallow copy: the array is new but the class objects are shared.
     */
    public ClassDebugInfo[] getClasses() {
        return classes.clone();
    }

    /**
     * Acts only when there is no debug info. It scans just the real classes in the first
     * classCount slots and sets the location of every class whose token matches, so duplicate
     * tokens are all updated.
     */
    public void updateClassLocation(int classToken, int classOffset) {
        if(hasDebugInfo) return;
        for (int i = 0; i < classCount; i++) {
            if(classes[i] instanceof ClassDebugInfoImpl){
                ClassDebugInfoImpl cl = (ClassDebugInfoImpl) classes[i];
                if(cl.token != classToken) continue;
                Log.LOG(3, "Update " + cl.getClassName() + " location: from " + cl.location + " to " + classOffset);
                cl.location = classOffset;
            }
        }
        
    }
}
