/*
 * Checks the Export component of a CAP file against the Descriptor and Class components and
 * against this package's export file. verify walks each exported-class record through one
 * ExportedClass cursor, checks it with verifyClass and records its class offset in
 * exportedClasses. It then requires the cursor to end exactly at the component end, and every
 * offset registered earlier through addExpectedExportedClass to have been listed. Finally
 * verifyExport compares each export-file class with the internal class: access flags, superclass
 * and interface name sets, fields and methods. findExportFile must run before verify, because
 * verify and verifyExport both read exportfile. Every failure is a VerifierError, and errors about
 * one class or member are rethrown wrapped with that item.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;

class ExportComponent
    extends Safeptr {
    
    /**
     * Class offsets in component order, filled by verify only after each record passes; isExported
     * searches this list, so it answers false for every offset until verify has run.
     */
    Vector<Integer> exportedClasses;

    // Offsets of the classes that the Class component says must be exported.
    private TreeSet<Integer> expectedExportedClasses = new TreeSet<Integer>();

    // Package index of each exported class, by class offset; the compact format has one package
    // and leaves it empty.
    HashMap<Integer,Integer> classPackages = new HashMap<Integer,Integer>();
        
    /**
     * Export file found for this package's AID and version; set by findExportFile and read by
     * verify, verifyExport and exportclassForToken.
     */
    ExportFile exportfile;
    ExportFile thisExportFile;      // the export file of this package
    
    ExportComponent(byte[] contents) {
        super(contents, "Export");
        exportfile = null;
        thisExportFile = null;
        exportedClasses = new Vector<Integer>();
    }

    /**
     * The first byte of the component gives the number of exported-class records that follow it.
     */
    int classCount() {
        return u1(0);
    }
    
    /**
     * Records start right after the count byte; the returned cursor is moved in place by next.
     */
    ExportedClass firstExportedClass() {
        return new ExportedClass(offset(1));
    }
    
    /**
     * Takes the package AID and version from the Header component; if no export file matches them,
     * the error names the AID and both version numbers.
     */
    void findExportFile() {
        PackageInfo packageInfo = Cap.headerComp.thisPackage();
        exportfile = ImportComponent.findExportByAidAndVersion(packageInfo);
        thisExportFile = ImportComponent.findExportByAidAndVersion(packageInfo);
        if (exportfile == null)
            throw new VerifierError("ExportComponent.1",
                                    AID.pretty(packageInfo),
                                    packageInfo.majorVersion(),
                                    packageInfo.minorVersion());
    }
    
    void verify() {
        if (Verifier.verbose >= 2) {
            Messages.println("ExportComponent.101");
        }
        // A count of 256 or more is rejected, and so is zero: a package that has an Export
        // component must list at least one class.
        if (classCount() >= 256) {
            throw new VerifierError ("ExportComponent.2", classCount());
        }
        if (classCount() == 0) {
            throw new VerifierError("ExportComponent.44");
        }
        ExportedClass ec = firstExportedClass();
        // The loop index is passed to verifyClass because each record's position must equal its
        // class token, so record 0 must describe the class whose token is 0.
        for (int i = 0; i < classCount(); i++) {
            verifyClass(i, ec);
            exportedClasses.add(new Integer(ec.classOffset()));
            ec.next();
        }
        // After the counted records the cursor must sit exactly at the component end, so trailing
        // bytes are an error.
        if (!ec.atComponentEnd()) {
            throw new VerifierError("ExportComponent.3");
        }
        // Each class that was registered as one that must be exported has to appear among the
        // listed offsets. A listed class whose descriptor lacks the export flag has already been
        // rejected in verifyClass.
        for (Integer expected : expectedExportedClasses) {
            if (!exportedClasses.contains(expected)) {
                throw new VerifierError("ExportComponent.4", expected);
            }
        }
        if (Verifier.verbose >= 2) {
            Messages.println("ExportComponent.102", exportfile.file);
        }
        verifyExport();
    }

    /**
     * Checks one record at index i. The class descriptor must have flag bit 1 and token i. Each
     * listed static field and static method must be public or protected, must have a token equal
     * to its position j, and must belong to this same class. The totals must equal the
     * descriptor's counts of exported statics.
     */
    private
    void verifyClass(int i, ExportedClass ec) {
        ClassDescriptor cd = Classref.checkInternal(ec.classOffset());
        
        //  The class must be exported.
        if ((cd.flags() & 1) == 0) {
            throw new VerifierError("ExportComponent.6",
                                    i);
        }
        if (cd.token() != i) {
            throw new VerifierError("ExportComponent.7",
                                    cd.token(),
                                    i);
        }

        if (ec.staticFieldCount() > 256) {
            throw new VerifierError ("ExportComponent.8",
                                     i,
                                     ec.staticFieldCount());
        }

        // Each entry is a static field reference; findDescr scans all class descriptors for the
        // static field with that reference and throws if none has it.
        for (int j = 0; j < ec.staticFieldCount(); j++) {
            int staticFieldToken = ec.staticFieldOffset(j);
            ClassAndFieldDescriptor cafd = Fieldref.findDescr(staticFieldToken);
            FieldDescriptor fd = cafd.fieldDescr;
            if ((fd.flags() & 5) == 0) { // neither public nor protected
                throw new VerifierError("ExportComponent.9",
                                        staticFieldToken);
            }
            if (fd.token() != j) {
                throw new VerifierError("ExportComponent.10",
                                        fd.token(),
                                        j);
            }
            // A field that resolves to a descriptor of another class means the record lists a
            // field this class does not declare.
            if (cafd.classDescr.thisClass() != ec.classOffset()) {
                throw new VerifierError("ExportComponent.47", j,
                                        cafd.classDescr.thisClass(),
                                        ec.classOffset());
            }
        }
        // Matching the descriptor's count means the record can neither omit one of the class's
        // exported static fields nor list extra ones.
        if (ec.staticFieldCount() != cd.num_exported_static_fields()) {
            throw new VerifierError("ExportComponent.45", ec.classOffset());
        }

        if (ec.staticMethodCount() > (256)) {
            throw new VerifierError ("ExportComponent.11", i);
        }

        // Entries are checked like the static fields. In addition, one of the bits in 0x88 must be
        // set, which admits static methods and constructors.
        for (int j = 0; j < ec.staticMethodCount(); j++) {
            int staticMethodToken = ec.staticMethodOffset(j);
            ClassAndMethodDescriptor camd = Methodref.findDescr(staticMethodToken);
            MethodDescriptor md = camd.methodDescr;
            
            if ((md.flags() & 0x88) == 0) { // neither static nor <init>
                throw new VerifierError("ExportComponent.12",
                                        staticMethodToken);
            }
            if ((md.flags() & 5) == 0) { // neither public nor protected
                throw new VerifierError ("ExportComponent.13",
                                        staticMethodToken);
            }
            if (md.token() != j) {
                throw new VerifierError("ExportComponent.14",
                                        md.token(),
                                        j);
            }
            if (camd.classDescr.thisClass() != ec.classOffset()) {
                throw new VerifierError("ExportComponent.48", j,
                                        camd.classDescr.thisClass(),
                                        ec.classOffset());
            }
        }
        if (ec.staticMethodCount() != cd.num_exported_static_methods()) {
            throw new VerifierError("ExportComponent.46", ec.classOffset());
        }
    }

    // Verify that we have the export file, and it has classes
    // that match all the classes in the exporting package.
    private void verifyExport() {
        // The export file must name the same package directory as the CAP file being verified.
        if (!Cap.packageDirectory.equals(exportfile.thisName())) {
            throw new VerifierError("ExportComponent.39",
                                    exportfile.thisName(),
                                    Cap.packageDirectory);
        }
        // The export file's package flag must agree with the absence
        // of applets in the header flags.
        boolean externalExportFile= ((exportfile.thisPackage().flags & 0x1) != 0);
        // Header flag bit 0x4 is clear only when there is no Applet component (see
        // HeaderComponent.verify), and the export file's package flag bit 0x1 must be set in
        // exactly that case. Example: header flags 0x2 give containsExportedClasses true, so the
        // export file must have bit 0x1 set.
        boolean containsExportedClasses = ((Cap.headerComp.flags() &  0x4) == 0);
        if (externalExportFile != containsExportedClasses) {
            throw new VerifierError("ExportComponent.40");
        }
        
        // Check that each class abstracted in this export file:
        //         - is exported within the package
        //         - has access modifiers consistent with the internal class
        //         - has the same set of implemented interfaces and superclasses
        //         - has an abstracted set of public fields only, all of
        //                      which have the same properties and a consistent
        //                      set of public methods.
        for (EfClass c : exportfile.classes) {
            checkExportClass(c);
        }
        
        // The per-class checks run first and map every export-file class to an internal exported
        // class; the count check then shows that the two lists have the same length.
        if (exportfile.classes.length != Cap.exportComp.classCount()) {
            throw new VerifierError("ExportComponent.41");
        }
    }
    
    /**
     * Any error from the nested checks is rethrown as ExportComponent.21 with the export-file
     * class and the inner message, so the report names the class.
     */
    private void checkExportClass(EfClass c) {
        
        try {

            //     - exists and is exported
            int internalToken = Classref.forExportToken(c.token);
            ClassDescriptor cd = Classref.checkInternal(internalToken);
            
            //     - has access modifiers consistent with the internal class

            int flags = 0;
            
            // Export-file flags use the class-file bit values and are remapped to the descriptor's
            // layout; other bits are dropped. Example: a public abstract interface with accessFlag
            // 0x601 maps to 0x01|0x40|0x80 = 0xC1, which must equal the descriptor flags exactly.
            if ((c.accessFlag & 0x1) != 0)
                flags |= 0x01;      // public
            if ((c.accessFlag & 0x10) != 0)
                flags |= 0x10;      // final
            if ((c.accessFlag & 0x200) != 0)
                flags |= 0x40;      // interface
            if ((c.accessFlag & 0x400) != 0)
                flags |= 0x80;      // abstract
            
            if (flags != cd.flags())
                throw new VerifierError("ExportComponent.18");
            
            // - has the same set of implemented interfaces and superclasses
            
            if (! allClaimedInterfaces(c).equals(allActualInterfaces(internalToken))) {
                throw new VerifierError("ExportComponent.19");
            }
            // Both comparisons use sorted name sets, so order and repeats in the export file do
            // not affect the result.
            if (! allClaimedSuperclasses(c).equals(allActualSuperclasses(internalToken))) {
                throw new VerifierError("ExportComponent.20");
            }

            // check exported fields
            int classFlags = 0;
            for (EfField f : c.fields) {
                // A field with token 0xff has no token to resolve and is not counted. If its
                // signature is I, it still records int use in the header, which checkIntFlag later
                // compares with the header's int-support flag.
                if (f.token == 0xff) {
                    String s = f.sig();
                    if (s.equals("I"))
                        Cap.headerComp.useInts();
                    continue;           // ignore reserved slots for now
                }
                checkExportField(c, f, cd.thisClass());
                classFlags++;
            }
            // Only fields with tokens are counted. Their total must equal the descriptor's count
            // of public or protected fields, so the export file can neither omit nor add such a
            // field.
            if (classFlags != numPublicFields(cd))
                throw new VerifierError("ExportComponent.42");
            
            // and exported methods
            for (EfMethod m : c.methods) {
                checkExportMethod(c, m, cd.thisClass());
            }
            // numPublicMethods also counts public virtual methods inherited from superclasses. The
            // export file's method list must therefore cover inherited methods as well as the
            // class's own.
            if (c.methods.length != numPublicMethods(cd)) {
                throw new VerifierError("ExportComponent.43");
            }
            
        }
        catch  (VerifierError ve) {
            throw new VerifierError("ExportComponent.21",
                                    c,
                                    ve.getMessage());
        }
    }
    
    
    /**
     * Looks the field up by token in the class, in the static or the instance namespace as its
     * static bit selects. Then it compares the public, protected, static and final bits and the
     * parsed type, and wraps any error with the field.
     */
    private
    void checkExportField( EfClass c, EfField f, int classRef) {
        try {
            boolean isStatic = (f.accessFlag & 0x8) != 0;
            //  Field descriptor has already been checked; token is not 0xff
            FieldTypeAndFlags ftf = Fieldref.findByToken(classRef, f.token, isStatic);

            // verify flags
            int flags = 0;
            if ((f.accessFlag & 0x01) != 0) {
                flags |= 0x01;
            }
            if ((f.accessFlag & 0x04) != 0) {
                flags |= 0x04;
            }
            if ((f.accessFlag & 0x08) != 0) {
                flags |= 0x08;
            }
            if ((f.accessFlag & 0x10) != 0) {
                flags |= 0x10;
            }
            if (flags != ftf.flags) {
                throw new VerifierError("ExportComponent.28");
            }

            // The export signature is parsed into the same Type form that the lookup returns, so
            // the two can be compared with equals.
            Type exportType = Type.parseExport(f.sig());

            // verify type
            if (!exportType.equals(ftf.fty)) {
                throw new VerifierError("ExportComponent.29");
            }
        }
        catch (VerifierError ve) {
            throw new VerifierError("ExportComponent.30", f,
                                    ve.getMessage());
        }
    }

    /**
     * Static methods and constructors are looked up in one token namespace, hence the isStatic ||
     * isInit argument. A null lookup result is reported as its own error before any field of it is
     * read.
     */
    public static void checkExportMethod( EfClass c, EfMethod m, int classRef) {
        try {
            boolean isStatic = (m.accessFlag & 0x8) != 0;
            boolean isInit = m.name().equals("<init>");

            MethodTypeAndFlags mtf = Methodref.findByToken(classRef, m.token, isStatic || isInit);
            
            if (mtf == null)
                throw new VerifierError("ExportComponent.38");
            
            // verify flags
            int flags = 0;
            if ((m.accessFlag & 0x01) != 0) {
                flags |= 0x01;      // public
            }
            if ((m.accessFlag & 0x04) != 0) {
                flags |= 0x04;      // protected
            }
            if ((m.accessFlag & 0x08) != 0) {
                flags |= 0x08;      // static
            }
            if ((m.accessFlag & 0x10) != 0) {
                flags |= 0x10;      // final
            }
            // Abstract is 0x400 in the export file but 0x40 in the descriptor, and a method named
            // <init> gets 0x80 regardless of its access flags. Example: a public constructor with
            // accessFlag 0x1 must match descriptor flags 0x81.
            if ((m.accessFlag & 0x400) != 0) {
                flags |= 0x40;      // abstract
            }
            if (m.name().equals("<init>")) {
                flags |= 0x80;      // constructor
            }
            
            if (flags != mtf.flags) {
                throw new VerifierError("ExportComponent.33");
            }
            TypeMethod exportType = TypeMethod.parseExport(m.sig());
            // verify type
            if (!exportType.equals(mtf.mty)) {
                throw new VerifierError("ExportComponent.34");
            }
        }
        catch (VerifierError ve) {
            throw new VerifierError("ExportComponent.35", m, ve.getMessage());
        }
    }
    
    /**
     * Every superclass name the export file lists for the class, collected as a set for comparison
     * with allActualSuperclasses.
     */
    private
    TreeSet<String> allClaimedSuperclasses(EfClass c) {
        TreeSet<String> set = new TreeSet<String>();
        for (int i = 0; i < c.supers.length; i++)
            set.add(c.superName(i));
        return set;
    }
    private
    TreeSet<String> allClaimedInterfaces(EfClass c) {
        TreeSet<String> set = new TreeSet<String>();
        for (int i = 0; i < c.interfaces.length; i++)
            set.add(c.interfaceName(i));
        return set;
    }
    
    /**
     * Builds the superclass names from the CAP file. An interface yields only java/lang/Object.
     * For a class it follows superclass links through internal classes, adding a name wherever
     * toExportClass returns an entry. At the first external superclass it adds that class and
     * every superclass its export file lists, then stops. A superclass reference of 0xffff ends
     * the walk at once.
     */
    private 
    TreeSet<String> allActualSuperclasses(int classRef) {
        TreeSet<String> set = new TreeSet<String>();
        ClassInfo ci = Cap.classComp.infoOfs(classRef);
        
        if ((ci.flags() & 0x08) != 0) {
            set.add("java/lang/Object"); // ignore interfaces
            return set;
        }
        
        do {
            classRef = ci.superclass();

            if (classRef == 0xffff)     // java.lang.Object
                return set;
           
            EfClass ef = Classref.toExportClass(classRef);   // null for internal
            
            if (ef != null) {
                set.add(ef.thisName());
            }
            if (Classref.isExternal(classRef)) {
                // add all this class' superclasses
                ef = Classref.toExportClass(classRef);
                set.add(ef.thisName());
                for (int i = 0; i < ef.supers.length; i++)
                    set.add(ef.superName(i));
                 return set;
            }
            else {
                ci = Cap.classComp.infoOfs(classRef);
            }
        } while (true);
    }
    
    /**
     * For an interface, collects every superinterface transitively through
     * addInterfaceAndSuperinterfaces. For a class, it takes the interfaces named in its descriptor
     * that have export entries, then adds those found by walking its superclass chain.
     */
    private
    TreeSet<String> allActualInterfaces(int classRef) {
        TreeSet<String> set = new TreeSet<String>();
        ClassInfo ci = Cap.classComp.infoOfs(classRef);
        
        if ((ci.flags() & 0x08) != 0) {
            for (int i = 0; i < ci.interfaceCount(); i++) {
                int superRef = ci.superinterface(i);
                addInterfaceAndSuperinterfaces(set, superRef);
            }
        }
        else {
                ClassDescriptor cd = Classref.checkInternal(classRef);
                for (int i = 0; i < cd.interfaceCount(); i++) {
                    int interfaceRef = cd.interfaceRef(i);
                    EfClass ef = Classref.toExportClass(interfaceRef);
                    if (ef != null) {
                        set.add(ef.thisName());
                    }
                }
            TreeSet<String> tmp = allActualInterfacesFromSupers(classRef);
            set.addAll(tmp);
        }
        return set;        
    }
    
    /**
     * Recurses up the superclass chain. An external class contributes the interfaces its export
     * file lists and ends the recursion. An internal class contributes the interfaces in its
     * descriptor that have export entries, then recurses on its superclass. 0xffff ends the
     * recursion with an empty set.
     */
    private
    TreeSet<String> allActualInterfacesFromSupers(int superRef) {
        TreeSet<String> set = new TreeSet<String>();
        
        if (superRef == 0xffff)
            return set;     // java.lang.Object
        
        EfClass ef = Classref.toExportClass(superRef);
            
        if (Classref.isExternal(superRef)) {
            // add all this class' interfaces
            for (int i = 0; i < ef.interfaces.length; i++)
                set.add(ef.interfaceName(i));
        }
        else {
            ClassDescriptor cd = Classref.checkInternal(superRef);
            for (int i = 0; i < cd.interfaceCount(); i++) {
                int interfaceRef = cd.interfaceRef(i);
                ef = Classref.toExportClass(interfaceRef);
                if (ef != null) {
                    set.add(ef.thisName());
                }
            }
            ClassInfo ci = Cap.classComp.infoOfs(cd.thisClass());
            TreeSet<String> tmp = allActualInterfacesFromSupers(ci.superclass());
            set.addAll(tmp);
        }
        return set;        
    }
    
    /**
     * Adds ref's own name when it has an export entry, then its superinterfaces. For an external
     * interface these come from its export file; for an internal one they come from the Class
     * component, recursively.
     */
    private
    void addInterfaceAndSuperinterfaces(TreeSet<String> set, int ref) {
        
        EfClass ef = Classref.toExportClass(ref);
        if (ef != null)
            set.add(ef.thisName());

        if (Classref.isExternal(ref)) {
            for (int i = 0; i < ef.interfaces.length; i++) {
                set.add(ef.interfaceName(i));
            }
        }
        else {
            ClassInfo ci = Cap.classComp.infoOfs(ref);
            for (int i = 0; i < ci.interfaceCount(); i++) {
                int superRef =  ci.superinterface(i);
                addInterfaceAndSuperinterfaces(set, superRef);
            }
        }
    }
    
    //  verify that an interfaceName is in the list of implemented interfaces
    //  for classRef.
        
    private 
    boolean checkImplementedInterface(int classRef, String interfaceName) {
        // An internal class searches its descriptor's interfaces and, recursively, each
        // interface's own list. An external class checks only the interface names in its export
        // file.
        if (!Classref.isExternal(classRef)) {
            // internal
            ClassDescriptor cd = Classref.checkInternal(classRef);
            for (int interfaceIndex = 0; interfaceIndex < cd.interfaceCount(); interfaceIndex++) {
                int interfaceRef = cd.interfaceRef(interfaceIndex);
                EfClass ef = Classref.toExportClass(interfaceRef);
                if (ef != null) {
                    if (interfaceName.equals(ef.thisName()))
                      return true;
                }
                if (checkImplementedInterface(interfaceRef, interfaceName))
                   return true;
            }
            return false;
        }
        else {          // check export file
            EfClass ef = Classref.toExportClass(classRef);
            for (int i = 0; i < ef.interfaces.length; i++) {
                if (interfaceName.equals(ef.interfaceName(i)))
                    return true;
            }
            return false;
        }
    }

    /** Records that the class at this offset must be listed in this component. */
    void addExpectedExportedClass(int classRef) {
        expectedExportedClasses.add(classRef);
    }

    boolean isExported(int classRef) {
        Integer ref = new Integer(classRef);
        return exportedClasses.contains(ref);
    }
     
    /**
     * Linear search of the export-file classes by token; an unknown token throws an error instead
     * of returning null.
     */
    EfClass exportclassForToken(int token) {
        for (EfClass c : exportfile.classes) {
            if (c.token == token)
                return c;
        }
        throw new VerifierError("ExportComponent.36", token);
    }
     
    /**
     * Counts static and instance fields alike that have either bit of mask 5 set, which matches
     * the fields with tokens that checkExportClass counts.
     */
    private int numPublicFields(ClassDescriptor cd) {
        int count = 0;
        for (int i = 0; i < cd.fieldCount(); i++) {
            // public or protected
            if ((cd.fieldDescr(i).flags() & 5) != 0) 
               count ++;   
        }
        return count;
    }
    
    /**
     * Static methods and constructors are counted one by one, while virtual methods are gathered
     * as a set of tokens, so an override sharing a token is counted once. Example: two public
     * statics, local virtual tokens {0,1} and an external superclass offering virtual tokens
     * {0,1,2} give 2 + 3 = 5.
     */
    private int numPublicMethods(ClassDescriptor cd) {
        int count = 0;
        
        TreeSet<Integer> set = new TreeSet<Integer>();

        // collect the tokens of public methods of this class
        for (int i = 0; i < cd.methodCount(); i++) {
            MethodDescriptor md = cd.methodDescr(i);
            if ((md.flags() & 5) != 0) {
                if ((md.flags() & 0x88) != 0)
                    count++;       // a constructor or static method
                else
                    set.add(new Integer(md.token()));
            }
        }
        // Unless the class is an interface, add the public tokens of superclass
        // methods that are not implemented or overridden in these classes.
        
        // add tokens of public methods that are not
        // overridden by the locally defined methods
        if ((cd.flags() & 0x40) == 0) { 
            // Walks up through internal superclasses, adding their public virtual tokens. The walk
            // ends at the first superclass that isExternal reports. That class's export-file
            // methods that are not static or constructors are added, unless its reference is
            // 0xffff.
            int classRef = cd.thisClass();
            
            do {
                ClassInfo ci = Cap.classComp.infoOfs(classRef);
                classRef = ci.superclass();
            
                if (Classref.isExternal(classRef)) {
                    
                    if (classRef != 0xffff) {
                        EfClass ef = Classref.checkExternal(classRef);
                       
                        for (EfMethod m: ef.methods) {
                            if ( !m.isStaticOrInit() ) {
                                set.add(new Integer(m.token));
                            }
                        }
                    }
                    break;
                }
                
                ClassDescriptor supercd = Classref.checkInternal(classRef);
                for (int i = 0; i < supercd.methodCount(); i++) {
                    MethodDescriptor md = supercd.methodDescr(i);
                    if ((md.flags() & 5) != 0) {
                        if ((md.flags() & 0x88) == 0) {
                            set.add(new Integer(md.token()));
                        }
                    }
                }
            } while (true);
        }
        return count + set.size();
    }

    

}
