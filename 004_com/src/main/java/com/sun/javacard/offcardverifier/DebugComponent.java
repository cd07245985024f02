/*
 * Checks the Debug component of a CAP file against the other components it describes. The string
 * table is read first. Each package entry and its class, field, method, variable and line records
 * are then walked in byte order, and each record's size is added to a running offset to find the
 * next one. Names, descriptors and flags are checked against the Class, Descriptor, Method, Header
 * and Export data reached through the static Cap holder, and any mismatch throws a VerifierError
 * with a message key. The class being checked is kept in the shared exportedClass field so the
 * nested field and method checks can compare against its export entry.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.EfNames;

import java.util.Vector;

/**
 * Reads the component from its byte array through the Safeptr readers. The offsets held below move
 * forward as packages and classes are consumed, so they only make sense within one verify pass.
 */
class DebugComponent extends Safeptr {
    
    // constants used to determine the modifier flags for the access field.
    // All the fields are private.
    
    private static final int DB_ACC_PUBLIC	     =   0x0001;
    private static final int DB_ACC_PRIVATE	     =   0x0002;
    private static final int DB_ACC_PROTECTED  =   0x0004;
    private static final int DB_ACC_STATIC	   =   0x0008;
    private static final int DB_ACC_FINAL	     =   0x0010;
    private static final int DB_ACC_NATIVE     =   0x0100;
    private static final int DB_ACC_REMOTE     =   0x0020;
    private static final int DB_ACC_INTERFACE  =   0x0200;
    private static final int DB_ACC_ABSTRACT   =   0x0400;
    private static final int DB_ACC_SHAREABLE  =   0x0800;
    
    /**
     * A static final field with one of these array descriptors is looked up by location; any other
     * static final field must hold an inline constant value in field_contents.
     */
    private static final String BYTE_ARRAY_DESCRIPTOR = "[B";
    private static final String BOOLEAN_ARRAY_DESCRIPTOR = "[Z";
    private static final String SHORT_ARRAY_DESCRIPTOR = "[S";
    private static final String INTEGER_ARRAY_DESCRIPTOR = "[I";
    
    /**
     * Filled by readDebugComponent. getStringAt throws while this is null, so every name check
     * depends on that call running first.
     */
    String[] strTable;
    /**
     * Export entry of the class currently being verified, or null when that class is not exported.
     * It is set in each ClassDebugInfo.verify and read by the nested field and method checks.
     */
    EfClass exportedClass;
    /**
     * Offsets of the current package header: a u2 name index, then a u2 class count, then the
     * class records starting at classOffset. verifyCurrentPackage advances classOffset past each
     * class.
     */
    int pkgNameIndexOffset;
    int classCountOffset;
    int classOffset;
    /**
     * Set only in the extended format, where a u1 package count follows the string table.
     */
    int packageCountOffset;
   
    /**
     * The string table starts right after the u2 string count at offset 0.
     */
    static final int STRING_TABLE_OFFSET = 2;
    
    DebugComponent(byte[] data) {
        super(data, "Debug");
    }
    
    /**
     * Valid only after readDebugComponent has set packageCountOffset in the extended format.
     */
    int getPackageCount() {
        return u1(packageCountOffset);
    }
    
    /**
     * After the last class of a package, classOffset points at the next package header. The three
     * offsets are rebuilt from there in the same name/count/classes layout that readDebugComponent
     * sets up.
     */
    void nextPackageAfterLastClass() {
        pkgNameIndexOffset = classOffset;
        classCountOffset = pkgNameIndexOffset + 2;
        classOffset = classCountOffset + 2;
    }
    
    int getStringCount() {
        return (u2(0));
    }
    
    int getClassCount() {
        // Reads the class count of the package whose header the current offsets point to.
        return (u2(classCountOffset));
    }
    
    /**
     * An index at or past the entry count throws instead of reaching the array. The same error
     * fires if the table has not been built yet.
     */
    String getStringAt(int index) {
        if (strTable == null || index >= getStringCount()) {
            throw new VerifierError("DebugComponent.2");
        }
        return strTable[index];
    }
    
    /**
     * Each string entry is a u2 length followed by that many bytes. For example, entries "ab" and
     * "c" sit at offsets 2 (length), 4-5 (bytes), 6 (length) and 8 (byte), which leaves strOffset
     * at 9, where the package data begins.
     */
    void readDebugComponent() {
        int strOffset = STRING_TABLE_OFFSET;
        strTable = new String[getStringCount()];
        for (int i = 0; i < getStringCount(); i++) {
            int strLen = u2(strOffset);
            strOffset += 2;
            Safeptr strBytes = offset(strOffset);
            String str = ClassInfo.getStringFromBytes(strLen,strBytes);
            strTable[i] = str;
            // Skip the string bytes so the next pass reads the following length field.
            strOffset += strLen;
        }
        // The extended layout puts a one-byte package count here, so the first package header
        // starts one byte later.
        if (Cap.extended) {
            packageCountOffset = strOffset;
            strOffset++;
        }
        // First package: its u2 name index is at strOffset, its u2 class count two bytes later,
        // and its class records two bytes after that.
        pkgNameIndexOffset = strOffset;
        classCountOffset = pkgNameIndexOffset + 2;
        classOffset = classCountOffset + 2;
    }
    
    /**
     * Builds the string table, checks every package in order, then requires the last class record
     * to end exactly at the end of the component, so trailing bytes are rejected.
     */
    void verify()  throws VerifierError {
        readDebugComponent();
        if (Cap.extended) {
            // The package count must equal the Descriptor Component's count; packages are then
            // verified by index in the same order.
            int n = getPackageCount();
            if (n != Cap.descriptorComp.packageCount()) {
                throw new VerifierError(
                        "DebugComponent.64",
                         Cap.descriptorComp.packageCount(), n);
            }
            for (int i=0; i<n; i++) {
                verifyCurrentPackage(i);
                // Advancing only between packages leaves classOffset at the end of the last class,
                // which the end-of-component test below relies on.
                if (i < n-1) {
                    nextPackageAfterLastClass();
                }
            }
        } else {
            // The non-extended format always holds exactly one package entry, at index 0.
            verifyCurrentPackage(0);
        }
        if (!offset(classOffset).atComponentEnd()) {
            throw new VerifierError("DebugComponent.4");
        }
    }
    
    /**
     * Checks one package entry. Its name is compared with the Header Component, its class count
     * with the Descriptor Component entry at the same index, and then each class record is checked
     * in turn.
     */
    void verifyCurrentPackage(int index) {
        String pkgName = getStringAt(u2(pkgNameIndexOffset));
        if (Cap.extended) {
            // if the Header Component names a public bundle package for this
            // index, the package name must match it
            if (Cap.headerComp.getPublicBundlePackageNameLength(index) > 0
                    && !pkgName.equals(
                     Cap.headerComp.getPublicBundlePackageName(index))) {
                throw new VerifierError("DebugComponent.1");
            }
        } else {
            // When the header records no package name, the name here is not compared at all.
            if (Cap.headerComp.isHasName() &&
                    !pkgName.equals(Cap.headerComp.getPackageName())) {
                throw new VerifierError("DebugComponent.1");
            }
        }
        // A mismatched class count uses a different message key in each format; the extended key
        // also carries the package index.
        int classCount = getClassCount();
        if (classCount != Cap.descriptorComp.classCount(index)) {
            if (Cap.extended) {
                throw new VerifierError(
                        "DebugComponent.65", index);
            } else {
                throw new VerifierError("DebugComponent.3");
            }
        }
        for (int i=0; i<classCount; i++) {
            // A class record's size is known only after verify has walked its interfaces, fields
            // and methods, so verify must run before getClassDebugInfoSize.
            ClassDebugInfo cdi = new ClassDebugInfo(offset(classOffset));
            cdi.verify();
            classOffset += cdi.getClassDebugInfoSize();
        }
    }
    
    /*
     * ClassDebugInfo structure in the debug component:
     *
     * ClassDebugInfo {
     *  u2 class_name_index;
     *  u2 class_access_flags;
     *  u2 location; // ClassInfo
     *  u2 superclass_name_index;
     *  u2 source_file_index;
     *  u1 interface_count;
     *  u2 field_count;
     *  u2 method_count;
     *  u2 interface_name_index[interface_count];
     *  fieldDebugInfo fields[field_count];
     *  methodDebugInfo methods[method_count];
     * }
     *
     * FieldDebugInfo {
     *  u2 field_name_index;
     *  u2 field_descriptor_index;
     *  u2 field_flags;
     *  u4 field_contents;
     * }
     *
     * MethodDebugInfo {
     *  u2 method_name_index;
     *  u2 method_descriptor_index;
     *  u2 method_access_flags;
     *  u1 block_index; // extended format only
     *  u2 location;
     *  u1 method_header_size;
     *  u2 method_body_size;
     *  u2 method_variable_count;
     *  u2 line_number_count;
     *  variableDebugInfo variable_info[method_variable_count];
     *  lineDebugInfo line_info[line_number_count];
     * }
     *
     * variableDebugInfo {
     *  u1 index;
     *  u2 name_index;
     *  u2 descriptor_index;
     *  u2 start_pc;
     *  u2 length;
     * }
     *
     * lineDebugInfo {
     *  u2 start_pc;
     *  u2 end_pc;
     *  u2 source_line;
     * }
     */
    
    class ClassDebugInfo extends Safeptr {
        
        /**
         * Offsets of the fixed class header. interface_count is a single byte, so field_count
         * starts at the odd offset 11 and the variable-length part starts at 15.
         */
        private  static final int NAME_INDEX_OFFSET = 0;
        private  static final int ACCESS_FLAG_OFFSET = 2;
        private  static final int LOCATION_OFFSET = 4;
        private  static final int SUPER_CLASS_NAME_INDEX_OFFSET = 6;
        private  static final int SOURCE_FILE_INDEX_OFFSET = 8;
        private  static final int INTERFACE_COUNT_OFFSET = 10;
        private  static final int FIELD_COUNT_OFFSET = 11;
        private  static final int METHOD_COUNT_OFFSET = 13;
        /**
         * The class descriptor matched to this record by location. The nested records use it for
         * their field and method lookups.
         */
        private ClassDescriptor cdesc;
        private String className;
        /**
         * Private, protected, static and native are never accepted on a class record.
         */
        private static final int validClassFlags =
                (DB_ACC_PUBLIC  |
                DB_ACC_FINAL |
                DB_ACC_REMOTE |
                DB_ACC_INTERFACE |
                DB_ACC_ABSTRACT |
                DB_ACC_SHAREABLE);
                
                
        /**
         * Set only at the end of verify, so it stays 0 if verify throws.
         */
        int classDebugInfoSize = 0;
        /**
         * Running offset within this record. It starts right after method_count (13 + 2 = 15), at
         * the interface name indexes, and moves past interfaces, fields and methods.
         */
        int infoOffset =METHOD_COUNT_OFFSET + 2;
                
        
        ClassDebugInfo(Safeptr source) {
            super(source);
        }
        
        /**
         * Checks the class header against the Class, Descriptor and Export data. It then walks the
         * interface names, field records and method records, and finally stores the record's total
         * byte size for the caller.
         */
        void verify() {
            // Cleared first so that a previous class's export entry never reaches this class's
            // field and method checks.
            exportedClass = null;
            Vector<EfField> exportedFileds = null;

            // className is kept in a field because the nested records use it in their error
            // messages.
            className = getStringAt(u2(NAME_INDEX_OFFSET));
            if (!EfNames.validClassName(className)) {
                throw new VerifierError("DebugComponent.5", className);
            }
            
            // Any bit outside validClassFlags rejects the class.
            int classAccFlags = u2(ACCESS_FLAG_OFFSET);
            if ( (classAccFlags & ~validClassFlags) != 0) {
                throw new VerifierError("DebugComponent.6", className);
            }
            
            // location is an offset into the Class Component. An invalid offset is reported under
            // this component's own message key.
            int classLoc = u2(LOCATION_OFFSET);
            ClassInfo cinfo;
            try {
                cinfo = Cap.classComp.infoOfs(classLoc);
            } catch (VerifierError e) {
                throw new VerifierError("DebugComponent.47", className);
            }
            
            //ACC_SHAREABLE access flag. If set indicates that this class is a shareable
            //interface.
            //
            // if and only if this flag is set then the D_ACC_SHAREABLE flag must be set in
            // the flags of this class.
            //
            //
            //ACC_INTERFACE access flag. If set indicates that this class is an interface.
            //
            // if and only if this flag is set then the D_ACC_INTERFACE flag must be
            // set in the flags of this class.
            
            int cinfoFlags = cinfo.flags();
            // XOR of the two "is clear" tests is true exactly when one side has the flag and the
            // other does not, so each check requires agreement in both directions. Here 0x04 is
            // paired with shareable, 0x02 with remote, and 0x08 with interface.
            if (((classAccFlags & DB_ACC_SHAREABLE) == 0) ^
                    ((cinfoFlags & 0x04) == 0)
                    ) {
                    throw new VerifierError("DebugComponent.7", className);
            }
            
            if (((classAccFlags & DB_ACC_REMOTE) == 0) ^
                    ((cinfoFlags & 0x02) == 0)
                    ) {
                    throw new VerifierError("DebugComponent.8", className);
            }
            
            if (((classAccFlags & DB_ACC_INTERFACE) == 0) ^
                    ((cinfoFlags & 0x08) == 0)
                    ) {
                    throw new VerifierError("DebugComponent.9", className);
            }
            
            
            // Linear scan for the class descriptor whose thisClass equals this record's location.
            // cdesc is left on the match for the later field and method lookups.
            boolean descriptorFound = false;
            cdesc = Cap.descriptorComp.firstClassDescriptor();
            for(int i=0; i<Cap.descriptorComp.classCount(); i++ ) {
                if( cdesc.thisClass() != classLoc) {
                    cdesc.next();
                    continue;
                }
                else {
                    // Abstract is 0x0400 here but 0x80 in the descriptor, so the two flags are
                    // compared by XOR. Public (0x01) and final (0x10) share bit values, so their
                    // masked values are compared directly.
                    if(((classAccFlags & DB_ACC_ABSTRACT) == 0) ^
                            ((cdesc.flags() & 0x80) == 0)
                            ) {
                            throw new VerifierError("DebugComponent.49", className);
                    }
                    if((classAccFlags & DB_ACC_PUBLIC) !=
                            (cdesc.flags() & 0x01))
                    {
                        throw new VerifierError("DebugComponent.10", className);
                    }
                    if((classAccFlags & DB_ACC_FINAL) !=
                            (cdesc.flags() & 0x10))
                    {
                        throw new VerifierError("DebugComponent.11", className);
                    }
                    descriptorFound = true;
                    break;
                }
            }
            if(!descriptorFound) {
                throw new VerifierError("DebugComponent.12", className);
            }
            
            //If the class is exported, its name must match the name in the export file.
            exportedClass=getExportedClass(classLoc,cinfoFlags);
            if(exportedClass != null) {
                exportedClass = Classref.toExportClass(classLoc);
                String exportedClassName = exportedClass.thisNameWithoutAID();
                if (!exportedClassName.equals(className)) {
                    throw new VerifierError("DebugComponent.48", className,
                        exportedClassName);
                }
            }
          
            //The superclass of this type member in the class hierarchy. The value 0xFFFF
            //indicates that this type member has no superclass.
            String superClassName = getStringAt(u2(SUPER_CLASS_NAME_INDEX_OFFSET) );
            // After the syntax check, a class naming itself as its own superclass is rejected.
            if(!EfNames.validClassNameForSuperClassInDebugComp(superClassName)) {
                throw new VerifierError("DebugComponent.13",
                        superClassName, className);
            }

            if(superClassName.equals(className)) {
              throw new VerifierError("DebugComponent.50", className);
            }
            // Non-interface classes only: when a superclass exists and is exported, its export
            // name must equal the Debug superclass name. Flags are read only for a superclass in
            // this package; for an external one, getExportedClass returns the export entry without
            // using them.
            if ((cinfoFlags & 0x08) == 0) {
                int superClass = cinfo.superclass();
                int superClassFlags=0;
                if (superClass != 0xFFFF) {
                    if (!Classref.isExternal(superClass)) {
                       superClassFlags = Cap.classComp.infoOfs(superClass).flags();
                    }
                }
                if (superClass != 0xFFFF) {
                    EfClass exportedSuperClass = getExportedClass(
                        superClass,superClassFlags);
                    if(exportedSuperClass != null) {
                        if(!superClassName.equals(exportedSuperClass.
                                thisNameWithoutAID())) {
                            throw new VerifierError(
                                    "DebugComponent.62", className);
                        }
                    }
                }
            }
            
            //The name of the file from which this type was compiled.
            String srcFileName = getStringAt(u2(SOURCE_FILE_INDEX_OFFSET) );
            if(!EfNames.validSrcFileName(srcFileName)) {
                throw new VerifierError("DebugComponent.14",
                        srcFileName, className);
            }
            
            //The interfaceCount field defines how many interfaces are implemented by this class directly
            //or indirectly (through a parent class). If a class does not implement any interfaces,
            //then the interface_count field is zero.
            
            int interfaceCount = u1(INTERFACE_COUNT_OFFSET);
            // An interface is compared with its directly listed interface count. A class is
            // compared with the distinct total gathered across its superclass chain.
            if ((cinfoFlags & 0x08) != 0) {
                if(interfaceCount != cinfo.interfaceCount()) {
                    throw new VerifierError("DebugComponent.15", className);
                }
            } else {
                if(interfaceCount != getTotalInterfaceCountForClass(cinfo)) {
                    throw new VerifierError("DebugComponent.15", className);
                }
            }
                                    
            //The index of the name of an interface defined for this class
            //.Note that this also includes interfaces implemented in its supertype only once
            for (int interfaceIndex = 0; interfaceIndex <
                    interfaceCount; interfaceIndex++) {
                // Each interface entry is only a u2 string index. Its name is checked for syntax
                // but is not matched to a specific interface.
                String interfaceName = getStringAt(u2(infoOffset));
                if (!EfNames.validClassName(interfaceName)) {
                    throw new VerifierError("DebugComponent.16", interfaceName);
                }
                infoOffset += 2;
            }
            
            //The fieldCount is the number of fields present in this class.
            int fieldCount = u2(FIELD_COUNT_OFFSET);
            // The Debug record may list more fields than the descriptor holds, but never fewer.
            if (fieldCount < cdesc.fieldCount()) {
                throw new VerifierError("DebugComponent.17", className);
            }
            
            // Working copy of the exported fields. Each Debug field found here by name is removed,
            // so any entry left afterwards is exported but missing from the Debug component.
            if (exportedClass != null) {
                exportedFileds =
                        new Vector<EfField>(exportedClass.fields.length);
                for (EfField element : exportedClass.fields) {
                    exportedFileds.addElement(element);
                }
            }
            
            for(int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                FieldDebugInfo fdi = new FieldDebugInfo(offset(infoOffset));
                fdi.verify();
                // Field records have a fixed size of 10 bytes, so the offset advances without
                // asking the record.
                infoOffset += FieldDebugInfo.FIELD_DEBUG_INFO_SIZE;
                if (exportedFileds != null) {
                    EfField exportedField =
                            exportedClass.getFieldForName(fdi.getFieldName());
                    if (exportedField != null) {
                        exportedFileds.removeElement(exportedField);
                    }
                }
            }
            
            // check if there are more public / protected fields in the
            // exported component than in the Debug component
            if (exportedFileds != null && exportedFileds.size() > 0) {
                // Only the first leftover exported field is named in the error.
                throw new VerifierError("DebugComponent.17",
                        exportedFileds.elementAt(0).name());
            }
            
            int methodCount = u2(METHOD_COUNT_OFFSET);
            // check if the method_count field is as expected
            if ((cinfoFlags & 0x08) == 0) {
                if (methodCount !=
                        cdesc.methodCount()) {
                    throw new VerifierError("DebugComponent.18", className);
                }
            }
            // Method records vary in length, so each record's size is read back after its verify.
            for (int methodIndex = 0; methodIndex < methodCount;
            methodIndex++) {
                MethodDebugInfo mdi = new MethodDebugInfo(offset(infoOffset));
                mdi.verify();
                infoOffset += mdi.getTotalMethodInfoSize();
            }
            // infoOffset is relative to the record's start, so it equals the record's length. For
            // example, no interfaces, one field and one 16-byte method give 15 + 10 + 16 = 41.
            classDebugInfoSize = infoOffset;
        }
        
        /**
         * Counts distinct interfaces for a class. Each pass adds the current class's implemented
         * interfaces, removing duplicates by reference for internal ones and by export name for
         * external ones, then moves to the superclass. The walk ends when the next superclass
         * reference is 0xFFFF, or at an external superclass, whose interfaces and ancestors are
         * then gathered from export files.
         */
        private int getTotalInterfaceCountForClass(ClassInfo cinfo) {
            Vector<Integer> implementedInterfaces = new Vector<Integer>();
            Vector<String> externalImplementedInterfaces = new Vector<String>();
            int superRef = cinfo.superclass();
            do {
                int count = cinfo.interfaceCount();
                if (count > 0) {
                    ImplementedInterface intfc =cinfo.firstImplementedInterface();
                    // count is decremented before next(), so the cursor never advances past the
                    // last entry.
                    do {
                        int interfaceImpl = intfc.interfaceImpl();
                        if (!Classref.isExternal(interfaceImpl)) {
                            if (!implementedInterfaces.contains(interfaceImpl)) {
                                implementedInterfaces.add(interfaceImpl);
                            }
                        } else {
                            EfClass ec = Classref.checkExternal(interfaceImpl);
                            // The AID is part of the name only for version23 export entries. This
                            // matches the naming used for external superclass interfaces, so the
                            // same interface reached from both sources is counted once.
                            String name = ec.version23 ?
                                ec.thisName() : ec.thisNameWithoutAID();
                            if (!externalImplementedInterfaces.contains(name)) {
                                externalImplementedInterfaces.add(name);
                            }
                        }
                        if (--count > 0) intfc.next();
                    } while (count > 0);
                }
                
                // A 0xFFFF reference leaves cinfo unchanged, and the loop condition then ends the
                // walk.
                if (superRef != 0xFFFF) {
                    if (Classref.isExternal(superRef)) {
                        EfClass ec = Classref.checkExternal(superRef);
                        getImplementedInterfacesForExternalSuperClass(
                                externalImplementedInterfaces,ec);
                        // Leaves the loop directly, because the recursive call has already
                        // gathered every interface above this superclass.
                        break;
                    } else {
                        cinfo = Cap.classComp.infoOfs(superRef);
                        superRef = cinfo.superclass();
                    }
                }
            } while (superRef != 0xFFFF);
            
            return implementedInterfaces.size() +
                    externalImplementedInterfaces.size();
        }
        
        /**
         * Adds an external class's interface names, then recurses into each of its supers, which
         * are found by name. A name already present is not added twice, so shared ancestors do not
         * inflate the count.
         */
        private void getImplementedInterfacesForExternalSuperClass(
                Vector<String> interfaces, EfClass ec) {
            for (int i=0;i<ec.interfaces.length;i++) {
                String name = ec.version23 ?
                    ec.interfaceName(i) : ec.interfaceNameWithoutAID(i);
                if (!interfaces.contains(name)) {
                    interfaces.add(name);
                }
            }
            for (int i=0;i<ec.supers.length;i++) {
                String superName =
                        ec.version23 ? ec.superName(i) : ec.superNameWithoutAID(i);
                EfClass superClass = Classref.exportclassForName(superName);
                getImplementedInterfacesForExternalSuperClass(
                        interfaces,superClass);
            }
        }
        
        /**
         * Meaningful only after verify has completed.
         */
        int getClassDebugInfoSize() {
            return classDebugInfoSize;
        }

        //
        // Check if a class is exported.
        //
        EfClass getExportedClass(int ref, int cinfoFlags) {
            if( Classref.isExternal(ref)) {
                return Classref.checkExternal(ref);
            }
            ClassDescriptor cdesc = Classref.checkInternal(ref);
            if( cdesc.token() == 255 ) {
                return null;
            }
            // flags & 1 -> public
            if ((cdesc.flags() & 0x01) == 1) {
                boolean isExported = false;
                // if header flag 0x04 is clear, each public class is exported
                if ((Cap.headerComp.flags() & 0x04) == 0) {
                    isExported = true;
                } else {
                    // otherwise only classes with both the shareable (0x04)
                    // and the interface (0x08) flag set are exported
                    if (((cinfoFlags & (0x04 | 0x08))
                            == (0x04 | 0x08))) {
                        isExported = true;
                    }
                }
                // In the extended format, a public class must also appear in the Export
                // Component's package map, so when there is no Export Component no internal class
                // is exported.
                if (Cap.extended &&
                    (Cap.exportComp == null ||
                     !Cap.exportComp.classPackages.containsKey(ref))) {
                    // the public class is not in the export component
                    isExported = false;
                }
                if (isExported) {
                    return Classref.toExportClass(ref);
                }
            }
            return null;
        }

        private class FieldDebugInfo extends Safeptr {
            
            
            /**
             * Offsets within a field record. contents is a signed 4-byte value read with s4.
             */
            private static final int NAME_INDEX_OFFSET = 0;
            private static final int DESCRIPTOR_INDEX_OFFSET = 2;
            private static final int ACCESS_FLAG_OFFSET = 4;
            private static final int CONTENTS_OFFSET = 6;
            
            // u2 name_index; u2 descriptor_index; u2 access_flag; u4 contents
            static final int FIELD_DEBUG_INFO_SIZE = 10;
            
            /**
             * Native, abstract and the class-only flags are rejected on fields.
             */
            private static final int validFieldFlags =
                    (DB_ACC_PUBLIC  |
                    DB_ACC_PRIVATE |
                    DB_ACC_PROTECTED |
                    DB_ACC_STATIC |
                    DB_ACC_FINAL);
            
            FieldDebugInfo(Safeptr source) {
                super(source);
            }
            
            /**
             * Called after verify so the class check can match this field to an export entry by
             * name.
             */
            public String getFieldName() {
                return getStringAt(u2(NAME_INDEX_OFFSET));
            }
            
            /**
             * Checks the record's name, descriptor and flags, then reads field_contents in one of
             * three ways: as an instance field token, as a static field location, or as an inline
             * constant value.
             */
            public  void verify() {
                EfField exportedField = null;

                String fieldName = getStringAt(u2(NAME_INDEX_OFFSET));
                if (!EfNames.validFieldName(fieldName)) {
                    throw new VerifierError("DebugComponent.19",
                    	                 fieldName, className);
                }
                
                String fieldDesc = getStringAt(u2(DESCRIPTOR_INDEX_OFFSET));
                if (!EfNames.validFieldDescriptor(fieldDesc)) {
                    throw new VerifierError("DebugComponent.20",
                    	                 fieldDesc, fieldName, className);
                }
                
                int fieldFlags = u2(ACCESS_FLAG_OFFSET);
                if ( (fieldFlags & ~validFieldFlags) != 0) {
                    throw new VerifierError("DebugComponent.21",
                    	                           fieldName, className);
                }

                // At most one of protected, private and public may be set; having none is
                // accepted.
                int flag_count = 0;
                if((fieldFlags & DB_ACC_PROTECTED) != 0) {
                    flag_count++;
                }
                if((fieldFlags & DB_ACC_PRIVATE) != 0) {
                    flag_count++;
                }
                if((fieldFlags  & DB_ACC_PUBLIC) != 0) {
                    flag_count++;
                }

                if(flag_count > 1) {
                    throw new VerifierError("DebugComponent.22",
                    		        fieldName, className);
                }
                
                // Read as signed so that negative constants compare correctly in
                // verifyConstantValue.
                int contents = s4(CONTENTS_OFFSET);
                
                if((fieldFlags & DB_ACC_STATIC) == 0) {
                  // instance field: the low byte of field_contents is
                  // the field token
                  int fieldToken = contents & 0xFF;
                  // false selects the instance-field lookup. The descriptor's flags must then
                  // equal the Debug flags exactly.
                  FieldDescriptor fd = cdesc.getFieldDescriptorForToken(
                           fieldToken, false);
                  if(fd == null) {
                    throw new VerifierError (
                              "DebugComponent.24", fieldName, className);
                  }
                  if(fd.flags() != fieldFlags) {
                    throw new VerifierError(
                              "DebugComponent.23", fieldName, className);
                  }
                  // Public (0x01) or protected (0x04) instance fields of an exported class need an
                  // export entry with the same token, and its name and signature must match.
                  if( exportedClass != null &&
                      ((fd.flags() & 0x01) != 0  ||
                      (fd.flags() & 0x04) != 0)) {
                    exportedField = exportedClass.getFieldForTokenAndFlag(
                        fieldToken, false);
                    if (exportedField == null) {
                        throw new VerifierError("DebugComponent.54",
                                fieldToken, className);                        
                    }
                    String exportedFieldName = exportedField.name();
                    String exportedFieldDescrpitor = exportedField.sig();
                    
                    if (!fieldName.equals(exportedFieldName)) {
                        throw new VerifierError("DebugComponent.52",
                                fieldName, className);
                    }
                    if (!fieldDesc.equals(exportedFieldDescrpitor)) {
                        throw new VerifierError("DebugComponent.53",
                                fieldName, className);
                    }
                  }
                } else if(
                        ((fieldFlags & DB_ACC_STATIC) != 0 &&
                        (fieldFlags & DB_ACC_FINAL) == 0) ||
                        ((fieldFlags & DB_ACC_STATIC) != 0 &&
                        (fieldFlags & DB_ACC_FINAL) != 0 &&
                        (fieldDesc.equals(
                          BYTE_ARRAY_DESCRIPTOR) ||
                          fieldDesc.equals(SHORT_ARRAY_DESCRIPTOR) ||
                          fieldDesc.equals(INTEGER_ARRAY_DESCRIPTOR) ||
                          fieldDesc.equals(BOOLEAN_ARRAY_DESCRIPTOR))))
                          {
                    // non-final static field or static final primitive
                    // array: the low 16 bits of field_contents hold the
                    // field location
                    
                    int fieldLocation = contents & 0xFFFF;
                    // For example, contents 0x00120034 gives location 0x0034. A descriptor must
                    // exist at that location and carry identical flags.
                    FieldDescriptor fd = cdesc.getFieldDescriptorForLocation(
                            fieldLocation);
                    if(fd == null) {
                        throw new VerifierError(
                                "DebugComponent.25",fieldName, className);
                    }
                    if(fd.flags() != fieldFlags) {
                      throw new VerifierError(
                                 "DebugComponent.23", fieldName, className);
                    }
                    // For exported public or protected statics, the export entry found by name
                    // must have the same signature. Its token must also lead back to the same
                    // descriptor that was found by location, which ties the token and the location
                    // together.
                    if( exportedClass != null &&
                        ((fieldFlags & DB_ACC_PUBLIC) != 0  ||
                        (fieldFlags & DB_ACC_PROTECTED) != 0)) {
                        exportedField =
                                exportedClass.getFieldForName(fieldName);
                        if (exportedField == null) {
                            throw new VerifierError("DebugComponent.55",
                                    fieldName, className);
                        }
                        if (!fieldDesc.equals(exportedField.sig())) {
                            throw new VerifierError("DebugComponent.53",
                                    fieldName, className);
                        }
                        FieldDescriptor fdByToken =
                              cdesc.getFieldDescriptorForToken(
                              exportedField.token, true);
                        if (fdByToken == null || !fdByToken.equals(fd)) {
                            throw new VerifierError("DebugComponent.25",
                                    fieldName, className);
                        }
                    }
                  } else {
                    // fieldInfo represents this static fields and
                    // contents (value) is reported.
                    verifyConstantValue(fieldDesc, contents, fieldName);
                }
            }
                        
            /**
             * Checks that an inline constant fits the range of its primitive descriptor; any other
             * descriptor, including arrays other than the four handled by location, is rejected.
             * For example, "S" with 32768 fails, while "I" accepts any value because its bounds
             * are the full int range.
             */
            void verifyConstantValue(String descr,int val, String fieldName) {
		int min, max;
		if (descr.equals("Z")) {
		    min = 0;
		    max = 1;
		} else if (descr.equals("B")) {
		    min = -128;
		    max = 127;
		} else if (descr.equals("S")) {
		    min = -32768;
		    max = 32767;
		} else if (descr.equals("I")) {
		    min = 0x80000000;
		    max = 0x7FFFFFFF;
                } else { 
                    throw new VerifierError("DebugComponent.20",
                                           descr, fieldName, className);
                }

                // val came from s4, so a byte constant stored as 0xFFFFFFFF is -1 and passes the
                // "B" range.
                if (val < min || val > max) {
                    throw new VerifierError(
                        "DebugComponent.56", val, fieldName, className);
                }
            }

            @Override
            public boolean equals(Object obj) {
                return super.equals(obj);
            }

            @Override
            public int hashCode() {
                return super.hashCode();
            }
        }

        private class MethodDebugInfo extends Safeptr {
            
            /**
             * Required method_header_size values for the compact and the extended Method Component
             * header forms.
             */
            private static final int METHOD_HEADER_SIZE = 2;
            private static final int EXTENDED_METHOD_HEADER_SIZE = 4;
            
            /**
             * These are base-format offsets. In the extended format a u1 block_index sits at 6, so
             * every field from location onward is read one byte later.
             */
            private static final int NAME_INDEX_OFFSET = 0;
            private static final int DESCRIPTOR_INDEX_OFFSET = 2;
            private static final int ACCESS_FLAG_OFFSET = 4;
            private static final int LOCATION_OFFSET = 6;
            private static final int HEADER_SIZE_OFFSET = LOCATION_OFFSET+2;
            private static final int BODY_SIZE_OFFSET = HEADER_SIZE_OFFSET+1;
            private static final int VARIABLE_COUNT_OFFSET = BODY_SIZE_OFFSET+2;
            private static final int LINE_COUNT_OFFSET = VARIABLE_COUNT_OFFSET+2;
            /**
             * Start of the variable records: 13 + 2 = 15 bytes into the record, or 16 in the
             * extended format.
             */
            private int infoOffset =LINE_COUNT_OFFSET+2 + (Cap.extended ? 1 : 0);

            private static final int validMethodFlags =
                    (DB_ACC_PUBLIC  |
                    DB_ACC_PRIVATE |
                    DB_ACC_PROTECTED |
                    DB_ACC_STATIC |
                    DB_ACC_FINAL |
                    DB_ACC_NATIVE |
                    DB_ACC_ABSTRACT);
                    
           /**
            * Byte length of this record, set at the end of verify.
            */
           int totalInfoSize;
           /**
            * Read by VariableInfo and LineInfo, so it must be set before their checks run.
            */
           int methodBodySize;
           
           /**
            * Stays null for abstract methods and is read only on paths that require code.
            */
           private MethodInfo methodInfo;
           private MethodDescriptor md;
           private String methodName;
                    
            MethodDebugInfo(Safeptr source) {
                super(source);
            }
            
            /**
             * Checks one method record against the Descriptor and Method Components and the export
             * entry, then walks its variable and line records. Order matters: methodInfo and
             * methodBodySize must be set before the nested records read them.
             */
            public void verify() {
                int maxLocals = 0;
                int maxStack = 0;
                int nargs = 0;

                EfMethod exportedMethod = null;
                
                methodName = getStringAt(u2(NAME_INDEX_OFFSET));
                if (!EfNames.validMethodName(methodName)) {
                    throw new VerifierError( "DebugComponent.26", methodName, className);
                }
                String methodDesc = getStringAt(u2(DESCRIPTOR_INDEX_OFFSET));
                if (!EfNames.validMethodDescriptor(methodDesc)) {
                    throw new VerifierError("DebugComponent.27", methodName, className);
                }
                int methodFlags = u2(ACCESS_FLAG_OFFSET);
                if ( (methodFlags & ~validMethodFlags) != 0) {
                    throw new VerifierError("DebugComponent.28", methodName, className);
                }
                if((methodFlags & DB_ACC_NATIVE) != 0) {
                    throw new VerifierError("DebugComponent.29", methodName, className);
                }
                
                // In the extended format the location is relative to the block named by
                // block_index. A zero location is left at zero so that it still marks a method
                // without code.
                int blockIndex = 0;
                if (Cap.extended) {
                    blockIndex = u1(LOCATION_OFFSET);
                }
                int methodLocation = u2(LOCATION_OFFSET + (Cap.extended?1:0));
                if (Cap.extended && methodLocation > 0) {
                    methodLocation += Cap.methodComp.blockOffset(blockIndex);
                }
                if(methodLocation == 0) //abstract method: no code in the Method Component
                {
                   if((methodFlags & DB_ACC_ABSTRACT) == 0) {
                        throw new VerifierError("DebugComponent.30", methodName, className);
                    }
                    
                    // An abstract method, like a field, may carry at most one of the three access
                    // flags.
                    int flag_count = 0;
                    if((methodFlags & DB_ACC_PROTECTED) != 0) {
                        flag_count++;
                    }
                    if((methodFlags & DB_ACC_PRIVATE) != 0) {
                        flag_count++;
                    }
                    if((methodFlags & DB_ACC_PUBLIC) != 0) {
                        flag_count++;
                    }
                    if(flag_count > 1) {
                        throw new VerifierError("DebugComponent.31",
                                methodName, className);
                    }
                } else { //method with code in the Method Component
                   
                    if((methodFlags & DB_ACC_ABSTRACT) != 0) {
                        throw new VerifierError("DebugComponent.32",
                                methodName, className);
                    }
                    
                    // The descriptor is found by code location within the class descriptor matched
                    // earlier, not by name.
                    md = cdesc.getMethodDescriptorForLocation(methodLocation);
                    if(md == null) {
                        throw new VerifierError("DebugComponent.34", methodName, className);
                    }
                    methodInfo = Cap.methodComp.methodInfo(methodLocation);
                    // Each Debug access bit must equal the same bit in the descriptor flags,
                    // whether set or clear.
                    if( (methodFlags & DB_ACC_PUBLIC) != (md.flags() & 0x01)
                        || (methodFlags & DB_ACC_PRIVATE) != (md.flags() & 0x02)
                        || (methodFlags & DB_ACC_PROTECTED) != (md.flags() & 0x04)
                        || (methodFlags & DB_ACC_STATIC) != (md.flags() & 0x08)
                        || (methodFlags & DB_ACC_FINAL) != (md.flags() & 0x10) ) {
                        throw new VerifierError("DebugComponent.33", methodName, className);
                    }
                    if( exportedClass != null &&
                      ((md.flags() & 0x01) != 0  ||
                      (md.flags() & 0x04) != 0) &&
                      (methodFlags & DB_ACC_NATIVE) == 0) {
                      // A public or protected method of an exported class needs an export entry
                      // with the same name and signature. The descriptor reached through that
                      // entry's token must point at this same code location; the static flag and
                      // whether the name is <init> select the lookup.
                      exportedMethod = exportedClass.getMethodForNameAndSig(
                              methodName, methodDesc);
                      if (exportedMethod == null) {
                          throw new VerifierError(
                               "DebugComponent.58", methodName, 
                              methodDesc, className);  
                      }
                      MethodDescriptor mdFromToken = cdesc.
                        getMethodDescriptorForToken(exportedMethod.token,
                                     (methodFlags & DB_ACC_STATIC) != 0,
                                     methodName.equals("<init>"));
                      if (mdFromToken.methodOffset()!=methodLocation) {
                         throw new VerifierError("DebugComponent.57", 
                            methodName, className);  
                      }
                    }
                    // descriptor flag 0x40 must not be set for a method with code
                    if ((md.flags() & 0x40) != 0) {
                        throw new VerifierError("DebugComponent.33",
                                methodName, className);
                    }
                }
                // A zero header size is allowed only for abstract methods. Otherwise bit 0x08 of
                // the method info selects the extended form (size 4) or the compact form (size 2),
                // and maxLocals, maxStack and nargs are read from that form.
                int methodHeaderSize = u1(HEADER_SIZE_OFFSET + (Cap.extended?1:0));
                if (methodHeaderSize == 0) {
                    if((methodFlags & DB_ACC_ABSTRACT) == 0) {
                        throw new VerifierError("DebugComponent.35",
                                methodName, className);
                    }
                } else {
                  if((methodFlags & DB_ACC_ABSTRACT) != 0) {
                    throw new VerifierError("DebugComponent.36",
                                            methodName, className);
                  }
                  if ((methodInfo.flags() & 0x08) != 0) {
                      if(methodHeaderSize != EXTENDED_METHOD_HEADER_SIZE) {
                          throw new VerifierError("DebugComponent.35",
                                  methodName, className);
                      }
                      maxLocals = methodInfo.maxLocalsExtended();
                      maxStack = methodInfo.maxStackExtended();
                      nargs = methodInfo.numArgsExtended();
                  } else {
                      if(methodHeaderSize != METHOD_HEADER_SIZE) {
                          throw new VerifierError("DebugComponent.35",
                                  methodName, className);
                      }
                      maxLocals = methodInfo.maxLocalsCompact();
                      maxStack = methodInfo.maxStackCompact();
                      nargs = methodInfo.numArgsCompact();
                  }
                }
                // A body size of zero goes only with abstract methods. A nonzero size must equal
                // the descriptor's bytecode count.
                methodBodySize = u2(BODY_SIZE_OFFSET + (Cap.extended?1:0));
                if (methodBodySize == 0) {
                    if ((methodFlags & DB_ACC_ABSTRACT) == 0) {
                        throw new VerifierError("DebugComponent.37", methodName, className);
                    }
                } else {
                    if((methodFlags & DB_ACC_ABSTRACT) != 0) {
                        throw new VerifierError("DebugComponent.37", methodName, className);
                    }
                    if (methodBodySize != md.bytecodeCount()) {
                        throw new VerifierError("DebugComponent.38",
                                                 methodName, className);
                    }
                }
                
                int variableCount = u2(VARIABLE_COUNT_OFFSET + (Cap.extended?1:0));
                // Rejecting variables on abstract methods also means VariableInfo.verify never
                // reads a null methodInfo.
                if( ( (methodFlags & DB_ACC_ABSTRACT) != 0) &&  variableCount >0 ) {
                    throw new VerifierError("DebugComponent.39", methodName, className);
                }
                // Tracks the highest local cell in use, where an "I" variable takes two cells. For
                // example, variables at index 0 ("S") and 1 ("I") give 1 + 1 = 2, and the final
                // increment makes 3 cells, which must not exceed maxLocals + nargs. With no
                // variables the count ends at 0.
                int maxLocalsCellsRequired = -1;
                Vector<VariableInfo> variables = new Vector<VariableInfo>();
                for (int i =0 ; i < variableCount ; i++) {
                    VariableInfo vi = new VariableInfo(offset(infoOffset));
                    vi.verify();
                    variables.add(vi);
                    if (vi.getVariableIndex() >= maxLocalsCellsRequired) {
                        maxLocalsCellsRequired = vi.getVariableIndex();
                        if (vi.getVariableDescriptor().equals("I")) {
                            maxLocalsCellsRequired++;
                        }
                    }
                    infoOffset += vi.getVarInfoSize();
                }
                maxLocalsCellsRequired++;
                if ( ((methodFlags & DB_ACC_ABSTRACT) == 0) &&  
                    maxLocalsCellsRequired > maxLocals + nargs) 
                {
                  throw new VerifierError("DebugComponent.63",
                                         methodName, className);  
                }
                // Variables sharing an index must not have overlapping scopes. Ranges count as
                // overlapping when one starts inside the other's start-to-end span, end included,
                // so a scope starting at 10 clashes with one covering 0 to 10.
                for (int i=0; i<variables.size(); i++) {
                    VariableInfo first =  variables.elementAt(i);
                    for (int j=0; j<variables.size(); j++) {
                        if (i == j) {
                            continue;
                        }
                        VariableInfo second =  variables.elementAt(j);
                        if (first.getVariableIndex() ==
                            second.getVariableIndex()) {
                            // two variables with the same index
                            if ((first.getVariableScopeStart() <=
                                second.getVariableScopeStart() &&
                                first.getVariableScopeEnd() >=
                                second.getVariableScopeStart())
                               ||
                               (second.getVariableScopeStart() <=
                                first.getVariableScopeStart() &&
                                second.getVariableScopeEnd() >=
                                first.getVariableScopeStart())) {
                              throw new VerifierError("DebugComponent.61",
                                                      methodName,
                                                      className);
                            }
                        }
                    }
                }
                // Abstract methods may not carry line records either.
                int lineCount = u2(LINE_COUNT_OFFSET + (Cap.extended?1:0));
                if ((methodFlags & DB_ACC_ABSTRACT) != 0 && lineCount > 0) {
                    throw new VerifierError("DebugComponent.40", methodName, className);
                }
                for (int i =0 ; i <
                    lineCount ; i++) {
                    LineInfo li = new LineInfo(offset(infoOffset));
                    li.verify();
                    infoOffset += li.getLineInfoSize();
                }
                
                // As with the class record, the offset is relative to the record start, so it is
                // the size used to reach the next method.
                totalInfoSize = infoOffset;
            }
            
            public int getTotalMethodInfoSize() {
                return totalInfoSize;
            }
            private class VariableInfo extends Safeptr {
                /**
                 * A variable record is u1 index, u2 name, u2 descriptor, u2 start_pc and u2
                 * length, 9 bytes in all.
                 */
                private static final int VAR_INDEX_OFFSET = 0;
                private static final int VAR_NAME_INDEX_OFFSET = VAR_INDEX_OFFSET+1;
                private static final int VAR_DESCRIPTOR_INDEX_OFFSET = VAR_NAME_INDEX_OFFSET+2;
                private static final int VAR_START_PC_OFFSET = VAR_DESCRIPTOR_INDEX_OFFSET+2;
                private static final int VAR_SCOPE_LENGTH_OFFSET = VAR_START_PC_OFFSET+2;
                
                static final int varInfoSize = VAR_SCOPE_LENGTH_OFFSET + 2;
                
                VariableInfo(Safeptr source) {
                    super(source);
                }
                
                int getVariableIndex() {
                    return u1(VAR_INDEX_OFFSET);
                }
                
                int getVariableScopeStart() {
                    return u2(VAR_START_PC_OFFSET);
                }
                
                /**
                 * start plus length: the first pc past the scope.
                 */
                int getVariableScopeEnd() {
                    return u2(VAR_START_PC_OFFSET) + u2(VAR_SCOPE_LENGTH_OFFSET);
                }
                
                String getVariableDescriptor() {
                    return getStringAt(u2(VAR_DESCRIPTOR_INDEX_OFFSET));
                }
                
                /**
                 * Checks the variable's name, slot index, descriptor and scope against the
                 * enclosing method.
                 */
                public void verify() {
                    int index = u1(VAR_INDEX_OFFSET);
                    String varName = getStringAt(u2(VAR_NAME_INDEX_OFFSET));
                    // The name "this" is accepted in addition to names that pass the field name
                    // rule.
                    if (!varName.equals("this") && !EfNames.validFieldName(varName)) {
                        throw new VerifierError("DebugComponent.41",
                        	       varName, methodName, className);
                    }
                    
                    int stackFrameSize;
                    // The frame size is the sum of stack, locals and arguments from whichever
                    // header form the method uses. The slot index may not exceed that sum.
                    if ((methodInfo.flags() & 0x08) == 0) {
                      stackFrameSize =
                          methodInfo.maxStackCompact() +
                          methodInfo.maxLocalsCompact() +
                          methodInfo.numArgsCompact();
                    } else {
                      stackFrameSize =
                          methodInfo.maxStackExtended() +
                          methodInfo.maxLocalsExtended() +
                          methodInfo.numArgsExtended();
                    } 
                  
                    if (index > stackFrameSize || index < 0) {
                        throw new VerifierError("DebugComponent.42",
                        		             varName, methodName, className);
                    }
                    
                    String varDesc = getStringAt(u2(VAR_DESCRIPTOR_INDEX_OFFSET));
                    if (!EfNames.validFieldDescriptor(varDesc)) {
                        throw new VerifierError("DebugComponent.43",
                            varName, methodName, className);
                    }
                    
                    // The scope must lie within the bytecode. For a 20-byte body, start 5 with
                    // length 15 passes (it ends at 20), while length 16 fails.
                    int scopeStartPC = u2(VAR_START_PC_OFFSET);
                    if(scopeStartPC >= methodBodySize) {
                        throw new VerifierError("DebugComponent.44",
                            varName, methodName, className);
                    }
                    
                    int scopeLength = u2(VAR_SCOPE_LENGTH_OFFSET);
                    if(scopeStartPC + scopeLength > methodBodySize) {
                        throw new VerifierError("DebugComponent.44",
                            varName, methodName, className);
                    }
                }
                public int getVarInfoSize() {
                    return varInfoSize;
                }
            }
            private class LineInfo extends Safeptr {
                /**
                 * A line record is u2 start_pc, u2 end_pc and u2 source_line, 6 bytes in all.
                 */
                private static final int LINE_START_PC_OFFSET = 0;
                private static final int LINE_END_PC_OFFSET = 2;
                private static final int SOURCE_LINE = 4;
                
                static final int lineInfoSize = SOURCE_LINE + 2;
                
                LineInfo(Safeptr source) {
                    super(source);
                }
                
                /**
                 * Both pcs must lie inside the body, and end may not come before start. End equal
                 * to start is allowed, so a range can cover a single instruction offset.
                 */
                public void verify() {
                    int startPC = u2(LINE_START_PC_OFFSET);
                    if (startPC >= methodBodySize) {
                        throw new VerifierError("DebugComponent.45",
                           methodName, className);
                    }
                    int endPC = u2(LINE_END_PC_OFFSET);
                    if (endPC >= methodBodySize || endPC < startPC) {
                        throw new VerifierError("DebugComponent.46",
                           methodName, className);
                    }
                    // The source line is read, but no range is imposed on its value.
                    u2(SOURCE_LINE);
                }
                
                int getLineInfoSize() {
                    return lineInfoSize;
                }
            }

            @Override
            public boolean equals(Object obj) {
                return super.equals(obj);
            }

            @Override
            public int hashCode() {
                return super.hashCode();
            }
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
