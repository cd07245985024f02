/*
 * Builds a Java class-file constant pool for one class read from a CAP file, so that a class file
 * can be generated from it. The constructor fills the pool from the class descriptor: the
 * this-class and superclass Class entries, a Class entry per interface, and a Fieldref or
 * Methodref owned by this class for each declared field and method. Every insertion goes through
 * setConstantPoolEntry, which reuses an equal existing entry, so the indices handed out are stable
 * and 1-based. Later callers translate CAP constant pool references into class-file entries
 * through getFieldCPEntry, getMethodCPEntry and getInterfaceMethodRef, which append to the same
 * pool.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.ClassInfo;
import com.sun.javacard.offcardverifier.Classref;
import com.sun.javacard.offcardverifier.ConstantPoolComponent;
import com.sun.javacard.offcardverifier.ConstantPoolEntry;
import com.sun.javacard.offcardverifier.FieldDescriptor;
import com.sun.javacard.offcardverifier.MethodDescriptor;
import com.sun.javacard.offcardverifier.Methodref;
import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;

import java.util.Vector;

public class ClassConstantPool {
    /**
     * Tag values of the class-file constant pool kinds; the Fieldref, Methodref and
     * InterfaceMethodref values are passed as the type of CPClassMemberInfo entries.
     */
    public static final int CONSTANT_Class_tag = 7;
    public static final int CONSTANT_Fieldref_tag = 9;
    public static final int CONSTANT_Methodref_tag = 10;
    public static final int CONSTANT_InterfaceMethodref_tag = 11;
    public static final int CONSTANT_String_tag = 8;
    public static final int CONSTANT_Integer_tag = 3;
    public static final int CONSTANT_Float_tag = 4;
    public static final int CONSTANT_Long_tag = 5;
    public static final int CONSTANT_Double_tag = 6;
    public static final int CONSTANT_NameAndType_tag = 12;
    public static final int CONSTANT_Utf8_tag = 1;

    /**
     * Export-file view of this class, handed to CAPUtil when it names this class's fields and
     * methods.
     */
    private EfClass exportedClass = null;
    private ClassDescriptor cdesc;
    private String className;
    /**
     * Entries in insertion order; the entry at vector position i has pool index i + 1, since index
     * 0 is not used in a class-file constant pool.
     */
    private Vector<CPInfo> CPEntries; //ClassConstantPool entries
    /**
     * Pool indices of the Class entries for the implemented or extended interfaces, in descriptor
     * order.
     */
    private Vector<Integer> interfaces; // implemented interfaces        
    /**
     * Pool index of the Class entry naming this class; every field and method entry built by the
     * constructor uses it as its owner.
     */
    private int thisClassRefIndex;
    private int superClassRefIndex;



    /**
     * The pool holds all of this class's own member references when the constructor returns;
     * buildConstantPool has to run after both vectors exist, because every insertion uses them.
     */
    public ClassConstantPool(ClassDescriptor desc, String cname, EfClass efcls) {
        cdesc = desc;

        className = cname;
        exportedClass = efcls;

        CPEntries = new Vector<CPInfo>();
        interfaces = new Vector<Integer>();


        buildConstantPool();
    }



    /**
     * Returns the 1-based index of entry, appending it only when no equal entry (by the entries'
     * equals) is present. For example, on an empty pool adding Utf8 "A" returns 1, adding an equal
     * Utf8 "A" again returns 1, and the next new entry returns 2. The lookup is a linear scan, so
     * each insertion costs time proportional to the pool size.
     */
    private int setConstantPoolEntry(CPInfo entry) {
        if (CPEntries.contains(entry)) {
            int x = CPEntries.indexOf(entry);
            return x + 1;
        } else {
            CPEntries.add(entry);
            return CPEntries.size();
        }
    }

    /**
     * Order matters: this class is added first, so on an empty pool its Utf8 name gets index 1 and
     * its Class entry index 2; a distinct superclass name then takes 3 and 4. Interfaces, fields
     * and methods follow in that order.
     */
    private void buildConstantPool() {
        boolean thisClassIsInt;
        int thisCls = cdesc.thisClass();
        ClassInfo classinfo;

        int thisClsAccFlags = cdesc.flags();
        // 0x40: interface flag of a CAP class descriptor
        thisClassIsInt = ((thisClsAccFlags & 0x40) == 0x40);


        thisClassRefIndex = setCPClassInfo(className);



        classinfo = Cap.classComp.infoOfs(thisCls);

        // An interface gets java/lang/Object as its superclass; only a non-interface class reads
        // its superclass from the class component.
        String superclsName = "java/lang/Object";

        if (thisClassIsInt == false) {
            superclsName = CAPUtil.getRefName(classinfo
                    .superclass());
        }
        superClassRefIndex = setCPClassInfo(superclsName);

        // For an interface the superinterfaces come from the class component's info; for a class
        // they come from the descriptor's interface list.
        int intfcCount = thisClassIsInt ? classinfo.interfaceCount() : cdesc
                .interfaceCount();

        int fldCount = cdesc.fieldCount();
        int mthdCount = cdesc.methodCount();
        int k;

        for (k = 0; k < intfcCount; k++) {
            String interface_name = thisClassIsInt ? CAPUtil
                    .getRefName(classinfo.superinterface(k)) : CAPUtil
                    .getRefName(cdesc.interfaceRef(k));

            int intf_ref_index = setCPClassInfo(interface_name);
            interfaces.add(new Integer(intf_ref_index));
        }

        MethodDescriptor method;
        FieldDescriptor field;

        // Each field and method becomes a member reference owned by this class, so the class's own
        // name-and-type pairs exist before any caller adds further references.
        for (k = 0; k < fldCount; k++) {
            field = cdesc.fieldDescr(k);
            setCPEntryForField(field);
        }

        for (k = 0; k < mthdCount; k++) {
            method = cdesc.methodDescr(k);
            int mflags = method.flags();
            // 0x08: static method, 0x80: constructor
            boolean isStaticMthd = (mflags & 0x08) != 0;
            boolean isInitMthd = (mflags & 0x80) != 0;
            setCPEntryForMethod(method, isStaticMthd, isInitMthd);
        }
    }

    /**
     * Adds the Utf8 name and then a Class entry pointing at it, and returns the Class entry's
     * index; both are reused if equal entries exist. The Utf8 index is cast to short, so it keeps
     * its value only up to 32767.
     */
    private int setCPClassInfo(String classname) {

        short thisClass_name_index = (short) addConstantUtf8Info(classname);

        return setConstantPoolEntry(new CPClassInfo(thisClass_name_index));
    }

    /**
     * CAPUtil resolves the field name from the descriptor and the export-file class, and turns the
     * CAP type into a field descriptor string.
     */
    private void setCPEntryForField(FieldDescriptor field) {

        String field_name = CAPUtil.getClassFieldName(field,
                exportedClass);
        String field_descr = CAPUtil.getFieldDescrStr((short) field
                .type());

        addClassMemberInfo(CONSTANT_Fieldref_tag,
                field_name, field_descr);
    }

    private void setCPEntryForMethod(MethodDescriptor method,
            boolean isStaticMthd, boolean isInitMthd) {

        String mthd_name = CAPUtil.getClassMethodName(method,
                isStaticMthd, isInitMthd, exportedClass);
        String mthd_descr = CAPUtil
                .getMethodDescriptorString((short) method.type());

        addClassMemberInfo(CONSTANT_Methodref_tag,
                mthd_name, mthd_descr);
    }

    /**
     * Adds, in order, the name Utf8, the descriptor Utf8, the NameAndType pair and the member
     * entry with this class as owner, and returns the member entry's index. When an equal member
     * entry already exists, its index is returned instead of a duplicate.
     */
    private int addClassMemberInfo(int type, String name, String type_descr) {

        short member_name_index = (short) addConstantUtf8Info(name);
        short member_descr_index = (short) addConstantUtf8Info(type_descr);
        short member_nameandtype_index = (short) setConstantPoolEntry(new CPNameAndTypeInfo(
                member_name_index, member_descr_index));
        CPClassMemberInfo clsMemEntry = new CPClassMemberInfo(type,
                (short) thisClassRefIndex, member_nameandtype_index);
        int clsMemEntryIdx = CPEntries.indexOf(clsMemEntry) + 1; //index is 1 based
        if (clsMemEntryIdx <= 0) {            
            clsMemEntryIdx = setConstantPoolEntry(clsMemEntry);
        }
        return clsMemEntryIdx;

    }

    /**
     * Returns the index of an Integer entry with this value and adds it if absent; adding 5 twice
     * gives the same index both times.
     */
    public int addInteger(int value) {
        int intIndex;

        CPIntegerInfo intEntry = new CPIntegerInfo(value);
        intIndex = CPEntries.indexOf(intEntry) + 1;  //index is 1 based
        if (intIndex <= 0) {            
            intIndex = setConstantPoolEntry(intEntry);
        }

        return intIndex;

    }

    /**
     * getBytes encodes with the platform default charset, so the bytes stored for non-ASCII names
     * depend on that charset; equal byte contents map to a single entry.
     */
    public int addConstantUtf8Info(String str) {
        int utf8index;

        byte[] strVal = str.getBytes();
        CPUtf8Info cputf8Entry = new CPUtf8Info(strVal, 0, (short) strVal.length);
        utf8index = CPEntries.indexOf(cputf8Entry) + 1; //index is 1 based
        if (utf8index <= 0) {            
            utf8index = setConstantPoolEntry(cputf8Entry);
        }

        return utf8index;
    }

    public int getThisClassIndex() {
        return thisClassRefIndex;
    }

    public int getSuperClassRefIndex() {
        return superClassRefIndex;
    }

    public Vector<Integer> getInterfaceRefs() {
        return interfaces;
    }

    /**
     * Same lookup-or-add as addConstantUtf8Info; it appends when no match is found, so the
     * returned index is at least 1 unless the pool outgrows an int.
     */
    public int getUtf8InfoIndex(String infoVal) {
        int utf8Index;
        byte[] infoVal_bytes = infoVal.getBytes();
        CPUtf8Info infoEntry = new CPUtf8Info(infoVal_bytes, 0,
                (short) infoVal_bytes.length);
        utf8Index = CPEntries.indexOf(infoEntry) + 1;  //index is 1 based
        if (utf8Index <= 0) {            
            utf8Index = setConstantPoolEntry(infoEntry);
        }
        return utf8Index;
    }

    /**
     * getUtf8InfoIndex adds the name when absent. The Class entry pointing at it is then looked up
     * and appended only if missing, and the 1-based index is returned as a short.
     */
    public short getClassRefIndex(String name) {
        short cp_name_idx = (short) getUtf8InfoIndex(name);

        if (cp_name_idx < 0) {
            return (short) setCPClassInfo(name);
        } else {
            CPInfo classRefCPEntry = new CPClassInfo(cp_name_idx);
            int cls_ref_idx = CPEntries.indexOf(classRefCPEntry);
            if (cls_ref_idx < 0) {
                return (short) setConstantPoolEntry(classRefCPEntry);
            }

            return (short) (cls_ref_idx + 1); //because its 1 based
        }
    }

    /**
     * Builds a member reference of kind fld_type owned by the class clsName: the Class entry, the
     * name and descriptor Utf8s, the NameAndType pair, then the member entry, reusing any equal
     * entries at each step.
     */
    public int getCPEntryIndexForClassMember(String clsName, String fldName, String fldDescr, int fld_type) {
        int fld_class_ref = getClassRefIndex(clsName);

        int fld_name_idx = getUtf8InfoIndex(fldName);
        int fld_descr_idx = getUtf8InfoIndex(fldDescr);
        int fld_name_and_type_index = setConstantPoolEntry(new CPNameAndTypeInfo(
                (short) fld_name_idx, (short) fld_descr_idx));
        return setConstantPoolEntry(new CPClassMemberInfo(fld_type,
                (short) fld_class_ref, (short) fld_name_and_type_index));
    }

    /**
     * entryIndex is 1-based; 0, or a value above the entry count, throws
     * ArrayIndexOutOfBoundsException from the vector.
     */
    public CPInfo getConstantPoolEntryAt(int entryIndex) {
        return CPEntries.elementAt(entryIndex - 1);
    }

    /**
     * This is the actual number of entries, not the class-file constant_pool_count, which is one
     * larger.
     */
    public short getConstantPoolEntryCount() {
        return (short) CPEntries.size();
    }
    

    /**
     * Translates the CAP constant pool entry at entryIndex, a field reference, into a Fieldref in
     * this pool and returns its index. The owner class name, field name and signature come from an
     * export file when the reference points into another package, or from the CAP's class
     * descriptors when it stays inside this package.
     */
    public int getFieldCPEntry(int entryIndex) {
        String fldOwnerClassName = null;
        String fldName = null;
        String fldSignature = null;
        EfField exportedField = null;
        // These locals shadow the fields of the same names, so the lookups below never touch this
        // instance's own class or descriptor.
        EfClass exportedClass = null;
        FieldDescriptor field = null;
        ClassDescriptor cdesc = null;
        
        ConstantPoolEntry cp_entry = Cap.constantPoolComp.entry(entryIndex);
        int def_tag_type = cp_entry.tag();
        // tag 5: static field reference
        boolean isStaticField = (def_tag_type == 5);
        boolean externalField = false;        
        if (isStaticField) { // static field
            if (cp_entry.isExternalStaticRef()) { // external field                    
                externalField = true;
                
                int externPackageToken = cp_entry.externalStaticRefPackageToken();
                int externClassToken = cp_entry.externalStaticRefClassToken();
                int token = cp_entry.tokenStaticRef();
                // The package token selects the imported export file, the class token selects the
                // class in it, and the field is found by its token among the static fields.
                exportedClass = Cap.importComp.exportfileForPackageToken(externPackageToken)
                        .findClassByToken((short) externClassToken);
                exportedField = exportedClass.getFieldForTokenAndFlag(token, isStaticField);

            } else {
                int ofs = cp_entry.internalStaticRef();
                // Scans at most classCount descriptors for the one holding a field at the static
                // offset; field stays null if none matches. The loop moves forward by calling next
                // on the same descriptor object.
                cdesc = Cap.descriptorComp.firstClassDescriptor();
                for (int i = Cap.descriptorComp.classCount(); i > 0; i--) {
                    field = cdesc.getFieldDescriptorForLocation(ofs);

                    if (field != null) {
                        break;
                    }

                    cdesc.next();
                }
            }

        } else {
           // For an instance field, the class reference tells whether the owner is external, and
           // the token picks the field within that class.
           int classref = cp_entry.classRefVirtualRef(); 
           int token = cp_entry.tokenVirtualRef();
           if (Classref.isExternal(classref)) {
              externalField = true;
              int pkgToken = Classref.packageToken(classref);
              Cap.importComp.exportfileForPackageToken(pkgToken);
              exportedClass = Classref.checkExternal(classref);
              exportedField = exportedClass.getFieldForTokenAndFlag(token, isStaticField);
           } else {
               cdesc = Classref.checkInternal(classref);
               field = cdesc.getFieldDescriptorForToken(token, false);
           }
                 
        }//not a static field

        if (externalField) { // external field
            fldOwnerClassName = exportedClass.thisName();
            fldName = exportedField.name();
            fldSignature = exportedField.sig();
        } else {
            // For an internal owner, the name comes from its class reference, and the field name
            // is looked up with the export-file class of the package being processed when
            // CapProcessor.ef is set.
            fldOwnerClassName = CAPUtil.getRefName(((cdesc.thisClass())));
           EfClass fld_owner_exportFile_class = null;
           if (CapProcessor.ef != null) {
               fld_owner_exportFile_class = CapProcessor.ef.findClassByToken((short) cdesc.token());
           }
               
            fldName = CAPUtil
                    .getClassFieldName(field, fld_owner_exportFile_class);
            fldSignature =  CAPUtil
                    .getFieldDescrStr((short) field.type());

        }

        // The result is a Fieldref owned by the resolved class, which need not be this class.
        return getCPEntryIndexForClassMember(fldOwnerClassName, fldName, fldSignature, CONSTANT_Fieldref_tag);
    }
    
    /**
     * Works like getFieldCPEntry but for method references, producing a Methodref. Tags 6 and 7
     * are treated as static, and for tags 4 and 7 ConstantPoolComponent.methodIsInit decides
     * whether the entry is a constructor.
     */
    public int getMethodCPEntry(int entryIndex) {        
        String mthdOwnerClassName = null;
        String mthdName = null;
        String mthdSignature = null;
        EfMethod exportedMethod = null;
        EfClass exportedClass = null;
        MethodDescriptor method = null;
        ClassDescriptor cdesc = null;

        
        ConstantPoolEntry cp_entry = Cap.constantPoolComp.entry(entryIndex);
        int def_tag_type = cp_entry.tag();
        boolean isStaticMethod = (def_tag_type == 6
                || def_tag_type == 7);
        boolean isInitMethod = (def_tag_type == 4
                || def_tag_type == 7) ? ConstantPoolComponent.methodIsInit(entryIndex) : false;
        boolean externalMethod = false;
        if (isStaticMethod) { // static method
            if (cp_entry.isExternalStaticRef()) { // external method                    
                externalMethod = true;
                
                int externPackageToken = cp_entry.externalStaticRefPackageToken();
                int externClassToken = cp_entry.externalStaticRefClassToken();
                int token = cp_entry.tokenStaticRef();
                exportedClass = Cap.importComp.exportfileForPackageToken(externPackageToken)
                        .findClassByToken((short) externClassToken);
                // The lookup flag is true for both static and init methods, so constructors are
                // searched along with the static methods.
                exportedMethod = exportedClass.getMethodForTokenAndFlag(token, isStaticMethod | isInitMethod);

            } else {
                int ofs = cp_entry.internalStaticRef();
                // Walks the descriptors until one holds a method at the offset or the descriptor
                // becomes null.
                cdesc = Cap.descriptorComp.firstClassDescriptor();                
                while(cdesc != null){                    
                    method = cdesc.getMethodDescriptorForLocation(ofs);

                    if (method != null) {
                        break;
                    }
                    cdesc.next();
                }
            }

        } else {
           int classref = cp_entry.classRefVirtualRef(); 
           int token = cp_entry.tokenVirtualRef();
           if (Classref.isExternal(classref)) {
              externalMethod = true;
              int pkgToken = Classref.packageToken(classref);
              Cap.importComp.exportfileForPackageToken(pkgToken);
              exportedClass = Classref.checkExternal(classref);
              exportedMethod = exportedClass.getMethodForTokenAndFlag(token, isStaticMethod | isInitMethod);
           } else {
               cdesc = Classref.checkInternal(classref);
               method = cdesc.getMethodDescriptorForToken(token, isStaticMethod, isInitMethod);
              }
                 
        }

        

        if (externalMethod) { // external method
            mthdOwnerClassName = exportedClass.thisName();
            mthdName = exportedMethod.name();
            mthdSignature = exportedMethod.sig();
        } else {
            mthdOwnerClassName = CAPUtil.getRefName(((cdesc.thisClass())));
           EfClass mthd_owner_exportFile_class = null;
           if (CapProcessor.ef != null) {
               mthd_owner_exportFile_class = CapProcessor.ef.findClassByToken((short) cdesc.token());
           }
               
            mthdName = CAPUtil
                    .getClassMethodName(method, isStaticMethod, isInitMethod, mthd_owner_exportFile_class);
            mthdSignature = CAPUtil
                    .getMethodDescriptorString((short) method.type());
        }

        

        return getCPEntryIndexForClassMember(mthdOwnerClassName, mthdName, mthdSignature, CONSTANT_Methodref_tag);
    }

    /**
     * Builds an InterfaceMethodref for the interface named by the CAP class reference at pool
     * index clsRef and the method with token internal_mthd_token. For an external interface the
     * export-file methods are searched linearly by token; if none matches, the name and descriptor
     * stay null. For an internal one the method comes from the virtual method lookup and is named
     * as neither static nor a constructor.
     */
    public int getInterfaceMethodRef(int clsRef, int internal_mthd_token) {
        int intf_clsRef_index;
        String intf_clsRef_name;
        String intf_mthd_name = null;
        String intf_mthd_descr = null;
        ClassDescriptor cdesc;
        EfClass exportFile_class;

        ConstantPoolEntry cpEntry = Cap.constantPoolComp.entry(clsRef);
        int cls_ref = cpEntry.classRef();
        intf_clsRef_name = CAPUtil.getRefName(cls_ref);
        if (Classref.isExternal(cls_ref)) {
            EfClass internal_exp_class = Classref.checkExternal(cls_ref);
            EfMethod[] internal_exp_methods = internal_exp_class.methods;
            for (int exp_m_i = 0; exp_m_i < internal_exp_methods.length; exp_m_i++) {
                if (internal_exp_methods[exp_m_i].token == internal_mthd_token) {
                    intf_mthd_name = internal_exp_methods[exp_m_i].name();
                    intf_mthd_descr = internal_exp_methods[exp_m_i].sig();
                    break;
                }
            }
        } else {
            cdesc = Classref.checkInternal(cls_ref);
            exportFile_class = Classref.toExportClass(cls_ref);
            MethodDescriptor int_m_desc = Methodref
                    .virtualMethodDescriptor(cdesc, internal_mthd_token);

            intf_mthd_name = CAPUtil.getClassMethodName(int_m_desc, false,
                    false, exportFile_class);
            intf_mthd_descr = CAPUtil
                    .getMethodDescriptorString(int_m_desc.type());
        }

        // Entries are then added in the same order as in getCPEntryIndexForClassMember: the Class
        // entry first, then the Utf8s, the NameAndType pair and the member entry.
        intf_clsRef_index = getClassRefIndex(intf_clsRef_name);

        int intf_mthd_name_idx = getUtf8InfoIndex(intf_mthd_name);
        int intf_mthd_descr_idx = getUtf8InfoIndex(intf_mthd_descr);
        int intf_mthd_name_and_type = setConstantPoolEntry(new CPNameAndTypeInfo(
                (short) intf_mthd_name_idx, (short) intf_mthd_descr_idx));

        return setConstantPoolEntry(new CPClassMemberInfo(CONSTANT_InterfaceMethodref_tag,
                (short) intf_clsRef_index, (short) intf_mthd_name_and_type));
    }

   
}
