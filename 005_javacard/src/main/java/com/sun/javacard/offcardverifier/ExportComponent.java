/*
 * Checks a package's export component against its internal class and member records, and then
 * against the loaded export file. verify walks the component's table of class entries, resolving
 * each class reference and each listed field and method reference, and requires that table
 * positions, tokens, owners and counts agree. It then compares the package name and package flag
 * with the verifier tables and runs verifyExportEntry on each class the export file lists.
 * verifyExportEntry matches access flags, interface and superclass name sets, member flags and
 * descriptors, and member counts, using the private helpers to gather names along internal and
 * external hierarchies.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.ClassInfo;
import com.sun.javacard.offcardverifier.classfile.ExportFile;
import com.sun.javacard.offcardverifier.exportfile.FieldInfo;
import com.sun.javacard.offcardverifier.exportfile.MethodInfo;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Reads the raw export component bytes through SafePointer; byte 0 holds the class entry count and
 * the class table starts at offset 1.
 */
final class ExportComponent extends SafePointer {

    /**
     * Export file for the package being verified. The constructor leaves it null, so callers must
     * assign it before verify, which dereferences it unconditionally.
     */
    ExportFile exportFile = null;

    ExportComponent(byte[] image) {
        super(image, "Export");
        new Vector();
    }

    /**
     * Wraps the bytes after the count byte, so table offset 0 corresponds to component offset 1.
     */
    final SwitchTable openTable() {
        return new SwitchTable(slice(1));
    }

    final void verify() {
        if (Verifier.verboseLevel >= 2) {
            Messages.println("ExportComponent.101");
        }

        if (readUnsignedByte(0) >= 256) {
            throw new VerifierException("ExportComponent.2", 
                                        readUnsignedByte(0));
        }

        // An export component with no class entries is rejected outright.
        if (readUnsignedByte(0) == 0) {
            throw new VerifierException("ExportComponent.44");
        }

        // One SwitchTable serves every class entry: each pass reads the same offsets 0 to 3 and
        // the reference list from offset 4, and relies on computeSize at the end of the pass to
        // move on.
        SwitchTable classTable = openTable();
        for (int entryIdx = 0; entryIdx < readUnsignedByte(0); entryIdx++) {
            // Offset 0 of the entry is the class reference. The internal record it resolves to
            // supplies the token at byte 0, flags at byte 1, and field and method counts at
            // offsets 5 and 7.
            MemberEntry classEntry = 
                ClassRegistry.findInternalClass(classTable.readUnsignedShort(0));

            // Classes whose flags byte lacks bit 1 may not appear in this table.
            if ((classEntry.readUnsignedByte(1) & 1) == 0) {
                throw new VerifierException("ExportComponent.6", entryIdx);
            }

            // export data is self consistent
            if (classEntry.readUnsignedByte(0) != entryIdx) {
                throw new VerifierException("ExportComponent.7", 
                                            classEntry.readUnsignedByte(0), 
                                            entryIdx);
            }

            if (classTable.readUnsignedByte(2) > 256) {
                throw new VerifierException("ExportComponent.8", entryIdx,
                                            classTable.readUnsignedByte(2));
            }

            // Field references follow the 4-byte entry header at two bytes each, so field j sits
            // at 4 + 2j; for j = 2 that is offset 8.
            for (int j = 0; j < classTable.readUnsignedByte(2); j++) {
                int fieldRef = classTable.readUnsignedShort(4 + (j << 1));
                // findField yields both the field record and its owner record, used for the token
                // and owner checks below.
                CodeChecker resolvedField = CodeChecker.findField(fieldRef);
                FieldEntry fieldEntry = resolvedField.member;

                // A listed field needs bit 1 or bit 4 (mask 5), the same test countPublicFields
                // uses.
                if ((fieldEntry.readUnsignedByte(1) & 5) == 0) {
                    throw new VerifierException("ExportComponent.9", fieldRef);
                }

                // export data is self consistent
                if (fieldEntry.readUnsignedByte(0) != j) {
                    throw new VerifierException("ExportComponent.10", 
                                                fieldEntry.readUnsignedByte(0), j);
                }

                // The owner's index at offset 2 must be the class this entry describes, so one
                // class cannot list another class's fields.
                if (resolvedField.owner.readUnsignedShort(2) != 
                    classTable.readUnsignedShort(0)) {
                    throw new VerifierException("ExportComponent.47", j, 
                        resolvedField.owner.readUnsignedShort(2), 
                            classTable.readUnsignedShort(0));
                }
            }

            // all static fields are exported.
            int staticFieldCount = 0;
            // Recounts from the class's own field records, keeping fields whose token is not 255
            // and whose flags carry bit 8.
            for (int fieldIdx = 0; fieldIdx < classEntry.readUnsignedShort(5); fieldIdx++) {
                FieldEntry candidateField = classEntry.getField(fieldIdx);
                if (candidateField.readUnsignedByte(0) != 255 && 
                    (candidateField.readUnsignedByte(1) & 8) != 0) {
                    staticFieldCount++;
                }
            }

            // The table's count must equal this recount exactly, so listing too few fields is
            // rejected as well as too many.
            if (classTable.readUnsignedByte(2) != staticFieldCount) {
                throw new VerifierException("ExportComponent.45", 
                                            classTable.readUnsignedShort(0));
            }

            if (classTable.readUnsignedByte(3) > 256) {
                throw new VerifierException("ExportComponent.11", entryIdx);
            }

            // Method references come after the field references. Because + binds tighter than <<,
            // the offset is 4 + 2 * (fieldCount + j); with 2 fields and j = 1 that gives 4 + 6 =
            // 10.
            for (int j = 0; j < classTable.readUnsignedByte(3); j++) {
                int methodRef = 
                    classTable.readUnsignedShort(4 + (classTable.readUnsignedByte(2) + j << 1));
                ResolvedRef resolvedMember = CodeChecker.findMethod(methodRef);
                MethodEntry methodEntry = resolvedMember.memberInfo;

                // Only methods with bit 8 or bit 0x80 (mask 0x88) may be listed, the same test the
                // recount below and countPublicMethods use for directly counted methods.
                if ((methodEntry.readUnsignedByte(1) & 0x88) == 0) {
                    throw new VerifierException("ExportComponent.12", methodRef);
                }

                // The method must also carry bit 1 or bit 4, as required for fields above.
                if ((methodEntry.readUnsignedByte(1) & 5) == 0) {
                    throw new VerifierException("ExportComponent.13", methodRef);
                }

                // consistency.
                if (methodEntry.readUnsignedByte(0) != j) {
                    throw new VerifierException("ExportComponent.14", 
                                                methodEntry.readUnsignedByte(0), j);
                }

                // As for fields, the resolved owner must be this entry's class.
                if (resolvedMember.ownerRef.readUnsignedShort(2) != 
                    classTable.readUnsignedShort(0)) {
                    throw new VerifierException("ExportComponent.48", j, 
                        resolvedMember.ownerRef.readUnsignedShort(2), 
                            classTable.readUnsignedShort(0));
                }
            }

            // Recounts the class's own methods whose token is not 255 and that have a 0x88 bit;
            // the table must list exactly that many.
            int methodCount = 0;
            for (int i = 0; i < classEntry.readUnsignedShort(7); i++) {
                MethodEntry candidateMethod = classEntry.getMethod(i);

                if (candidateMethod.readUnsignedByte(0) != 255 && 
                    (candidateMethod.readUnsignedByte(1) & 0x88) != 0) {
                    methodCount++;
                }

            }
            if (classTable.readUnsignedByte(3) != methodCount) {
                throw new VerifierException("ExportComponent.46", 
                                            classTable.readUnsignedShort(0));
            }

            // The loop reads fixed offsets from classTable, so this call is what lets the next
            // pass see the next entry.
            classTable.computeSize();
        }


        // Bytes left over after the counted entries mean the component's length and its count
        // disagree.
        if (!classTable.atEnd()) {
            throw new VerifierException("ExportComponent.3");
        }

        if (Verifier.verboseLevel >= 2) {
            Messages.println("ExportComponent.102", exportFile.fileName);

        }

        // now that we know the individual references are good, we must verify
        // that this export file is, in fact, the one for this shipped file.

        // same package
        if (!VerifierTables.packagePath.equals(exportFile.getPackageName())) {
            throw new VerifierException("ExportComponent.39", 
                                        exportFile.getPackageName(), 
                                        VerifierTables.packagePath);
        }


        // package flag must be set exactly when the header flag is clear
        if (((exportFile.getPackageConstant().accessFlags & 1) != 0) !=
            ((VerifierTables.header.readUnsignedByte(6) & 4) == 0)) {
            throw new VerifierException("ExportComponent.40");
        }

        // individual class integrity
        for (int classIndex = 0; classIndex < exportFile.classes.length; 
            classIndex++) {
            // Each class is checked on its own, and a failure there is rethrown wrapped with that
            // class, so the first bad class ends verification.
            verifyExportEntry(exportFile.classes[classIndex]);
        }

        // same number of entries
        if (exportFile.classes.length != VerifierTables.exportComponent.readUnsignedByte(0))
            throw new VerifierException("ExportComponent.41");

    }

    /**
     * Compares one class from the export file with the internal class of the same name. Inner
     * failures are caught at the end and rethrown as ExportComponent.21 carrying the class and the
     * inner message, so field and method errors arrive wrapped twice.
     */
    private void verifyExportEntry(ClassInfo exportedClass) {
        try {
            // The export file's class index is first turned into a name index, and the internal
            // lookup and the name-set helpers all take that index.
            int nameIndex = ClassRegistry.getNameIndex(exportedClass.index);
            MemberEntry internalClass = ClassRegistry.findInternalClass(nameIndex);

            // class hasn't changed scope
            int expectedFlags = 0;
            // Export-file access flags are translated to the internal encoding: 1 and 0x10 keep
            // their values, interface 0x200 becomes 0x40 and abstract 0x400 becomes 0x80; for
            // example, 0x401 gives 0x81.
            if ((exportedClass.accessFlags & 1) != 0)
                expectedFlags = 1;
            if ((exportedClass.accessFlags & 0x10) != 0)
                expectedFlags |= 0x10;
            if ((exportedClass.accessFlags & 0x200) != 0)
                expectedFlags |= 0x40;
            if ((exportedClass.accessFlags & 0x400) != 0)
                expectedFlags |= 0x80;

            // The comparison uses the whole flags byte, so an internal bit outside these four also
            // fails it.
            if (expectedFlags != internalClass.readUnsignedByte(1)) {
                throw new VerifierException("ExportComponent.18");
            }

            // Name sets are TreeSets, so only the distinct names matter, not their order or
            // repeats.
            TreeSet expectedInterfaces = new TreeSet();

            for (int i = 0; i < exportedClass.interfaceIndices.length; i++) {
                String expectedInterface = exportedClass.getInterfaceName(i);

                expectedInterfaces.add(expectedInterface);
            }

            // The interface names collectMemberNames gathers from the hierarchy must equal the
            // interfaces the export file lists.
            if (!expectedInterfaces.equals(collectMemberNames(nameIndex))) {
                throw new VerifierException("ExportComponent.19");
            }

            // The export file's superclass list must likewise equal the names
            // collectSuperclassNames finds by walking the chain.
            if (!collectEntryNames(exportedClass).equals(collectSuperclassNames(nameIndex))) {
                throw new VerifierException("ExportComponent.20");
            }

            int exportedFieldCount = 0;

            for (int i = 0; i < exportedClass.fields.length; i++) {
                FieldInfo exportedField = exportedClass.fields[i];

                // A field at offset 255 is neither resolved nor counted; if its descriptor is I,
                // it marks the header shareable instead.
                if (exportedField.offset == 255) {
                    if (exportedField.getDescriptor().equals("I")) {
                        VerifierTables.header.markShareable();
                    }

                    continue;
                }

                // The internal class's own index at offset 2 scopes the lookup, and the third
                // argument is true exactly when the field carries static bit 8.
                int ownerIndex = internalClass.readUnsignedShort(2);
                try {
                    ResolvedField resolvedField = 
                        CodeChecker.resolveField(ownerIndex, 
                            exportedField.offset, (exportedField.accessFlags & 
                            8) != 0);
                    // Field flags 1, 4, 8 and 0x10 keep their values; other export bits are
                    // dropped before the comparison with the resolved flags.
                    int ourFlags = 0;

                    if ((exportedField.accessFlags & 1) != 0)
                        ourFlags = 1;
                    if ((exportedField.accessFlags & 4) != 
                        0)
                        ourFlags |= 4;
                    if ((exportedField.accessFlags & 8) != 0)
                        ourFlags |= 8;
                    if ((exportedField.accessFlags & 0x10) != 
                        0)
                        ourFlags |= 0x10;

                    if (ourFlags != resolvedField.flags) {
                        throw new VerifierException("ExportComponent.28");
                    }

                    // The descriptor string is parsed into a VerifierType and compared with the
                    // resolved field's type using equals.
                    VerifierType descriptor = 
                        VerifierType.fromDescriptor(exportedField.getDescriptor());

                    if (!descriptor.equals(resolvedField.type)) {
                        throw new VerifierException("ExportComponent.29");
                    }
                } catch (VerifierException ex) {
                    // Wraps the field-level failure with the field itself, so the final message
                    // names both the class and the field.
                    throw new VerifierException("ExportComponent.30", 
                                                exportedField, ex.getMessage());
                }

                exportedFieldCount++;
            }

            // Offset-255 fields are excluded on this side, while countPublicFields counts every
            // internal field with bit 1 or bit 4.
            if (exportedFieldCount != countPublicFields(internalClass)) {
                throw new VerifierException("ExportComponent.42");
            }

            for (int i = 0; i < exportedClass.methods.length; i++) {
                MethodInfo exportedMethod = exportedClass.methods[i];

                int ownerIndex = internalClass.readUnsignedShort(2);
                try {
                    // Constructors named <init> are resolved in the same way as static methods,
                    // even without the static bit.
                    ResolvedMethod resolvedMethod = 
                        CodeChecker.resolveMethod(ownerIndex, 
                            exportedMethod.index, (exportedMethod.accessFlags & 
                                8) != 0 || 
                                exportedMethod.getName().equals("<init>"));

                    // A failed resolution is reported as its own error rather than as a flag
                    // mismatch.
                    if (resolvedMethod == null) {
                        throw new VerifierException("ExportComponent.38");
                    }

                    // Method flags use the field mapping plus abstract 0x400 as 0x40, and a
                    // constructor gets 0x80 from its name alone; for example, a public <init> must
                    // resolve to 0x81.
                    int ourFlags = 0;

                    if ((exportedMethod.accessFlags & 1) != 
                        0)
                        ourFlags = 1;
                    if ((exportedMethod.accessFlags & 4) !=
                         0)
                        ourFlags |= 4;
                    if ((exportedMethod.accessFlags & 8) != 0)
                        ourFlags |= 8;
                    if ((exportedMethod.accessFlags & 0x10) != 
                        0)
                        ourFlags |= 0x10;
                    if ((exportedMethod.accessFlags & 0x400) != 
                        0)
                        ourFlags |= 0x40;
                    if (exportedMethod.getName().equals("<init>"))
                        ourFlags |= 0x80;

                    if (ourFlags != resolvedMethod.accessFlags) {
                        throw new VerifierException("ExportComponent.33");
                    }

                    MethodSignature descriptor = 
                        MethodSignature.fromDescriptor(exportedMethod.getDescriptor());
                    if (!descriptor.equals(resolvedMethod.signature)) {
                        throw new VerifierException("ExportComponent.34");
                    }
                } catch (VerifierException ex) {
                    throw new VerifierException("ExportComponent.35", 
                                                exportedMethod, ex.getMessage());
                }
            }

            // Every listed method counts here, whereas the internal side also counts inherited
            // virtual tokens through countPublicMethods.
            if (exportedClass.methods.length != countPublicMethods(internalClass)) {
                throw new VerifierException("ExportComponent.43");
            }

        } catch (VerifierException ex) {
            throw new VerifierException("ExportComponent.21", exportedClass, 
                                        ex.getMessage());
        }
    }

    /**
     * Returns the export file's own superclass list for the class as a set, for comparison with
     * collectSuperclassNames.
     */
    private static TreeSet collectEntryNames(ClassInfo exportedClass) {
        TreeSet expectedEntries = new TreeSet();

        for (int i = 0; i < exportedClass.superclassIndices.length; i++) {
            String expectedEntry = exportedClass.getSuperclassName(i);

            expectedEntries.add(expectedEntry);
        }

        return expectedEntries;
    }

    /**
     * Builds the actual superclass name set from internal ancestors that have an exported
     * descriptor, followed by the first external ancestor and the superclass list its export file
     * gives.
     */
    private static TreeSet collectSuperclassNames(int classIndex) {
        TreeSet actualEntries = new TreeSet();

        ClassComponentEntry classComponentPtr = VerifierTables.classComponent.getClassEntry(classIndex);
        // Shifting out the low nibble and masking with 8 tests bit 0x80 of the flags byte; for
        // example, 0xA0 gives 8. Such entries yield java/lang/Object alone.
        int classFlags = (classComponentPtr.readUnsignedByte(0) >> 4) & 8;

        if (classFlags != 0) {
            actualEntries.add("java/lang/Object");
            return actualEntries;
        }

        // Offset 1 of a class component entry is followed as the superclass link; 65535 ends the
        // chain with no external ancestor reached.
        do {
            classIndex = 
                VerifierTables.classComponent.getClassEntry(classIndex).readUnsignedShort(1);

            if (classIndex == 65535) {
                return actualEntries;
            }

            // Internal ancestors without an exported descriptor are walked through but not named.
            ClassInfo superClass = ClassRegistry.getExportedDescriptor(classIndex);
            if (superClass != null) {
                actualEntries.add(superClass.getThisClassName());
            }
        } while (!ClassRegistry.isExternal(classIndex));

        // Leaving the loop means classIndex is external, so its name and its listed superclasses
        // come from its export file and end the walk.
        ClassInfo exportedClass = ClassRegistry.getExportedDescriptor(classIndex);
        actualEntries.add(exportedClass.getThisClassName());

        for (int i = 0; i < exportedClass.superclassIndices.length; i++) {
            String actualEntry = exportedClass.getSuperclassName(i);

            actualEntries.add(actualEntry);
        }

        return actualEntries;
    }

    /**
     * Gathers interface names for a class. For entries with flag 8 clear, these are its own and
     * its ancestors' interfaces; for entries with flag 8 set, the closure of its superinterface
     * references.
     */
    private TreeSet collectMemberNames(int classIndex) {
        TreeSet actualInterfaces = new TreeSet();

        ClassComponentEntry classComponentPtr = VerifierTables.classComponent.getClassEntry(classIndex);
        int classFlags = classComponentPtr.readUnsignedByte(0) >> 4;

        // With flag 8 clear, interface references come from the internal class record, skipping
        // any without an exported descriptor.
        if ((classFlags & 8) == 0) {
            MemberEntry internalClass = ClassRegistry.findInternalClass(classIndex);

            for (int i = 0; i < internalClass.readUnsignedByte(4); i++) {
                int interfaceIndex = internalClass.getInterface(i);
                ClassInfo interfaceInfo = ClassRegistry.getExportedDescriptor(interfaceIndex);

                if (interfaceInfo != null) {
                    actualInterfaces.add(interfaceInfo.getThisClassName());
                }
            }

            // collectSuperNames starts at this same class, so its interfaces are added again; the
            // set absorbs the repeats.
            actualInterfaces.addAll(collectSuperNames(classIndex));
        } else {
            // With flag 8 set, the entry's own references are expanded by addSuperNames, which
            // also adds each referenced name itself.
            for (int i = 0; i < classComponentPtr.getEntryCount(); i++) {
                addSuperNames(actualInterfaces, classComponentPtr.getInterfaceRef(i));
            }
        }

        return actualInterfaces;
    }

    /**
     * Recursively collects interface names along the superclass chain, starting at classIndex
     * itself; 65535 marks the end of the chain.
     */
    private TreeSet collectSuperNames(int classIndex) {
        TreeSet totalNames = new TreeSet();

        if (classIndex != 65535) {
            ClassInfo topExportedClass = 
                ClassRegistry.getExportedDescriptor(classIndex);

            // An internal class contributes its exported interface names and then recurses on the
            // superclass read from its class component entry.
            if (!ClassRegistry.isExternal(classIndex)) {
                MemberEntry internalClass = 
                    ClassRegistry.findInternalClass(classIndex);

                for (int i = 0; i < internalClass.readUnsignedByte(4); i++) {
                    int interfaceIndex = internalClass.getInterface(i);
                    ClassInfo interfaceInfo = 
                        ClassRegistry.getExportedDescriptor(interfaceIndex);

                    if (interfaceInfo != null) {
                        totalNames.add(interfaceInfo.getThisClassName());
                    }
                }

                ClassComponentEntry classComponentPtr = 
                    VerifierTables.classComponent.getClassEntry(internalClass.readUnsignedShort(2));
                int superClassIndex = classComponentPtr.readUnsignedShort(1);

                totalNames.addAll(collectSuperNames(superClassIndex));
            } else {
                // An external class ends the recursion: its export file's interface list stands
                // for everything above it, and its own name is not added.
                for (int i = 0; i < topExportedClass.interfaceIndices.length; 
                    i++) {
                    String interfaceName = topExportedClass.getInterfaceName(i);

                    totalNames.add(interfaceName);
                }
            }

        }

        return totalNames;
    }

    /**
     * Adds an interface reference's name, then its superinterfaces, taken from the export file if
     * the reference is external and otherwise found by recursing over its class component entry's
     * references.
     */
    private void addSuperNames(TreeSet names, int className) {
        ClassInfo topExportedClass = 
            ClassRegistry.getExportedDescriptor(className);

        // getExportedDescriptor must return a descriptor for each reference that reaches this
        // point, since its name is read directly.
        names.add(topExportedClass.getThisClassName());

        if (ClassRegistry.isExternal(className)) {
            for (int i = 0; i < topExportedClass.interfaceIndices.length; 
                i++) {
                String interfaceName = topExportedClass.getInterfaceName(i);
                names.add(interfaceName);

            }
            return;
        }

        ClassComponentEntry classComponentPtr = 
            VerifierTables.classComponent.getClassEntry(className);
        for (int i = 0; i < classComponentPtr.getEntryCount(); i++) {
            addSuperNames(names, classComponentPtr.getInterfaceRef(i));
        }

    }

    /**
     * Counts internal fields with bit 1 or bit 4 set; tokens and the static bit play no part.
     */
    private static int countPublicFields(MemberEntry internalClass) {
        int total = 0;

        for (int i = 0; i < internalClass.readUnsignedShort(5); i++) {
            FieldEntry candidate = internalClass.getField(i);
            if ((candidate.readUnsignedByte(1) & 5) != 0) {
                total++;
            }
        }

        return total;
    }

    /**
     * Counts the methods an export file must list. Own methods with bit 1 or 4 and a 0x88 bit
     * count one each, while virtual methods count by distinct token across this class and its
     * ancestors.
     */
    private static int countPublicMethods(MemberEntry internalClass) {
        int total = 0;
        // method tokens counted once, including those inherited from superclasses
        TreeSet forgedMethods = new TreeSet();

        for (int i = 0; i < internalClass.readUnsignedShort(7); i++) {
            MethodEntry candidate = internalClass.getMethod(i);

            if ((candidate.readUnsignedByte(1) & 5) != 0) {
                if ((candidate.readUnsignedByte(1) & 0x88) != 0) {
                    total++;
                } else {
                    // Virtual methods go into the token set, so an override and the method it
                    // overrides count once; tokens 0 and 1 here and tokens 1 and 2 in a superclass
                    // give 3.
                    forgedMethods.add(new Integer(candidate.readUnsignedByte(0)));
                }
            }

        }

        // interfaces inherit no methods from a superclass
        if ((internalClass.readUnsignedByte(1) & 0x40) == 0) {
            int classIndex = internalClass.readUnsignedShort(2);

            // The assignment inside the condition steps to the superclass before each test, so
            // this class is not rescanned and the loop stops at the first external ancestor.
            while (!ClassRegistry.isExternal(classIndex = 
                    VerifierTables.classComponent.getClassEntry(classIndex).readUnsignedShort(1))) {
                MemberEntry superClass = ClassRegistry.findInternalClass(classIndex);

                for (int i = 0; i < superClass.readUnsignedShort(7); i++) {
                    MethodEntry candidate = superClass.getMethod(i);
                    if ((candidate.readUnsignedByte(1) & 5) != 0 && 
                        (candidate.readUnsignedByte(1) & 0x88) == 0) {
                        forgedMethods.add(new Integer(
                                candidate.readUnsignedByte(0)));
                    }
                }
            }

            // When the chain did not end at 65535, the non-static, non-constructor methods of the
            // external ancestor's export entry add their tokens, with no access-flag filter on
            // this side.
            if (classIndex != 65535) {
                ClassInfo candidateInfo = ClassRegistry.findExternalClass(classIndex);
                for (int i = 0; i < candidateInfo.methods.length; i++) {
                    MethodInfo candidate = candidateInfo.methods[i];
                    if (!candidate.isStaticOrInit()) {
                        forgedMethods.add(new Integer(candidate.index));
                    }
                }
            }
        }

        // The final total is the directly counted static and constructor methods plus the number
        // of distinct virtual tokens.
        total += forgedMethods.size();

        return total;
    }

}
