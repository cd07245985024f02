/*
 * Builds the CAP view of one class from its parsed class file. Types of the same package are
 * resolved through the package linker, and types of other packages through the linker's export
 * repository. build runs its steps in a fixed order: flags, referenced and interface names,
 * supertype and member checks, the fields table with constant values and offsets, the methods
 * table without the static initializer, and last the method reference table, which orderMethods
 * sorts and numbers from the class's export-file description. Interfaces stop early with empty
 * tables. Failed lookups are reported through Log and end the build with ConverterUsageException.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.ExportEntry;
import com.sun.javacard.cap.ReferenceTable;
import com.sun.javacard.classfile.ExportLoader;
import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.classfile2.NameAndType;
import com.sun.javacard.classfile3.ClassFile;
import com.sun.javacard.classfile3.FieldInfo;
import com.sun.javacard.classfile3.MethodInfo;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;

import java.util.Vector;

/**
 * classInfo, classFile and linker are inherited from ClassLinkerBase; build fills classInfo in
 * place and returns that same object.
 */
public final class ClassFileBuilder extends ClassLinkerBase {
    
    public ClassFileBuilder(ClassFile info, PackageLinker pl) {
        super(info, pl);
    }

    /**
     * builds the CAP file view of the class.
     */

    public final com.sun.javacard.cap.ClassInfo build() 
        throws ConverterException {
        resolveHierarchy();

        // set class flags
        classInfo.setImported(true);
        // Every class gets the 0x400 bit set and the 0x800 bit cleared; for interfaces the fixed
        // value assigned below replaces both edits.
        classInfo.setAccessFlags(classInfo.getAccessFlags() | 0x400);
        classInfo.setAccessFlags(classInfo.getAccessFlags() & ~0x800);

        // Interfaces return before any of the checks, field offsets or method ordering that
        // follow.
        if (classInfo.isInterface()) {
            // only the minimal CAP structure is given here
            classInfo.setAccessFlags(8704);
            classInfo.setReferencedNames(new String[0]);
            classInfo.setInterfaceNames(new String[0]);
            classInfo.setSuperClassNames(new String[0]);
            classInfo.setFields(new com.sun.javacard.cap.FieldInfo[0]);
            classInfo.setMethods(new com.sun.javacard.cap.MethodInfo[0]);
            classInfo.setClassRefs(new ReferenceTable(new NameAndType[0], 0));
            classInfo.setMethodRefs(new ReferenceTable(new NameAndType[0], 0));
            return classInfo;
        }

        String[] referencedNames;

        String[] interfaceNames = classFile.getInterfaceNames();

        // A class without interfaces (null array) records an empty referenced-names list.
        if (interfaceNames == null) {
            referencedNames = new String[0];
        } else {
            Vector vrefs = new Vector(15);
            String ownPkg = CardUtils.packageOf(classFile.getClassName());
            // For each direct interface, the names it references are handed to addNames before its
            // own name goes to addName, so supertype names are offered ahead of the interface
            // itself.
            for (int i = 0; i < interfaceNames.length; i++) {
                String name = interfaceNames[i];
                String pkg = CardUtils.packageOf(name);
                String[] superRefs;
                // A same-package interface must already be known to the linker, otherwise
                // linking.5 is reported; its referenced names come from its CAP ClassInfo.
                if (pkg.equals(ownPkg)) {
                    ClassInfo info = linker.findClass(name);
                    if (info == null) {
                        Log.reportError("linking.5",
                                        new String[]{classFile.getClassName().replace('/', '.'),
                                                     name.replace('/', '.')});
                        throw new ConverterUsageException();
                    }
                    superRefs = info.getReferencedNames();
                } else {
                    // interfaces of other packages come from their export files
                    ExportLoader rep = linker.getRepository();
                    com.sun.javacard.classfile.ClassInfo info = rep.findExportClass(name);
                    // A missing export class is reported as linking.4, naming the export file
                    // derived from the interface's package.
                    if (info == null) {
                        Log.reportError("linking.4",
                                        new String[]{classFile.getClassName().replace('/', '.'),
                                                     name.replace('/', '.'),
                                                     CardUtils.exportFileName(
                                                          CardUtils.packageOf(name))});
                        throw new ConverterUsageException();
                    }
                    // From the export file the interface's own interface list is taken, not a
                    // referenced-names list.
                    superRefs = info.getInterfaceNames();
                }
                
                addNames(vrefs, superRefs);
                addName(vrefs, name);
            }
            referencedNames = new String[vrefs.size()];
            vrefs.copyInto(referencedNames);
        }
        classInfo.setReferencedNames(referencedNames);

        String[] ifaceNames = collectInterfaceNames();
        classInfo.setInterfaceNames(ifaceNames);

        validateSupertypes();
        
        // The extra member checks run only when the configuration does not ask for a full link.
        if (!super.getLinker().getConfig().fullLink) {
            checkFullLinkMembers();
        }

        boolean isShared = computeShareable();
        classInfo.setShareable(isShared);

        // Exactly one superclass name, the direct superclass from the class file, is recorded.
        String[] superClassNames = new String[1];
        superClassNames[0] = classFile.getSuperClassName();
        classInfo.setSuperClassNames(superClassNames);

        // build the fields table
        FieldInfo[] allFields = classFile.getFields();
        // One CAP field per class-file field, in the same order; constant values are looked up by
        // name and descriptor only when the class info carries export attributes, otherwise none
        // is set.
        com.sun.javacard.cap.FieldInfo[] capFields = new com.sun.javacard.cap.FieldInfo[allFields.length];
        for(int i = 0; i < allFields.length; i++) {
            capFields[i] = new com.sun.javacard.cap.FieldInfo(allFields[i]);
            if(super.getClassInfo().getAttributes() != null) {
                capFields[i].setConstantValue(super.getClassInfo().getAttributes().findField(allFields[i].getName(), allFields[i].getDescriptor()));
            }
        }

        classInfo.setFields(capFields);
        // These checks run after setFields, so the fields table is already stored in classInfo
        // when they start.
        checkFieldDescriptors();
        checkMethodReferences();
        checkStaticFieldRefs();
        checkExportEntries();

        assignFieldIndices(capFields);

        MethodInfo[] methods = classFile.getMethods();
        // mcount starts at the full method count and drops by one when a <clinit> is found; for
        // five methods including <clinit>, the CAP table has four entries.
        int mcount = methods.length;

        // the static initializer is compiled here and left out of the methods table
        for(int i = 0; i < methods.length; i++) {
            if(methods[i].getName().equals("<clinit>")) {
                // Only the first <clinit> found is converted, then the search stops.
                StaticInitCompiler init = new StaticInitCompiler(methods[i], classInfo);
                init.convert();
                mcount = methods.length -1;
                break;
            }
        }

        com.sun.javacard.cap.MethodInfo[] cmethods = new com.sun.javacard.cap.MethodInfo[mcount];
        classInfo.setMethods(cmethods);
        // remote_multi stays true only if every method except <clinit> declares exceptions; with
        // no such methods it also stays true.
        boolean remote_multi = true;
        // index counts only kept methods, so cmethods has no gap where <clinit> was skipped.
        int index = 0;
        for (int i = 0; i < methods.length; i++) {

            if(methods[i].getName().equals("<clinit>")) {              
                continue;
            }

            cmethods[index] = new com.sun.javacard.cap.MethodInfo(methods[i]);
            if (!methods[i].declaresExceptions()) {
                remote_multi = false;
            }
            // empty parameter and handler tables
            cmethods[index].setParameters(new com.sun.javacard.cap.MemberInfo[0]);
            cmethods[index].setHandlers(new com.sun.javacard.cap.ExceptionHandler[0]);
            index++;
        }

        // For a remote class, methods are flagged remote and the class multiselectable only when
        // remote_multi held; otherwise warning.10 is logged and multiselectable is cleared. A
        // non-remote class leaves the flag untouched.
        if (classInfo.isRemote()) {
            if (remote_multi) {
                for (int i = 0; i < cmethods.length; i++) {
                    cmethods[i].setRemote(true);
                }
                classInfo.setMultiSelectable(true);
            } else {
                Log.reportWarning("warning.10",
                                  new String[]{classFile.getClassName().replace('/', '.')});
                classInfo.setMultiSelectable(false);
            }
        }

        // collectMethodRefs reads the methods table stored above, and its result must be stored as
        // classRefs before orderMethods, which reads it back from classInfo and reorders it.
        ReferenceTable methodRefs = collectMethodRefs();
        classInfo.setClassRefs(methodRefs);
        orderMethods();

        classInfo.setMethodRefs(new ReferenceTable(new NameAndType[0], 0));
        classInfo.setExports(new ExportEntry[0]);



        return classInfo;
    }

    // collects the methods of all superinterfaces and of this class, without duplicates
    private ReferenceTable collectMethodRefs() throws ConverterException {
        // Superinterface methods come first, from the linker's ClassInfo class refs for
        // same-package interfaces or the repository's method list otherwise, then this class's own
        // methods; on a repeated name and descriptor the first entry wins, so a method an
        // interface already lists keeps the interface's entry.
        String[] interfaceNames = classFile.getInterfaceNames();
        Vector vrefs = new Vector(20);

        String ownPkg = CardUtils.packageOf(classFile.getClassName());
        for (int i = 0; i < interfaceNames.length; i++) {
            NameAndType[] superRefs;
            String name = interfaceNames[i];
            String pkg = CardUtils.packageOf(name);
            if (pkg.equals(ownPkg)) {
                ClassInfo info = linker.findClass(name);
                if (info == null) {
                    Log.reportError("linking.5",
                                    new String[]{classFile.getClassName().replace('/', '.'),
                                                 name.replace('/', '.')});
                    throw new ConverterUsageException();
                }
                superRefs = info.getClassRefs().getRefs();
            } else {
                // Unlike build, this path uses findRepositoryClass for other packages; a null
                // result is reported as linking.4.
                com.sun.javacard.classfile.ClassInfo info = findRepositoryClass(name);
                if (info == null) {
                    Log.reportError("linking.4",
                                    new String[]{classFile.getClassName().replace('/', '.'),
                                                 name.replace('/', '.'),
                                                 CardUtils.exportFileName(
                                                      CardUtils.packageOf(name))});
                    throw new ConverterUsageException();
                }
                superRefs = info.getMethods();
            }
            for (int k = 0; k < superRefs.length; k++) {
                addUnique(vrefs, new NameAndType(superRefs[k]));
            }
        }

        // now visit the methods of this class.
        com.sun.javacard.cap.MethodInfo[] methods = classInfo.getMethods();
        for (int j = 0; j < methods.length; j++) {
            NameAndType nat = new NameAndType(methods[j]);

            addUnique(vrefs, methods[j]);
        }
        NameAndType[] nameAndTypes = new NameAndType[vrefs.size()];
        vrefs.copyInto(nameAndTypes);

        ReferenceTable table = new ReferenceTable(nameAndTypes, 0);
        return table;
    }

    private static void addUnique(Vector vrefs, NameAndType method) {
        // Linear scan on name and descriptor: the method is appended only when no equal pair
        // exists, so n additions cost up to about n²/2 comparisons.
        for (int i = 0; i < vrefs.size(); i++) {
            NameAndType m = (NameAndType)(vrefs.elementAt(i));
            if (m.getName().equals(method.getName())
                && m.getDescriptor().equals(method.getDescriptor())) {
                return;
            }
        }
        vrefs.addElement(method);
    }

    private void orderMethods() throws ConverterUsageException {
        // nameAndTypes is the array build stored as classRefs; the array returned by getRefs is
        // sorted and renumbered below. The two consistency checks run only when export attributes
        // exist and the class info is compatible with the linker's class pool.
        NameAndType[] nameAndTypes = classInfo.getClassRefs().getRefs();

        // check every method of the export file also appears in the
        // collected method references.
        if ((super.getClassInfo().getAttributes() != null)
            && super.getClassInfo().isCompatibleWith(super.getLinker().getClassPool())) {
            com.sun.javacard.classfile.MethodInfo[] otherMethods = super.getClassInfo().getAttributes().getMethods();
            // Each export-file method must match a collected reference by name and descriptor,
            // otherwise binary.22 reports its descriptor, name and class.
            for (int i = 0; i < otherMethods.length; i++) {
                com.sun.javacard.classfile.MethodInfo orig = otherMethods[i];
                String name = orig.getName();
                String desc = orig.getDescriptor();
                
                NameAndType nat = null;
                for (int n = 0; n < nameAndTypes.length; n++) {
                    if (nameAndTypes[n].getName().equals(name)
                        && nameAndTypes[n].getDescriptor().equals(desc)) {
                        nat = nameAndTypes[n];
                        break;
                    }
                }
                if (nat == null) {
                    Object[] errorargs = new Object[3];
                    errorargs[0] = orig.getDescriptor();
                    errorargs[1] = orig.getName();
                    errorargs[2] = super.getClassInfo().getClassName().replace('/', '.');
                    Log.reportError("binary.22", errorargs);
                    throw new ConverterUsageException();
                }
            }
        }

        // check every collected method reference also appears in the
        // export file.
        if ((super.getClassInfo().getAttributes() != null)
            && super.getClassInfo().isCompatibleWith(super.getLinker().getClassPool())) {
            // The reverse direction: a collected reference absent from the export file is reported
            // as binary.39.
            for (int i = 0; i < nameAndTypes.length; i++) {
                com.sun.javacard.classfile.MethodInfo repmethod = super.getClassInfo().getAttributes().findMethod(nameAndTypes[i].getName(),
                                                                        nameAndTypes[i].getDescriptor());
                if (repmethod == null) {
                    Object[] errorargs = new Object[2];
                    errorargs[0] = nameAndTypes[i].getName();
                    errorargs[1] = super.getClassInfo().getClassName().replace('/', '.');
                    Log.reportError("binary.39", errorargs);
                    throw new ConverterUsageException();
                }
            }
        }

        // take the slots from the export file
        com.sun.javacard.classfile.ClassInfo repository = super.getClassInfo().getAttributes();
        // Without export attributes all entries get slot 255, so the sort below swaps nothing and
        // keeps the collected order.
        if (repository == null) {
            for (int i = 0; i < nameAndTypes.length; i++) {
                nameAndTypes[i].setSlot(255);
            }
        } else {
            for (int i = 0; i < nameAndTypes.length; i++) {
                com.sun.javacard.classfile.MethodInfo orig = repository.findMethod(nameAndTypes[i].getName(),
                                                              nameAndTypes[i].getDescriptor());
                // Export slots are copied as they are; entries not found get 255, which sorts
                // after any lower export slot.
                if (orig != null) {
                    nameAndTypes[i].setSlot(orig.getSlot());
                } else {
                    // not in the export file, set slot to 255.
                    nameAndTypes[i].setSlot(255);
                }
            }
        }

        // bubble sort by slot
        boolean change = true;
        // Swaps happen only on a strictly greater slot, so equal slots keep their collected order;
        // slots a=2, b=0, c=255 end as b, a, c.
        while (change) {
            change = false;
            for (int s = 0; s < nameAndTypes.length - 1; s++) {
                if (nameAndTypes[s].getSlot() > nameAndTypes[s + 1].getSlot()) {
                    change = true;
                    NameAndType tmp = nameAndTypes[s];
                    nameAndTypes[s] = nameAndTypes[s + 1];
                    nameAndTypes[s + 1] = tmp;
                }
            }
        }

        // remember slots as indexes
        for (int i = 0; i < nameAndTypes.length; i++) {
            // Slots become positions: b, a, c from the example get 0, 1, 2.
            nameAndTypes[i].setSlot(i);
        }

        // now set the slots of the methods of this class.
        com.sun.javacard.cap.MethodInfo[] methods = classInfo.getMethods();
        // Each own method takes the position of the matching name and descriptor; since every own
        // method passed through addUnique a match is expected, and none ends in
        // ConverterUsageException.
        for (int i = 0; i < methods.length; i++) {
            NameAndType method = methods[i];
            int n;
            for (n = 0; n < nameAndTypes.length; n++) {
                NameAndType m = nameAndTypes[n];
                if (method.getName().equals(m.getName())
                    && method.getDescriptor().equals(m.getDescriptor())) {
                    method.setSlot(n);
                    break;
                }
            }
            if (n == nameAndTypes.length) {
                // should not happen.
                throw new ConverterUsageException();
            }
        }
    }

    // assigns consecutive offsets to the fields of type code 10
    private void assignFieldIndices(com.sun.javacard.cap.FieldInfo[] fields) {

        resetFieldCounters();

        computeFieldCounts();

        // Numbering starts at 0 and counts only fields whose type code is 10, in declaration
        // order; for codes 10, 3, 10 the first and third fields get offsets 0 and 1 and the second
        // gets none here.
        int idx = 0;

        for (int i = 0; i < fields.length; i++) {
            com.sun.javacard.cap.FieldInfo field = fields[i];

            if (CardUtils.typeCode(field.getDescriptor()) == 10) {
                field.setOffset(idx++);
            }
        }
    }
}
