/*
 * Links one parsed class file into a ClassInfo for the package being converted. It rejects any
 * class whose shape conflicts with the linked classes of the same package or with the export files
 * of other packages. linkClass drives the whole path: it builds the superclass chain and the
 * supertype list and compares them with the export-file attributes. It then orders and slots the
 * fields, builds the virtual and package method tables, the interface tables and one MethodInfo
 * per method, and finally renumbers method tokens. Same-package superclasses and interfaces are
 * read from classes already linked through the shared context, so they must be linked first, while
 * names from other packages come from export files via findClassInfo. The helpers mutate the
 * shared classInfo and classFile in place, so each depends on the steps before it, and failures
 * are logged with a message key and end linking with ConverterUsageException or
 * ConverterException.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.ExportEntry;
import com.sun.javacard.cap.FieldInfo;
import com.sun.javacard.cap.MethodInfo;
import com.sun.javacard.cap.PackageInfo;
import com.sun.javacard.cap.ReferenceTable;
import com.sun.javacard.classfile.ClassField;
import com.sun.javacard.classfile.ClassFile;
import com.sun.javacard.classfile.ClassMethod;
import com.sun.javacard.classfile.Repository;
import com.sun.javacard.common.CardUtils;
import com.sun.javacard.common.MemberEntry;
import com.sun.javacard.common.NameAndType;
import com.sun.javacard.converter.ConverterError;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.exportfile.ExportClass;
import com.sun.javacard.classfile.ExportLoader;
import com.sun.javacard.exportfile.ExportMethod;
import com.sun.javacard.exportfile.ExportPackage;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Vector;

/**
 * Declares no fields of its own; the classFile, classInfo and context used throughout are reached
 * through ClassLinkerBase.
 */
public final class ClassLinker extends ClassLinkerBase {

    /**
     * Passes both arguments to ClassLinkerBase, which holds the state the linking steps share.
     */
    public ClassLinker(ClassFile classFile, PackageLinker packageLinker) {
        super(classFile, packageLinker);
    }

    /**
     * Runs every linking step in a fixed order and returns the same classInfo it filled in.
     * Same-package superclasses and interfaces must already be linked, because their stored tables
     * are read and reused rather than rebuilt.
     */
    public final ClassInfo linkClass() throws ConverterException {
        checkHash();
        // Clears only the 0x800 bit of the access flags and keeps every other bit as it was.
        this.classInfo.setAccessFlags(this.classInfo.getAccessFlags() & ~0x800);

        // Ends up ordered from the most distant ancestor to the direct superclass, with the direct
        // superclass last whenever it is listed at all.
        String[] superClassNames;
        String superName = this.classInfo.getSuperClassName();
        // A class with no superclass name gets an empty chain.
        if (superName == null) {
            superClassNames = new String[0];
        } else {
            String thisPackage = CardUtils.packageOf(this.classInfo.getName());
            // A superclass from another package is known only through its export file, so the
            // chain and the final-method check below are built from the exported class.
            if (!CardUtils.packageOf(superName).equals(thisPackage)) {
                ExportClass exportSuper = this.findClassInfo(superName);
                // linking.2 names the export file expected for the superclass package, derived
                // from the package name by CardUtils.toFileName.
                if (exportSuper == null) {
                    Log.reportError("linking.2", new String[]{this.classInfo.getName().replace('/', '.'), superName.replace('/', '.'), CardUtils.toFileName(CardUtils.packageOf(superName))});
                    throw new ConverterUsageException();
                }

                // An exported name that resolves to an interface can never serve as a superclass.
                if (exportSuper.isInterface()) {
                    Log.reportSimpleError("binary.58");
                    throw new ConverterUsageException();
                }

                ExportMethod[] superMethods = exportSuper.getMethods();

                // Redeclaring, with the same name and descriptor, any method the external
                // superclass exports as final is rejected with binary.59.
                for (int i = 0; i < superMethods.length; ++i) {
                    if (superMethods[i].isFinal() && this.classFile.findMethod(superMethods[i].getName(), superMethods[i].getDescriptor()) != null) {
                        Log.reportError("binary.59", new String[]{this.classFile.getName().replace('/', '.'), superMethods[i].getName(), superMethods[i].getDescriptor()});
                        throw new ConverterUsageException();
                    }
                }

                // The exported superclass names of the superclass form the chain above the direct
                // superclass.
                String[] inheritedNames = exportSuper.getSuperNames();

                // The results are not kept; each exported ancestor is only looked up through
                // findClassInfo before the chain is built.
                for (int i = 0; i < inheritedNames.length; ++i) {
                    this.findClassInfo(inheritedNames[i]);
                }

                // Appends the direct superclass after its exported ancestors; for ancestors [a/A,
                // a/B] and superclass a/C the chain is [a/A, a/B, a/C].
                String[] names = new String[inheritedNames.length + 1];
                System.arraycopy(inheritedNames, 0, names, 0, inheritedNames.length);
                names[inheritedNames.length] = superName;
                superClassNames = names;
            } else {
                // The same-package superclass must already be linked; its stored chain is reused
                // as it is.
                ClassInfo superInfo = this.context.findLinkedClass(superName);
                // A public superclass is listed itself, after its own chain.
                if (Modifier.isPublic(superInfo.getAccessFlags())) {
                    String[] inheritedNames = superInfo.getSuperClassNames();
                    String[] names = new String[inheritedNames.length + 1];
                    System.arraycopy(inheritedNames, 0, names, 0, inheritedNames.length);
                    names[inheritedNames.length] = superName;
                    superClassNames = names;
                } else {
                    // reject a non-public superclass with public or protected methods
                    if (!Modifier.isPublic(superInfo.getAccessFlags()) && this.classInfo.isExtended()) {
                        // Only reached for a non-public superclass when classInfo.isExtended() is
                        // true. A public method found in the first scan ends the search, otherwise
                        // a second scan looks for a protected one, and either find rejects the
                        // class with subset.54.
                        MethodInfo[] superMethods = superInfo.getMethods();
                        boolean exposed = false;
                        for (int i = 0; i < superMethods.length; ++i) {
                            if (superMethods[i].isPublic()) {
                                exposed = true;
                                break;
                            }
                        }
                        if (!exposed) {
                            MethodInfo[] otherMethods = superInfo.getMethods();
                            for (int i = 0; i < otherMethods.length; ++i) {
                                if (otherMethods[i].isProtected()) {
                                    exposed = true;
                                    break;
                                }
                            }
                        }
                        if (exposed) {
                            Log.reportError("subset.54", new String[]{this.classInfo.getName().replace('/', '.'), superName.replace('/', '.')});
                            throw new ConverterUsageException();
                        }
                    }

                    // reject a non-public superclass with public or protected fields
                    if (!Modifier.isPublic(superInfo.getAccessFlags()) && this.classInfo.isExtended()) {
                        // The same two-scan test as for methods, applied to the superclass fields,
                        // rejecting with subset.57.
                        FieldInfo[] superFields = superInfo.getFields();
                        boolean exposed = false;
                        for (int i = 0; i < superFields.length; ++i) {
                            if (superFields[i].isPublic()) {
                                exposed = true;
                                break;
                            }
                        }
                        if (!exposed) {
                            FieldInfo[] otherFields = superInfo.getFields();
                            for (int i = 0; i < otherFields.length; ++i) {
                                if (otherFields[i].isProtected()) {
                                    exposed = true;
                                    break;
                                }
                            }
                        }
                        if (exposed) {
                            Log.reportError("subset.57", new String[]{this.classInfo.getName().replace('/', '.'), superName.replace('/', '.')});
                            throw new ConverterUsageException();
                        }
                    }

                    // A non-public superclass that passes is left out of the chain: for a
                    // non-public p/X whose own chain is [p/A], the chain stored here is [p/A].
                    superClassNames = superInfo.getSuperClassNames();
                }
            }
        }

        // Stored before the export-file comparisons below, which read it back through
        // getSuperClassNames.
        this.classInfo.setSuperClassNames(superClassNames);
        // With true, the list starts with the interfaces the superclass already brings, followed
        // by each direct interface after its own superinterfaces; buildInterfaceTables(true) and
        // buildRemoteTables later read this stored list.
        String[] supertypeNames = this.collectSupertypes(true);
        this.classInfo.setReferencedNames(supertypeNames);
        // For an imported class, fails with binary.63 when any shareable, non-imported class in
        // the repository that declares at least one field appears among its supertypes.
        if (this.classFile.isImported()) {
            Repository repository = this.context.getRepository();
            // Copied into a Vector so the repository scan can use contains.
            Vector names = new Vector();

            for (int i = 0; i < supertypeNames.length; ++i) {
                names.addElement(supertypeNames[i]);
            }

            ClassFile[] classFiles = repository.getClassFiles();

            for (int i = 0; i < classFiles.length; ++i) {
                if (classFiles[i].isShareable() && names.contains(classFiles[i].getName()) && !classFiles[i].isImported() && classFiles[i].getFields().length != 0) {
                    Log.reportError("binary.63", new String[]{classFiles[i].getName().replace('/', '.'), this.classFile.getName().replace('/', '.')});
                    throw new ConverterUsageException();
                }
            }
        }

        // These interface names are later passed to markRemoteMethods when the class is remote.
        String[] interfaceNames = this.collectInterfaces();
        this.classInfo.setInterfaceNames(interfaceNames);
        this.checkClassFlags();
        // relaxedChecks turns off this access check and the other strict-only tests below.
        if (!this.getLinker().getConfig().relaxedChecks) {
            this.checkSuperclassAccess();
        }

        // every supertype listed in the export file must still be a supertype
        if (this.getClassInfo().getAttributes() != null) {
            // Only runs when the class has export-file attributes and isCompatibleWith accepts the
            // package info; the same guard opens every later export-file check.
            if (this.getClassInfo().isCompatibleWith(this.getLinker().getPackageInfo())) {
                ExportClass exportClass = this.getClassInfo().getAttributes();
                ClassInfo current = this.getClassInfo();
                // Vectors are used only for the containsAll and removeAll set tests, so their
                // order does not matter.
                Vector exportedSupers = new Vector(Arrays.asList(exportClass.getSuperNames()));
                Vector currentSupers = new Vector(Arrays.asList(current.getSuperClassNames()));
                // Every supertype listed in the export file must stay in the chain; the missing
                // names are reported as one list, for example [a/B] printed as [a.B].
                if (!currentSupers.containsAll(exportedSupers)) {
                    exportedSupers.removeAll(currentSupers);
                    if (!exportedSupers.isEmpty()) {
                        Log.reportError("binary.36", new Object[]{exportedSupers.toString().replace('/', '.'), current.getName().replace('/', '.')});
                        throw new ConverterException();
                    }
                }
            }
        }

        // no supertype may be added to those listed in the export file
        if (!this.getLinker().getConfig().relaxedChecks) {
            // Mirror of the previous test, skipped under relaxedChecks: a supertype in the chain
            // that the export file does not list is reported with binary.38.
            if (this.getClassInfo().getAttributes() != null) {
                if (this.getClassInfo().isCompatibleWith(this.getLinker().getPackageInfo())) {
                    ExportClass exportClass = this.getClassInfo().getAttributes();
                    ClassInfo current = this.getClassInfo();
                    Vector exportedSupers = new Vector(Arrays.asList(exportClass.getSuperNames()));
                    Vector currentSupers = new Vector(Arrays.asList(current.getSuperClassNames()));
                    if (!exportedSupers.containsAll(currentSupers)) {
                        currentSupers.removeAll(exportedSupers);
                        if (!currentSupers.isEmpty()) {
                            Log.reportError("binary.38", new Object[]{currentSupers.toString().replace('/', '.'), current.getName().replace('/', '.')});
                            throw new ConverterException();
                        }
                    }
                }
            }
        }

        // Shareability is recorded before the fields are laid out.
        boolean shareable = this.isShareable();
        this.classInfo.setShareable(shareable);
        // fields are laid out by category, 0 to 6
        ClassField[] orderedFields = new ClassField[this.classFile.getFields().length];
        // The calls run innermost first. Category 0 is copied at offset 0, each call returns its
        // offset plus the number of fields it copied, and that becomes the next category's start,
        // up to category 6. With two category-0 fields and one category-1 field, category 1 sits
        // at offset 2 and category 2 starts at 3. Every field falls into exactly one of the seven
        // categories, so the runs fill the array with no gap.
        this.copyMethods(orderedFields, this.copyMethodsChecked(orderedFields, this.copyMethodsChecked(orderedFields, this.copyMethods(orderedFields, this.copyMethods(orderedFields, this.copyMethodsChecked(orderedFields, this.copyMethodsChecked(orderedFields, 0, 0), 1), 2), 3), 4), 5), 6);
        FieldInfo[] fields = new FieldInfo[orderedFields.length];

        // The FieldInfo array keeps the category order. When export attributes exist, each field
        // takes the constant value found in the exported class for its name and descriptor.
        for (int i = 0; i < orderedFields.length; ++i) {
            fields[i] = new FieldInfo(orderedFields[i]);
            if (this.getClassInfo().getAttributes() != null) {
                fields[i].setConstantValue(this.getClassInfo().getAttributes().findField(orderedFields[i].getName(), orderedFields[i].getDescriptor()));
            }
        }

        this.classInfo.setFields(fields);
        this.checkStaticFields();
        this.checkFieldTypes();
        this.checkMethodSignatures();
        this.checkInitializers();
        // Reads the FieldInfo array just stored, so it must follow setFields.
        this.assignFieldSlots();
        // Reorders the class file's methods, with final ones first and abstract ones last, before
        // any table is built from them.
        this.sortMethods();
        // Kind 1 collects public and protected virtual methods, merged after the superclass's
        // table. It is stored first because the interface tables read it.
        ReferenceTable publicTable = this.buildMethodTable(1);
        this.classInfo.setClassRefs(publicTable);
        // First interface pass over the stored supertype list. It may add interface methods
        // missing from the class to both the class file and the class refs, and it runs before the
        // method array is read below.
        ExportEntry[] exports = this.buildInterfaceTables(true);
        this.classInfo.setExports(exports);
        // Kind 2 holds package-private virtual methods, whose indices carry the 0x80 bit.
        ReferenceTable packageTable = this.buildMethodTable(2);
        this.classInfo.setMethodRefs(packageTable);
        ClassMethod[] methods = this.classFile.getMethods();
        MethodInfo[] methodInfos;
        Vector clinit;
        // Kind 0 selects <clinit>. When one exists it is linked by ClinitLinker instead of getting
        // a MethodInfo, so the array is one shorter.
        if ((clinit = filterMethods(methods, 0)).size() == 0) {
            methodInfos = new MethodInfo[methods.length];
        } else {
            methodInfos = new MethodInfo[methods.length - 1];
            ClinitLinker clinitLinker = new ClinitLinker((ClassMethod) clinit.elementAt(0), this.classInfo);
            clinitLinker.link();
        }

        // The array is handed to classInfo while still empty and filled by the loop below, so
        // entries built later land in the stored array.
        this.classInfo.setMethods(methodInfos);
        int count = 0;

        // count advances only for methods other than <clinit>, packing the built MethodInfos
        // without a gap.
        for (int i = 0; i < methods.length; ++i) {
            ClassMethod method = methods[i];
            if (!method.getName().equals("<clinit>")) {
                BlockContext methodLinker = new BlockContext(methods[i], this, this.context);
                methodInfos[count++] = methodLinker.build();
            }
        }

        // The export-file checks run after every MethodInfo exists, because they look methods up
        // by name and descriptor.
        this.checkExportedMethodsPresent();
        this.checkMethodCompatibility();
        this.checkMemberAccess();
        this.checkClassFlagsFinal();
        // Despite its name, this reassigns the indices of method entries; it runs after the tables
        // above so the final tokens follow them.
        this.checkReferencedFields();
        // A remote class gets its methods marked first, then one remote table per supertype, kept
        // as extra exports.
        if (this.classInfo.isRemote()) {
            this.markRemoteMethods(interfaceNames);
            ExportEntry[] remoteTables = this.buildRemoteTables();
            this.classInfo.setExtraExports(remoteTables);
        }

        // Second interface pass with false: the names come from collectSupertypes(false), so
        // interfaces reached only through the superclass are left out, and the result replaces the
        // exports set earlier.
        this.classInfo.setExports(this.buildInterfaceTables(false));
        return this.classInfo;
    }

    /**
     * Marks as remote every method of this class that matches, by name and descriptor, a method of
     * a listed interface. A match counts when it is any method of an exported interface flagged
     * remote, or a method already marked remote in a linked same-package class. Methods the class
     * does not declare are skipped.
     */
    private void markRemoteMethods(String[] names) {
        String s = "Processing a remote class " + this.classInfo.getName() + "   ";

        for (int ii = 0; ii < names.length; ++ii) {
            s = s + names[ii] + " ";

            String typeName = names[ii];

            ExportLoader exportLoader = this.context.getExportLoader();
            // When findLoaded returns null, the export-file step is skipped for this name.
            ExportPackage exportPackage = exportLoader.findLoaded(CardUtils.packageOf(typeName));
            ExportClass exportClassInfo = (exportPackage == null) ? null : exportPackage
                    .getExportClassByName(typeName);

            s = s + " ( ";
            /* mark remote methods based on export file */
            if (exportClassInfo != null && exportClassInfo.isRemote()) {
                ExportMethod exportClassMethods[] = exportClassInfo.getMethods();
                for (int i = 0; i < exportClassMethods.length; i++)
                {
                    s = s + " exp:" + exportClassMethods[i].getName()
                            + exportClassMethods[i].getDescriptor();
                    s = s + ":remote ";
                    MethodInfo exportMethod =
                            classInfo.findMethod(
                                    exportClassMethods[i].getName(),
                                    exportClassMethods[i].getDescriptor());

                    if (exportMethod != null) {
                        exportMethod.setRemote(true);
                    }
                }
            }

            /* mark remote methods based on package files */
            ClassInfo linkedClassInfo = this.context.findLinkedClass(names[ii]);
            // A name not linked in this package gives null and adds no marks.
            if (linkedClassInfo != null) {
                MethodInfo linkedMethods[] = linkedClassInfo.getMethods();
                for (int i = 0; i < linkedMethods.length; i++)
                {
                    s = s + " pkg:" + linkedMethods[i].getName()
                            + linkedMethods[i].getDescriptor();
                    if (linkedMethods[i].isRemote()) {
                        s = s + ":remote ";

                        MethodInfo thisMethod =
                                classInfo.findMethod(
                                        linkedMethods[i].getName(),
                                        linkedMethods[i].getDescriptor());

                        if (thisMethod != null) {
                            thisMethod.setRemote(true);
                        }
                    } else {
                        s = s + ":not_remote ";
                    }
                }
            }
            s = s + " ) ";
        }
    }

    private String[] collectSupertypes(boolean includeSuper) throws ConverterException {
        Vector names = new Vector(15);
        String superName = this.classFile.getSuperName();
        String thisPackage = CardUtils.packageOf(this.classFile.getName());
        if (includeSuper && superName != null) {
            if (CardUtils.packageOf(superName).equals(thisPackage)) {
                ClassInfo superInfo;
                // linking.3 reports a same-package superclass that has not been linked yet.
                if ((superInfo = this.context.findLinkedClass(superName)) == null) {
                    Log.reportError("linking.3", new String[]{this.classFile.getName().replace('/', '.'), superName.replace('/', '.')});
                    throw new ConverterUsageException();
                }

                addAll(names, superInfo.getReferencedNames());
            } else {
                ExportClass exportSuper;
                // linking.2 is the same error linkClass raises when the superclass export file
                // cannot be found.
                if ((exportSuper = this.findClassInfo(superName)) == null) {
                    Log.reportError("linking.2", new String[]{this.classFile.getName().replace('/', '.'), superName.replace('/', '.'), CardUtils.toFileName(CardUtils.packageOf(superName))});
                    throw new ConverterUsageException();
                }

                addAll(names, exportSuper.getInterfaceNames());
            }
        }

        String[] interfaces = this.classFile.getInterfaceNames();

        for (int i = 0; i < interfaces.length; ++i) {
            String interfaceName = interfaces[i];
            String[] inherited;
            if (CardUtils.packageOf(interfaceName).equals(thisPackage)) {
                ClassInfo interfaceInfo;
                // Same-package interfaces must be linked first and contribute their stored
                // referenced names; interfaces from other packages contribute the interface names
                // of their export class.
                if ((interfaceInfo = this.context.findLinkedClass(interfaceName)) == null) {
                    Log.reportError("linking.5", new String[]{this.classFile.getName().replace('/', '.'), interfaceName.replace('/', '.')});
                    throw new ConverterUsageException();
                }

                inherited = interfaceInfo.getReferencedNames();
            } else {
                ExportClass exportInterface;
                if ((exportInterface = this.findClassInfo(interfaceName)) == null) {
                    Log.reportError("linking.4", new String[]{this.classFile.getName().replace('/', '.'), interfaceName.replace('/', '.'), CardUtils.toFileName(CardUtils.packageOf(interfaceName))});
                    throw new ConverterUsageException();
                }

                inherited = exportInterface.getInterfaceNames();
            }

            addAll(names, inherited);
            addName(names, interfaceName);
        }

        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * kind 1 builds the public and protected virtual table, and any other value builds the
     * package-private table through filterMethods. Inherited entries come first in the
     * superclass's order and keep their positions; own methods that override one take its slot,
     * the rest are appended, and every entry's index is then set from its position.
     */
    private ReferenceTable buildMethodTable(int kind) throws ConverterException {
        String superName = this.classFile.getSuperName();
        NameAndType[] inherited;
        if (superName != null) {
            String superPackage = CardUtils.packageOf(superName);
            PackageInfo packageInfo = this.context.getPackageInfo();
            // Compares against the package being converted, taken from the context.
            if (packageInfo.getName().equals(superPackage)) {
                ClassInfo superInfo = this.context.findLinkedClass(superName);
                if (kind == 1) {
                    // A same-package superclass supplies its already built table of the matching
                    // kind.
                    inherited = superInfo.getClassRefs().getRefs();
                } else {
                    inherited = superInfo.getMethodRefs().getRefs();
                }
            } else if (kind == 1) {
                // A superclass from another package supplies only its exported public table, in
                // token order. Package-private methods are not inherited across packages, so kind
                // 2 starts empty here.
                inherited = this.getMethodsOf(superName, 1);
            } else {
                inherited = new NameAndType[0];
            }
        } else {
            inherited = new NameAndType[0];
        }

        Vector selected = filterMethods(this.classFile.getMethods(), kind);
        NameAndType[] own = new NameAndType[selected.size()];
        selected.copyInto(own);
        // take the tokens of public methods from the export file of this class
        if (kind == 1) {
            // In remote mode, for a class that isCompatibleWith accepts, own public methods take
            // their token from the export-file entry for this class. Methods the export file lacks
            // get 255, and so do all of them when the class has no export entry. The stable sort
            // then keeps exported methods in token order ahead of the 255 ones.
            if (this.isRemoteMode() && this.classInfo.isCompatibleWith(this.context.getPackageInfo())) {
                ExportClass exportClass;
                if ((exportClass = this.findClassInfo(this.classFile.getName())) == null) {
                    for (int i = 0; i < own.length; ++i) {
                        own[i].setIndex(255);
                    }
                } else {
                    for (int i = 0; i < own.length; ++i) {
                        NameAndType ref = own[i];
                        ExportMethod exportMethod;
                        if ((exportMethod = exportClass.findMethod(ref.getName(), ref.getDescriptor())) == null) {
                            own[i].setIndex(255);
                        } else {
                            own[i].setIndex(exportMethod.getIndex());
                        }
                    }

                    sortByIndex(own);
                }
            }
        }

        NameAndType[] merged;
        int firstOverridden;
        // With a null inherited list the own methods form the table alone and nothing counts as
        // overridden.
        if (inherited == null) {
            merged = own;
            firstOverridden = 0;
        } else {
            Vector all;
            // Starts as the inherited count, so when nothing is overridden the first overridden
            // position equals the inherited length; own methods matching an inherited one by method
            // name and descriptor take that inherited slot.
            firstOverridden = (all = new Vector(Arrays.asList(inherited))).size();

            // For inherited [a, b, c] and own [b', d], b' takes slot 1, firstOverridden drops from
            // 3 to 1, and d is appended, giving [a, b', c, d]. Only the first inherited match is
            // replaced.
            for (int i = 0; i < own.length; ++i) {
                int j = 0;
                while (j < inherited.length) {
                    if (!own[i].getName().equals(inherited[j].getName()) || !own[i].getDescriptor().equals(inherited[j].getDescriptor())) {
                        j++;
                        continue;
                    }
                    if (firstOverridden > j) {
                        firstOverridden = j;
                    }

                    all.set(j, own[i]);
                    break;
                }

                if (j == inherited.length) {
                    all.addElement(own[i]);
                }
            }

            merged = new NameAndType[all.size()];
            all.copyInto(merged);
        }

        // Public entries get their position as index; package entries OR in 0x80, so position 2
        // becomes 130.
        for (int i = 0; i < merged.length; ++i) {
            if (kind == 1) {
                merged[i].setIndex(i);
            } else {
                merged[i].setIndex(i | 0x80);
            }
        }

        // The table carries the merged entries with the lowest overridden slot, or the inherited
        // length when nothing was overridden.
        return new ReferenceTable(merged, firstOverridden);
    }

    /**
     * Returns the exported methods of the given kind sorted by token index, or an empty array when
     * the class has no export entry.
     */
    private NameAndType[] getMethodsOf(String className, int kind) throws ConverterException {
        ExportClass exportClass;
        if ((exportClass = this.findClassInfo(className)) == null) {
            return new NameAndType[0];
        } else {
            Vector selected;
            ExportMethod[] methods = new ExportMethod[(selected = filterMethods(exportClass.getMethods(), kind)).size()];
            selected.copyInto(methods);
            sortByIndex(methods);
            return methods;
        }
    }

    /* kind 0 selects <clinit>, 1 to 5 select groups by static, visibility and constructor */
    private static Vector filterMethods(NameAndType[] methods, int kind) {
        // Kind 0 selects only <clinit>. Kind 1 takes non-static public or protected methods, and
        // kind 2 non-static methods that are neither public, protected nor private. Kind 3 takes
        // static public or protected methods plus public or protected <init>. Kind 4 takes static
        // methods not flagged both public and protected, plus the other <init>. Kind 5 takes
        // non-static private methods. <init> never joins kinds 1, 2 or 5, and any other kind value
        // selects nothing.
        Vector selected = new Vector(20);
        for (int i = 0; i < methods.length; ++i) {
            int flags = methods[i].getFlags();
            if (methods[i].getName().equals("<clinit>")) {
                if (kind == 0) {
                    selected.addElement(methods[i]);
                }
            } else if (methods[i].getName().equals("<init>")) {
                switch (kind) {
                    case 1:
                    case 2:
                    case 5:
                    default:
                        break;
                    case 3:
                        if (!Modifier.isPublic(flags) && !Modifier.isProtected(flags)) {
                            break;
                        }

                        selected.addElement(methods[i]);
                        break;
                    case 4:
                        if (!Modifier.isPublic(flags) && !Modifier.isProtected(flags)) {
                            selected.addElement(methods[i]);
                        }
                }
            } else {
                switch (kind) {

                    case 1:
                        if (!Modifier.isStatic(flags) && (Modifier.isPublic(flags) || Modifier.isProtected(flags))) {
                            selected.addElement(methods[i]);
                        }
                        break;
                    case 2:
                        if (!Modifier.isStatic(flags)
                                && ((!Modifier.isPublic(flags)) && !Modifier.isProtected(flags) && !Modifier.isPrivate(flags))) {
                            selected.addElement(methods[i]);
                        }
                        break;
                    case 3:
                        if (Modifier.isStatic(flags) && (Modifier.isPublic(flags) || Modifier.isProtected(flags))) {
                            selected.addElement(methods[i]);
                        }
                        break;
                    case 4:
                        if (Modifier.isStatic(flags) && (!Modifier.isPublic(flags) || !Modifier.isProtected(flags))) {
                            selected.addElement(methods[i]);
                        }
                        break;
                    case 5:
                        if (!Modifier.isStatic(flags) && Modifier.isPrivate(flags)) {
                            selected.addElement(methods[i]);
                        }
                }
            }
        }

        return selected;
    }

    /**
     * Reassigns method indices in three groups. Public virtual methods first take their position
     * in the class refs table; that table is then sorted by index and renumbered from 0, and the
     * methods take the renumbered positions. Package-private methods take their package-table
     * position with the 0x80 bit. Static public or protected methods and public or protected
     * constructors take export-file tokens in remote mode, or their order otherwise, and are then
     * sorted and renumbered from 0.
     */
    private void checkReferencedFields() throws ConverterException {
        MethodInfo[] methods;
        Vector selected;
        MethodInfo[] virtualMethods = new MethodInfo[(selected = filterMethods(methods = this.getClassInfo().getMethods(), 1)).size()];
        selected.copyInto(virtualMethods);
        NameAndType[] publicRefs = this.classInfo.getClassRefs().getRefs();

        for (int i = 0; i < virtualMethods.length; ++i) {
            MethodInfo method = virtualMethods[i];
            // findMethodIndex also compares class names, so only entries belonging to this class
            // match; an unmatched method gets 255.
            method.setIndex(findMethodIndex(publicRefs, method));
        }

        // Sorting by the current index before renumbering keeps the relative order and turns any
        // index values into a dense run, so indices [0, 3, 7] become [0, 1, 2].
        sortByIndex(publicRefs);
        renumber(publicRefs);

        for (int i = 0; i < virtualMethods.length; ++i) {
            MethodInfo method = virtualMethods[i];
            method.setIndex(findMethodIndex(publicRefs, method));
        }

        Vector packageSelected;
        MethodInfo[] packageMethods = new MethodInfo[(packageSelected = filterMethods(methods, 2)).size()];
        packageSelected.copyInto(packageMethods);
        NameAndType[] packageRefs = this.classInfo.getMethodRefs().getRefs();

        for (int i = 0; i < packageMethods.length; ++i) {
            MethodInfo method = packageMethods[i];
            method.setIndex(findMethodIndex(packageRefs, method) | 0x80);
        }

        Vector staticSelected;
        MethodInfo[] staticMethods = new MethodInfo[(staticSelected = filterMethods(methods, 3)).size()];
        staticSelected.copyInto(staticMethods);

        if (this.isRemoteMode()) {
            // The exported static methods of this class in token order; a static method the export
            // file lacks gets 255 and sorts last before renumbering.
            NameAndType[] exportedStatics = this.getMethodsOf(this.classInfo.getName(), 3);

            for (int i = 0; i < staticMethods.length; ++i) {
                MethodInfo method = staticMethods[i];
                method.setIndex(findMethodIndex(exportedStatics, method));
            }
        } else {
            // Outside remote mode, static indices simply follow the methods' order in the class
            // before the final sort.
            for (int i = 0; i < staticMethods.length; ++i) {
                staticMethods[i].setIndex(i);
            }
        }

        sortByIndex(staticMethods);
        renumber(staticMethods);
    }

    /**
     * Matches on method name, descriptor and class name; returns 255 when no entry
     * matches.
     */
    private static int findMethodIndex(NameAndType[] refs, NameAndType method) {
        // The first match in array order wins.
        for (int i = 0; i < refs.length; ++i) {
            if (refs[i].getName().equals(method.getName()) && refs[i].getDescriptor().equals(method.getDescriptor()) && refs[i].getClassName().equals(method.getClassName()))
                return refs[i].getIndex();
        }

        return 255;
    }

    /**
     * Copies the fields of one category, in class-file order, into target starting at offset, and
     * returns the next free offset.
     */
    private int copyMethods(ClassField[] target, int offset, int category) {
        Vector selected;
        ClassField[] chosen = new ClassField[(selected = filterFields(this.classFile.getFields(), category)).size()];
        selected.copyInto(chosen);
        System.arraycopy(chosen, 0, target, offset, chosen.length);
        return offset + chosen.length;
    }

    /**
     * Performs the same copy as copyMethods and returns the next free offset the same way.
     */
    private int copyMethodsChecked(ClassField[] array, int startOffset, int type) {
        Vector selected = filterFields(this.classFile.getFields(), type);
        ClassField[] chosen = new ClassField[selected.size()];
        selected.copyInto(chosen);
        this.classFile.getName();
        System.arraycopy(chosen, 0, array, startOffset, chosen.length);
        return startOffset + chosen.length;
    }

    /* selects fields by static and final flags, visibility and whether the type code is 10 */
    private static Vector filterFields(MemberEntry[] array, int type) {
        // Categories 0 and 1 are non-static public or protected fields whose type code is other
        // than 10 or equal to 10. Categories 2 and 3 are non-static fields neither public nor
        // protected, with type code 10 or not. Category 4 is static final public or protected
        // fields with type code other than 10. Category 5 is static public or protected fields
        // that are non-final, or final with type code 10. Category 6 is static fields neither
        // public nor protected. An unknown category throws ConverterError, but only when the array
        // holds at least one field.
        Vector vector = new Vector(20);
        for (int loop = 0; loop < array.length; ++loop) {
            int flags = array[loop].getFlags();
            String descriptor = array[loop].getDescriptor();
            switch (type) {
                case 0:
                    if ((!Modifier.isStatic(flags))
                            && (Modifier.isPublic(flags) || Modifier
                            .isProtected(flags))
                            && (CardUtils.typeCode(descriptor) != 10)) {
                        vector.addElement(array[loop]);
                    }
                    break;

                case 1:
                    if ((!Modifier.isStatic(flags))
                            && (Modifier.isPublic(flags) || Modifier
                            .isProtected(flags))
                            && (CardUtils.typeCode(descriptor) == 10)) {
                        vector.addElement(array[loop]);
                    }
                    break;

                case 2:
                    if ((!Modifier.isStatic(flags))
                            && (!Modifier.isPublic(flags))
                            && (!Modifier.isProtected(flags))
                            && (CardUtils.typeCode(descriptor) == 10)) {
                        vector.addElement(array[loop]);
                    }
                    break;

                case 3:
                    if ((!Modifier.isStatic(flags))
                            && (!Modifier.isPublic(flags))
                            && (!Modifier.isProtected(flags))
                            && (CardUtils.typeCode(descriptor) != 10)) {
                        vector.addElement(array[loop]);
                    }
                    break;

                case 4:
                    if ((Modifier.isStatic(flags))
                            && (Modifier.isFinal(flags))
                            && (Modifier.isPublic(flags) || Modifier
                            .isProtected(flags))
                            && (CardUtils.typeCode(descriptor) != 10)) {
                        vector.addElement(array[loop]);
                    }
                    break;

                case 5:
                    if ((Modifier.isStatic(flags))
                            && (!Modifier.isFinal(flags))
                            && (Modifier.isPublic(flags) || Modifier
                            .isProtected(flags))) {
                        vector.addElement(array[loop]);
                    }
                    if ((Modifier.isStatic(flags))
                            && (Modifier.isFinal(flags))
                            && (Modifier.isPublic(flags) || Modifier
                            .isProtected(flags))
                            && (CardUtils.typeCode(descriptor) == 10)) {
                        vector.addElement(array[loop]);
                    }
                    break;

                case 6:
                    if ((Modifier.isStatic(flags)) && (!Modifier.isPublic(flags))
                            && (!Modifier.isProtected(flags))) {
                        vector.addElement(array[loop]);
                    }
                    break;
                default: throw new ConverterError();
            }
        }
        return vector;
    }

    /**
     * After the two offset helpers run, the leading fields up to the first reference field get
     * running offsets: two for descriptor "I" and one for any other, so fields B, I, S get offsets
     * 0, 1 and 3. From the first reference field on, public or protected fields get slots counted
     * from 0, skipping final ones unless their descriptor starts with "[" or "L"; other fields
     * keep whatever offset they had.
     */
    private void assignFieldSlots() {
        this.assignMethodOffsets();
        this.assignObjectFieldOffsets();
        // offset counts the units used by the leading non-reference fields; index carries over
        // into the second loop, so that loop starts at the first reference field.
        int offset = 0;
        int index = 0;

        FieldInfo[] fields = this.getClassInfo().getFields();
        // "I" fields take two slots, all others one
        for (; index < fields.length && !fields[index].isReference(); ++index) {
            String descriptor = fields[index].getDescriptor();
            fields[index].setOffset(offset);
            offset += !descriptor.equals("I") ? 1 : 2;
        }

        int slot = 0;

        for (; index < fields.length; ++index) {
            int flags;
            if (Modifier.isPublic(flags = fields[index].getFlags()) || Modifier.isProtected(flags)) {
                if (Modifier.isFinal(flags)) {
                    if (fields[index].getDescriptor().startsWith("[") || fields[index].getDescriptor().startsWith("L")) {
                        fields[index].setOffset(slot);
                        ++slot;
                    }
                } else {
                    fields[index].setOffset(slot);
                    ++slot;
                }
            }
        }

    }

    /**
     * Builds one ExportEntry per supertype name, holding the supertype's methods placed by their
     * own index and, for each, the position of the matching public method in this class's class
     * refs. With true the names are the stored referenced names; otherwise they come from
     * collectSupertypes(false).
     */
    private ExportEntry[] buildInterfaceTables(boolean useLinkedNames) throws ConverterException {
        String[] names;
        if (useLinkedNames) {
            names = this.classInfo.getReferencedNames();
        } else {
            names = this.collectSupertypes(false);
        }

        ExportEntry[] entries = new ExportEntry[names.length];
        NameAndType[] publicRefs = this.classInfo.getClassRefs().getRefs();
        String thisPackage = CardUtils.packageOf(this.classInfo.getName());

        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            NameAndType[] interfaceMethods;
            if (CardUtils.packageOf(name).equals(thisPackage)) {
                ClassInfo interfaceInfo;
                if ((interfaceInfo = this.context.findLinkedClass(name)) == null) {
                    Log.reportError("linking.5", new String[]{this.classFile.getName().replace('/', '.'), name.replace('/', '.')});
                    throw new ConverterUsageException();
                }

                interfaceMethods = interfaceInfo.getClassRefs().getRefs();
            } else {
                ExportClass exportInterface;
                if ((exportInterface = this.findClassInfo(name)) == null) {
                    Log.reportError("linking.4", new String[]{this.classFile.getName().replace('/', '.'), name.replace('/', '.'), CardUtils.toFileName(CardUtils.packageOf(name))});
                    throw new ConverterUsageException();
                }

                // A supertype from another package must be exported as shareable, or linking.27 is
                // reported.
                if (!exportInterface.isShareable()) {
                    Log.reportError("linking.27", new String[]{this.classFile.getName().replace('/', '.'), name.replace('/', '.')});
                    throw new ConverterUsageException();
                }

                interfaceMethods = exportInterface.getMethods();
            }

            NameAndType[] byIndex = new NameAndType[interfaceMethods.length];

            // The array is filled by each method's own index, so those indices must be distinct
            // values from 0 to n-1 for n methods.
            for (int j = 0; j < interfaceMethods.length; ++j) {
                NameAndType method;
                byIndex[(method = interfaceMethods[j]).getIndex()] = method;
            }

            int[] indices = new int[byIndex.length];

            for (int j = 0; j < byIndex.length; ++j) {
                NameAndType method = byIndex[j];

                int k;
                for (k = 0; k < publicRefs.length; ++k) {
                    NameAndType ref = publicRefs[k];
                    // Matches on name and descriptor only; the first matching class ref wins.
                    if (method.getName().equals(ref.getName()) && method.getDescriptor().equals(ref.getDescriptor())) {
                        indices[j] = k;
                        break;
                    }
                }

                // interface method not implemented here: add it to the class
                if (k == publicRefs.length) {
                    // A missing method is added only when allowsNewMethods is true; otherwise
                    // binary.62 stops linking.
                    if (!this.classInfo.allowsNewMethods()) {
                        Log.reportError("binary.62", new Object[]{method.getName(), method.getDescriptor(), this.getClassInfo().getName().replace('/', '.')});
                        throw new ConverterException();
                    }

                    // The method is added to the class file and appended to the class refs; with
                    // five refs it lands at position 5, which is k after the loop. The table is
                    // rebuilt around the grown array with the previous count, and later iterations
                    // match against the grown array.
                    this.classFile.addMethod(new ClassMethod(method));
                    NameAndType[] grown = new NameAndType[publicRefs.length + 1];
                    System.arraycopy(publicRefs, 0, grown, 0, publicRefs.length);
                    grown[publicRefs.length] = new ClassMethod(method);
                    publicRefs = grown;
                    int count = this.classInfo.getClassRefs().getCount();
                    this.classInfo.setClassRefs(new ReferenceTable(publicRefs, count));
                    indices[j] = k;
                }
            }

            entries[i] = new ExportEntry(name, byIndex, indices);
        }

        return entries;
    }

    /**
     * Remote mode is only possible for a public class, and then follows the context setting.
     */
    private boolean isRemoteMode() {
        int flags = this.classFile.getAccessFlags();
        if (Modifier.isPublic(flags)) {
            return this.context.isRemoteEnabled();
        } else {
            return false;
        }
    }

    /**
     * Reorders the class file's method array in place in two passes, moving final methods toward
     * the front and non-final abstract methods toward the end.
     */
    private void sortMethods() {
        ClassMethod[] methods = this.classFile.getMethods();

        int i;
        ClassMethod moved;
        int j;
        // final methods go before the first non-final one
        for (i = 0; i < methods.length; ++i) {
            // Each final method that comes after a non-final one moves into that first non-final
            // slot, and the methods between shift one place right, so [a, F, b, G] becomes [F, a,
            // b, G] and then [F, G, a, b].
            moved = methods[i];
            if (Modifier.isFinal(methods[i].getFlags())) {
                for (j = 0; j < methods.length; ++j) {
                    if (!Modifier.isFinal(methods[j].getFlags())) {
                        if (j < i) {
                            for (int k = i; k > j; --k) {
                                methods[k] = methods[k - 1];
                            }

                            methods[j] = moved;
                        }
                        break;
                    }
                }
            }
        }

        // abstract non-final methods go after the last non-abstract one
        for (i = methods.length - 1; i >= 0; --i) {
            // Scanning from the end, each non-final abstract method that sits before the last
            // non-abstract one moves into that slot, and the methods between shift one place left.
            // ++i makes the loop recheck the slot the shift just filled, so [A, x, B, y] becomes
            // [A, x, y, B] and then [x, y, A, B].
            moved = methods[i];
            if (!Modifier.isFinal(methods[i].getFlags()) && Modifier.isAbstract(methods[i].getFlags())) {
                for (j = methods.length - 1; j >= 0; --j) {
                    if (!Modifier.isAbstract(methods[j].getFlags())) {
                        if (i < j) {
                            for (int k = i; k < j; ++k) {
                                methods[k] = methods[k + 1];
                            }

                            methods[j] = moved;
                            ++i;
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Every method listed in the export file must still exist, either declared here or inherited
     * through the class refs, or binary.22 is reported.
     */
    private void checkExportedMethodsPresent() throws ConverterException {
        if (this.getClassInfo().getAttributes() != null) {
            if (this.getClassInfo().isCompatibleWith(this.getLinker().getPackageInfo())) {
                ExportMethod[] exportMethods = this.getClassInfo().getAttributes().getMethods();

                for (int i = 0; i < exportMethods.length; ++i) {
                    ExportMethod exportMethod = exportMethods[i];
                    if (this.getClassInfo().findMethod(exportMethod.getName(), exportMethod.getDescriptor()) == null && this.getClassInfo().getClassRefs().findRef(exportMethod.getName(), exportMethod.getDescriptor()) == null) {
                        Log.reportError("binary.22", new Object[]{exportMethod.getDescriptor(), exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                        throw new ConverterException();
                    }
                }
            }

        }
    }

    /**
     * Handles a public or protected method missing from the export file. A static one fails with
     * binary.23 unless relaxedChecks is set. A non-static method other than <init> fails with
     * binary.24 when isAllowedNew is false and the exported class is not an interface. Any
     * non-static one fails with binary.25 when isAllowedNew is true under strict checks. A static
     * method therefore passes only with relaxedChecks.
     */
    private void checkMemberAccess() throws ConverterException {
        if (this.getClassInfo().getAttributes() != null) {
            if (this.getClassInfo().isCompatibleWith(this.getLinker().getPackageInfo())) {
                MethodInfo[] methods = this.getClassInfo().getMethods();

                for (int i = 0; i < methods.length; ++i) {
                    if (methods[i].isPublic() || methods[i].isProtected()) {
                        ExportMethod exportMethod = this.getClassInfo().getAttributes().findMethod(methods[i].getName(), methods[i].getDescriptor());
                        if (exportMethod == null) {
                            if (!this.getLinker().getConfig().relaxedChecks && methods[i].isStatic()) {
                                Log.reportError("binary.23", new Object[]{methods[i].getName(), this.getClassInfo().getName().replace('/', '.')});
                                throw new ConverterException();
                            }

                            ExportClass exportClass = this.getClassInfo().getAttributes();
                            if (!this.getClassInfo().isAllowedNew() && !methods[i].isStatic() && !methods[i].getName().equals("<init>") && !exportClass.isInterface()) {
                                Log.reportError("binary.24", new Object[]{methods[i].getName(), this.getClassInfo().getName().replace('/', '.')});
                                throw new ConverterException();
                            }

                            if (!this.getLinker().getConfig().relaxedChecks && !methods[i].isStatic() && this.getClassInfo().isAllowedNew()) {
                                Log.reportError("binary.25", new Object[]{methods[i].getName(), this.getClassInfo().getName().replace('/', '.')});
                                throw new ConverterException();
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Bubble sort by ascending index, in place. Swaps happen only on a strictly larger index, so
     * equal indices keep their order, and arrays of zero or one entry are left unchanged.
     */
    private static void sortByIndex(NameAndType[] refs) {
        boolean swapped = true;

        while (swapped) {
            swapped = false;

            for (int i = 0; i < refs.length - 1; ++i) {
                if (refs[i].getIndex() > refs[i + 1].getIndex()) {
                    swapped = true;
                    NameAndType tmp = refs[i];
                    refs[i] = refs[i + 1];
                    refs[i + 1] = tmp;
                }
            }
        }

    }

    /**
     * Replaces each index with its array position.
     */
    private static void renumber(NameAndType[] refs) {
        for (int i = 0; i < refs.length; ++i) {
            refs[i].setIndex(i);
        }

    }

    /**
     * Compares each exported method with the one found here or in the class refs. It reports a
     * change between static and instance, and narrowing public or protected access; under strict
     * checks it also reports widening protected to public or dropping final or abstract. It runs
     * after checkExportedMethodsPresent, which fails first under the same guard and lookups, so a
     * method is always found here.
     */
    private void checkMethodCompatibility() throws ConverterException {
        if (this.getClassInfo().getAttributes() != null) {
            if (this.getClassInfo().isCompatibleWith(this.getLinker().getPackageInfo())) {
                ExportMethod[] exportMethods = this.getClassInfo().getAttributes().getMethods();

                for (int i = 0; i < exportMethods.length; ++i) {
                    ExportMethod exportMethod = exportMethods[i];
                    NameAndType method;
                    if ((method = this.getClassInfo().findMethod(exportMethod.getName(), exportMethod.getDescriptor())) == null) {
                        method = this.getClassInfo().getClassRefs().findRef(exportMethod.getName(), exportMethod.getDescriptor());
                    }

                    if (exportMethod.isStatic() && !method.isStatic()) {
                        Log.reportError("binary.26", new Object[]{exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                        throw new ConverterException();
                    }

                    if (!exportMethod.isStatic() && method.isStatic()) {
                        Log.reportError("binary.27", new Object[]{exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                        throw new ConverterException();
                    }

                    if (exportMethod.isPublic() && method.isPrivate()) {
                        Log.reportError("binary.28", new Object[]{exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                        throw new ConverterException();
                    }

                    if (exportMethod.isPublic() && method.isProtected()) {
                        Log.reportError("binary.29", new Object[]{exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                        throw new ConverterException();
                    }

                    if (exportMethod.isProtected() && method.isPrivate()) {
                        Log.reportError("binary.30", new Object[]{exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                        throw new ConverterException();
                    }

                    if (exportMethod.isPublic() && method.isPackagePrivate()) {
                        Log.reportError("binary.31", new Object[]{exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                        throw new ConverterException();
                    }

                    if (exportMethod.isProtected() && method.isPackagePrivate()) {
                        Log.reportError("binary.32", new Object[]{exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                        throw new ConverterException();
                    }

                    if (!this.getLinker().getConfig().relaxedChecks) {
                        if (exportMethod.isProtected() && method.isPublic()) {
                            Log.reportError("binary.33", new Object[]{exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                            throw new ConverterException();
                        }

                        if (exportMethod.isFinal() && !method.isFinal()) {
                            Log.reportError("binary.34", new Object[]{exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                            throw new ConverterException();
                        }

                        if (exportMethod.isAbstract() && !method.isAbstract()) {
                            Log.reportError("binary.35", new Object[]{exportMethod.getName(), this.getClassInfo().getName().replace('/', '.')});
                            throw new ConverterException();
                        }
                    }
                }

            }
        }
    }

    /**
     * Works like the first interface pass over the stored referenced names, but an entry stays
     * null for java/rmi/Remote and for any supertype that is not remote, and a method missing from
     * the class refs throws ClassFormatError instead of being added. The earlier interface pass
     * over the same names already appended any missing method when new methods were allowed.
     */
    private ExportEntry[] buildRemoteTables() throws ConverterException {

        String[] names;
        ExportEntry[] entries =
                new ExportEntry[(names = this.classInfo.getReferencedNames()).length];
        NameAndType[] publicRefs = this.classInfo.getClassRefs().getRefs();
        String thisPackage = CardUtils.packageOf(this.classInfo.getName());

        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            NameAndType[] interfaceMethods;
            // entries has one slot per name, so each skipped supertype keeps a null slot at its
            // position.
            if ("java/rmi/Remote".equals(name)) {
                entries[i] = null;
            } else {
                if (CardUtils.packageOf(name).equals(thisPackage)) {
                    ClassInfo interfaceInfo;
                    if ((interfaceInfo = this.context.findLinkedClass(name)) == null) {
                        Log.reportError("linking.5",
                                new String[] {
                                        this.classFile.getName().replace('/', '.'),
                                        name.replace('/', '.') });

                        throw new ConverterUsageException();
                    }

                    if (!interfaceInfo.isRemote()) {
                        entries[i] = null;
                        continue;
                    }

                    interfaceMethods = interfaceInfo.getClassRefs().getRefs();
                } else {
                    ExportClass exportInterface;
                    if ((exportInterface = this.findClassInfo(name)) == null) {
                        Log.reportError("linking.4",
                                new String[] {
                                        this.classFile.getName().replace('/', '.'),
                                        name.replace('/', '.'),
                                        CardUtils.toFileName(CardUtils.packageOf(name)) });

                        throw new ConverterUsageException();
                    }

                    if (!exportInterface.isRemote()) {
                        entries[i] = null;
                        continue;
                    }

                    interfaceMethods = exportInterface.getMethods();
                }

                NameAndType[] byIndex = new NameAndType[interfaceMethods.length];

                for (int j = 0; j < interfaceMethods.length; ++j) {
                    NameAndType method = interfaceMethods[j];
                    // Uses the same placement as buildInterfaceTables: each method index must be a
                    // distinct value from 0 to n-1.
                    byIndex[method.getIndex()] = method;
                }

                int[] indices = new int[byIndex.length];

                for (int j = 0; j < byIndex.length; ++j) {
                    NameAndType method = byIndex[j];

                    int k;
                    // Matches on name and descriptor only; the first matching class ref wins.
                    for (k = 0; k < publicRefs.length; ++k) {
                        NameAndType ref = publicRefs[k];
                        if (method.getName().equals(ref.getName()) &&
                                method.getDescriptor().equals(ref.getDescriptor())) {
                            indices[j] = k;
                            break;
                        }
                    }

                    if (k == publicRefs.length) {
                        throw new ClassFormatError();
                    }
                }

                entries[i] = new ExportEntry(name, byIndex, indices);
            }
        }

        return entries;
    }
} /* class ClassLinker */
