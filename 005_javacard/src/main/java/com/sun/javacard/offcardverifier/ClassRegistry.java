/*
 * Resolves class tokens either to entries of the package's own descriptor and class components or
 * to classes of imported export files, and answers type questions over them: subclassing,
 * interface implementation, assignability, common superclasses, flags and instance sizes. A token
 * with bit 15 set is external: bits 8–14 give the import slot and the low byte the class index
 * within that export file, while any other token is looked up in the package's own components
 * through VerifierTables. Internal hierarchies are walked through the unsigned short at offset 1
 * of class component entries until an external token appears. From there, imported classes are
 * compared by their superclass and interface name lists. initRefs must run once the import and
 * export components are loaded, before objectRef, throwableRef or shareableRef are read, and
 * lookup failures surface as VerifierException with a message key.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.classfile.ClassInfo;
import com.sun.javacard.offcardverifier.classfile.ExportFile;

final class ClassRegistry {

    /**
     * Cached token for MultiSelectable, where -1 means unresolved; it stays -1 after a failed
     * lookup, so the next isMultiSelectable call tries again.
     */
    private static int multiSelectableRef = -1;
    /**
     * objectRef, throwableRef and shareableRef are set only by initRefs and read as 0 before it
     * runs; shareableRef becomes -1 when Shareable cannot be resolved.
     */
    static int objectRef;
    static int throwableRef;
    static int shareableRef;
    /**
     * Same lazy -1 convention as multiSelectableRef, used by isRemote for java/rmi/Remote.
     */
    static int remoteRef = -1;

    /**
     * Only bit 15 decides: 0x8203 is external and 0x0203 internal; 65535 also tests as external
     * because that bit is set.
     */
    static boolean isExternal(int token) {
        if ((token & 0x8000) != 0)
            return true;
        else
            return false;
    }

    /**
     * Takes the seven bits above the low byte, so 0x8203 gives import slot 2; masking with 0x7f
     * drops bit 15 and keeps the result in 0–127.
     */
    static int getPackageIndex(int token) {
        return (token >> 8) & 0x7f;
    }

    /**
     * Scans the descriptor component's class entries linearly, with the count in its first byte
     * and each entry's token in the unsigned short at offset 2; a non-matching entry is passed
     * with skipToEnd before the next comparison, and no match throws Classref.1.
     */
    static MemberEntry findInternalClass(int token) {
        MemberEntry entry = VerifierTables.descriptorComponent.readInfo();
        for (int i = VerifierTables.descriptorComponent.readUnsignedByte(0); i > 0; i--) {
            if (token == entry.readUnsignedShort(2))
                return entry;
            entry.skipToEnd();
        }
        throw new VerifierException("Classref.1", token);
    }

    /**
     * For 0x8203 this fetches import slot 2 through failOutOfBounds and returns the class whose
     * export index is 3; an empty slot throws Classref.2 and a missing index Classref.3.
     */
    static ClassInfo findExternalClass(int token) {

        int packageRef = getPackageIndex(token);
        int classRef = token & 0xff;


        ExportFile pkg =
            VerifierTables.importComponent.failOutOfBounds(packageRef);
        if (pkg == null)
            throw new VerifierException("Classref.2", token, packageRef);

        for (int i = 0; i < pkg.classes.length; i++) {
            ClassInfo info = pkg.classes[i];
            if (info.index == classRef)
                return info;
        }
        throw new VerifierException("Classref.3", token, classRef);
    }

    /**
     * Same token decoding as findExternalClass, but the package comes from getImportAt and
     * failures use Classref.4 and Classref.5.
     */
    private static ClassInfo findImportedClass(int token) {
        int packageRef = getPackageIndex(token);
        int classRef = token & 0xff;
        ExportFile pkg =
            VerifierTables.importComponent.
                getImportAt(packageRef);
        if (pkg == null)
            throw new VerifierException("Classref.4", token, packageRef);

        for (int i = 0; i < pkg.classes.length; i++) {
            ClassInfo info = pkg.classes[i];
            if (info.index == classRef)
                return info;
        }

        throw new VerifierException("Classref.5", token, classRef);
    }

    /**
     * Only proves that the token resolves; the result is discarded and a thrown VerifierException
     * is the sole signal of failure.
     */
    static void checkClass(int index) {
        if (isExternal(index))
            findExternalClass(index);
        else
            findInternalClass(index);
    }

    /**
     * Internal classes return the flags byte at offset 1 of their descriptor entry as is.
     */
    static int getClassFlags(int typeRef) {

        if (!isExternal(typeRef)) {
            MemberEntry entry = findInternalClass(typeRef);
            return entry.readUnsignedByte(1);
        } else {
            // map the export file access flags onto class component flags
            int flags = 0;
            ClassInfo info = findExternalClass(typeRef);
            // Export bit 0x1 and 0x10 keep their positions, 0x200 moves to 0x40 and 0x400 to 0x80,
            // so access flags 0x0601 become 0xC1 and any other bits are dropped.
            if ((info.accessFlags & 0x1) != 0)
                flags |= 0x1;
            if ((info.accessFlags & 0x10) != 0)
                flags |= 0x10;
            if ((info.accessFlags & 0x200) != 0)
                flags |= 0x40;
            if ((info.accessFlags & 0x400) != 0)
                flags |= 0x80;
            return flags;
        }
    }

    /**
     * Despite the parameter names, this tests whether the first token is the second or descends
     * from it. Internal tokens climb superclasses until they match or turn external; the external
     * ancestor then matches directly or by subType's name appearing in its superclass name list,
     * and an internal subType cannot match once the chain has left the package.
     */
    static boolean isSubclassOf(int superType, int subType) {
        while (true) {
            if (!isExternal(superType)) {
                if (superType == subType)
                    return true;
                FieldDescriptor ci =
                    VerifierTables.classComponent.
                        failOutOfBounds(superType);
                superType = ci.readUnsignedShort(1);
            } else
                break;
        }
        if (superType == subType)
            return true;
        if (!isExternal(subType))
            return false;

        ClassInfo super1 = findImportedClass(superType);
        ClassInfo base1 = findImportedClass(subType);
        for (int i = 0; i < super1.superclassIndices.length; i++) {
            String name = super1.getSuperclassName(i);
            if (name.equals(base1.getThisClassName()))
                return true;
        }
        return false;
    }

    /**
     * While both tokens are internal they climb one level together, checking equality and
     * isSubclassOf in both directions at each step; once either turns external, each chain is
     * climbed to its first external ancestor and the search continues on imported classes by name.
     */
    static int findCommonSuperclass(int class1, int class2) {
        for (; !isExternal(class1) && !isExternal(class2);) {
            if (class1 == class2)
                return class1;
            if (isSubclassOf(class1, class2))
                return class2;
            if (isSubclassOf(class2, class1))
                return class1;
            FieldDescriptor ifa =
                VerifierTables.classComponent.
                    failOutOfBounds(class1);
            class1 = ifa.readUnsignedShort(1);
            ifa =
                VerifierTables.classComponent.
                    failOutOfBounds(class2);
            class2 = ifa.readUnsignedShort(1);
        }

        // Both chains end at their first external ancestor; when these are the same token it is
        // returned just below.
        for (; !isExternal(class1);) {
            FieldDescriptor ifa =
                VerifierTables.classComponent.
                    failOutOfBounds(class1);
            class1 = ifa.readUnsignedShort(1);
        }

        for (; !isExternal(class2);) {
            FieldDescriptor ifa =
                VerifierTables.classComponent.
                    failOutOfBounds(class2);
            class2 = ifa.readUnsignedShort(1);
        }

        if (class1 == class2)
            return class1;

        // Both tokens are external now, so equal names, or one name appearing in the other's
        // superclass list, settles the answer without further search.
        ClassInfo class1Info = findImportedClass(class1);
        String name1 = class1Info.getThisClassName();
        ClassInfo class2Info = findImportedClass(class2);
        String name2 = class2Info.getThisClassName();
        if (name1.equals(name2))
            return class1;

        for (int i = 0; i < class1Info.superclassIndices.length; i++) {
            String name = class1Info.getSuperclassName(i);
            if (name.equals(name2))
                return class2;
        }

        for (int i = 0; i < class2Info.superclassIndices.length; i++) {
            String name = class2Info.getSuperclassName(i);
            if (name.equals(name1))
                return class1;
        }

        // Collects superclasses present in both lists, sized for both lists together; lists [B,
        // Object] and [C, B, Object] yield B and Object, each turned back into a token by
        // lookupClassToken.
        int commonClasses[] = new int[class1Info.superclassIndices.length + class2Info.superclassIndices.length];
        int nCommon = 0;
        for (int i = 0; i < class1Info.superclassIndices.length; i++) {
            String name = class1Info.getSuperclassName(i);
            for (int j = 0; j < class2Info.superclassIndices.length; j++)
                if (name.equals(class2Info.getSuperclassName(j))) {
                    commonClasses[nCommon++] = lookupClassToken(name);
                    break;
                }
        }

        // Returns the first shared class that descends from every shared class, itself included,
        // i.e. the most derived one: with B and Object, B passes both checks. If none passes,
        // Classref.9 is thrown with both class names.
        for (int i = 0; i < nCommon; i++) {
            int type = commonClasses[i];
            int j = 0;
            do {
                if (j >= nCommon)
                    break;
                if (!isSubclassOf(type, commonClasses[j]))
                    break;
                j++;
            } while (true);
            if (j == nCommon)
                return type;
        }

        throw new VerifierException("Classref.9",
            class1Info.getThisClassName(), class2Info.getThisClassName());
    }

    /**
     * Equal tokens pass. An internal sub passes only when base is its immediate superclass from
     * the class component, with no farther ancestors walked; an external sub fails against an
     * internal base, otherwise base's name must be in sub's superclass name list.
     */
    static boolean isAssignable(int sub, int base) {
        if (sub == base)
            return true;
        if (!isExternal(sub)) {
            FieldDescriptor ifa =
                VerifierTables.classComponent.failOutOfBounds(sub);
            if (base == ifa.readUnsignedShort(1))
                return true;
            else
                return false;
        }
        if (!isExternal(base))
            return false;

        ClassInfo sub1 = findImportedClass(sub);
        ClassInfo base1 = findImportedClass(base);
        for (int i = 0; i < sub1.superclassIndices.length; i++) {
            String name = sub1.getSuperclassName(i);
            if (name.equals(base1.getThisClassName()))
                return true;
        }
        return false;
    }

    /**
     * Splits a slash-separated name such as javacard/framework/Applet at its last slash, obtains
     * the package slot through findOrAddImport and scans that export file by full name; an absent
     * class gives null and a name without a slash throws Classref.6.
     */
    private static ClassInfo findClassByName(String className) {
        int idx = className.lastIndexOf('/');
        if (idx == -1)
            throw new VerifierException("Classref.6",
                className);
        String packageName = className.substring(0, idx);
        int packageRef =
            VerifierTables.importComponent.findOrAddImport(packageName);
        ExportFile pkg =
            VerifierTables.importComponent.getImportAt(packageRef);
        for (int i = 0; i < pkg.classes.length; i++) {
            ClassInfo info = pkg.classes[i];
            if (className.equals(info.getThisClassName()))
                return info;
        }
        return null;
    }

    /**
     * A class of the package described by the export component gets an internal token via
     * getNameIndex; any other gets 0x8000 | slot << 8 | index, so slot 2 and index 3 give 0x8203.
     * A class absent from its package's export file throws Classref.7.
     */
    static int lookupClassToken(String className) {

        int idx = className.lastIndexOf('/');
        if (idx == -1)
            throw new VerifierException("Classref.6",
                className);
        String packageName = className.substring(0, idx);
        // exportComponent may be null, in which case every name goes to the import search; an
        // own-package name missing from the export file falls through to that search as well.
        if (VerifierTables.exportComponent != null
                && packageName.equals(
                VerifierTables.exportComponent.exportFile.getPackageName())) {
            for (int i=0; i<
                    VerifierTables.exportComponent.exportFile.classes.length; i++) {
                ClassInfo info =
                    VerifierTables.exportComponent.exportFile.classes[i];
                if (className.equals(info.getThisClassName()))
                    return getNameIndex(info.index);
            }
        }

        int packageRef =
            VerifierTables.importComponent.
                findOrAddImport(packageName);
        ExportFile pkg =
            VerifierTables.importComponent.
                getImportAt(packageRef);
        for (int i = 0; i < pkg.classes.length; i++) {
            ClassInfo info = pkg.classes[i];
            if (className.equals(info.getThisClassName()))
                return 0x8000 | packageRef << 8 | info.index;
        }

        throw new VerifierException("Classref.7", className, packageName);
    }

    /**
     * Walks the export component's class table, whose entry count is its first byte, calling
     * computeSize on each passed entry, and returns the leading unsigned short of the entry at
     * position classToken; a position at or past the count throws Classref.8.
     */
    static int getNameIndex(int classToken) {
        SwitchTable table = VerifierTables.exportComponent.openTable();
        for (int i = 0; i < VerifierTables.exportComponent.readUnsignedByte(0); i++) {
            if (i == classToken)
                return table.readUnsignedShort(0);
            table.computeSize();
        }
        throw new VerifierException("Classref.8", classToken);
    }

    /**
     * External tokens return their imported class. For internal ones, the first byte of the
     * descriptor entry is matched against export indices, 255 returns null and an unmatched value
     * throws ExportComponent.36.
     */
    static ClassInfo getExportedDescriptor(int classToken) {
        if (isExternal(classToken))
            return findExternalClass(classToken);
        MemberEntry classinfo = findInternalClass(classToken);
        int tag = classinfo.readUnsignedByte(0);
        if (tag == 255)
            return null;
        for (int i = 0; i < VerifierTables.exportComponent.exportFile.classes.length; i++) {
            ClassInfo info = VerifierTables.exportComponent.exportFile.classes[i];
            if (info.index == tag)
                return info;
        }
        throw new VerifierException("ExportComponent.36", tag);
    }

    /**
     * While sub is internal, each interface token listed in its descriptor entry (count in byte 4)
     * is tried with isDirectSubtype, then the superclass is taken unless bit 0x40 of the flags
     * byte is set. Once sub is external, base's name is sought in sub's interface names and in
     * those of each superclass findClassByName can resolve, with unresolved superclasses skipped.
     */
    static boolean implementsInterface(int sub, int base) {
        while (true) {
            if (!isExternal(sub)) {
                MemberEntry entry = findInternalClass(sub);
                for (int i = 0; i < entry.readUnsignedByte(4); i++) {
                    int ifc = entry.failOutOfBounds(i);
                    if (isDirectSubtype(ifc, base))
                        return true;
                }
                if ((entry.readUnsignedByte(1) & 0x40) != 0)
                    return false;
                FieldDescriptor ifa =
                    VerifierTables.classComponent.
                        failOutOfBounds(sub);
                sub = ifa.readUnsignedShort(1);
                // 65535 ends the climb here; left in the loop it would test as external and be
                // looked up as an import.
                if (sub == 65535)
                    return false;
                continue;
            }
            if (!isExternal(base))
                return false;
            ClassInfo sub1 = findImportedClass(sub);
            ClassInfo base1 = findImportedClass(base);
            int i;
            for (i = 0; i < sub1.interfaceIndices.length; i++) {
                String name = sub1.getInterfaceName(i);
                if (name.equals(base1.getThisClassName()))
                    return true;
            }

            for (i = 0; i < sub1.superclassIndices.length; i++) {
                ClassInfo superClass =
                    findClassByName(sub1.getSuperclassName(i));
                if (superClass == null)
                    continue;
                for (int k = 0; k < superClass.interfaceIndices.length; k++) {
                    String name = superClass.getInterfaceName(k);
                    if (name.equals(base1.getThisClassName()))
                        return true;
                }

            }

            return false;
        }
    }

    /**
     * Looks one level only. An internal sub reads interface tokens from its class component entry,
     * counted by the low nibble of byte 0; an external sub needs an external base and checks only
     * its own interface names.
     */
    static boolean isDirectSubtype(int sub, int base) {
        if (sub == base)
            return true;
        if (isExternal(sub)) {
            if (!isExternal(base))
                return false;
            ClassInfo sub1 = findImportedClass(sub);
            ClassInfo base1 = findImportedClass(base);
            for (int i = 0; i < sub1.interfaceIndices.length; i++) {
                String name = sub1.getInterfaceName(i);
                if (name.equals(base1.getThisClassName()))
                    return true;
            }

            return false;
        }
        FieldDescriptor ifa =
            VerifierTables.classComponent.failOutOfBounds(sub);
        for (int i = 0; i < ifa.getEntryCount(); i++) {
            int sub2 = ifa.failOutOfBounds(i);
            if (sub2 == base)
                return true;
        }

        return false;
    }

    /**
     * External classes report the length of their methods array; internal ones the unsigned short
     * at offset 7 of the descriptor entry.
     */
    static int getInstanceSize(int classToken) {
        if (isExternal(classToken)) {
            ClassInfo info = findExternalClass(classToken);
            return info.methods.length;
        }
        MemberEntry info = findInternalClass(classToken);
        return info.readUnsignedShort(7);
    }

    /**
     * External classes sum getInstanceSize over the class and each listed superclass, throwing
     * Classref.7 with the package part when one cannot be resolved. Internal classes add byte 3 of
     * each class component entry up the chain until 65535, recursing into external ancestors: 2
     * here plus 3 in a root class gives 5.
     */
    static int getInstanceSizeTotal(int classToken) {
        if (isExternal(classToken)) {
            ClassInfo info = findExternalClass(classToken);
            int size = info.getInstanceSize();
            for (int i = 0; i < info.superclassIndices.length; i++) {
                String name = info.getSuperclassName(i);
                ClassInfo superClass = findClassByName(name);
                if (superClass == null)
                    throw new VerifierException("Classref.7", name,
                        name.substring(0, name.lastIndexOf('/')));
                size += superClass.getInstanceSize();
            }

            return size;
        }
        FieldDescriptor info =
            VerifierTables.classComponent.failOutOfBounds(classToken);
        // Shift binds before the mask, so this tests bit 0x80 of the first byte, and such a class
        // contributes 0 in total.
        if ((info.readUnsignedByte(0) >> 4 & 8) != 0)
            return 0;
        if (info.readUnsignedShort(1) == 65535)
            return info.readUnsignedByte(3);
        else
            return getInstanceSizeTotal(info.readUnsignedShort(1)) + info.readUnsignedByte(3);
    }

    /**
     * External names come back dotted, java/lang/Object becoming java.lang.Object; internal tokens
     * only get a formatted message containing the number.
     */
    static String getClassName(int classToken) {
        if (isExternal(classToken)) {
            ClassInfo info = findExternalClass(classToken);
            return info.getThisClassName().replace('/', '.');
        } else {
            return Messages.formatInt("Classref.10", classToken);
        }
    }

    /**
     * The lookup runs on first use; when it fails the answer is false and nothing is cached.
     * Inherited and indirectly extended interfaces count through implementsInterface.
     */
    static boolean isMultiSelectable(int classToken) {
        if (multiSelectableRef == -1)
            try {
                multiSelectableRef = lookupClassToken("javacard/framework/MultiSelectable");
            }
            catch (VerifierException ex) {
                return false;
            }
        return implementsInterface(classToken, multiSelectableRef);
    }

    /**
     * recurse selects implementsInterface, which follows superclasses and interface hierarchies,
     * rather than isDirectSubtype, which checks only the token's own interface list.
     */
    static boolean isRemote(int classToken, boolean recurse) {
        if (remoteRef == -1)
            try {
                remoteRef = lookupClassToken("java/rmi/Remote");
            }
            catch (VerifierException ex) {
                return false;
            }
        if (recurse)
            return implementsInterface(classToken, remoteRef);
        else
            return isDirectSubtype(classToken, remoteRef);
    }

    /**
     * Object and Throwable must resolve or the VerifierException propagates. A missing Shareable
     * leaves shareableRef at -1 and is reported as Classref.100 only when javacard/framework is
     * among the imports.
     */
    static void initRefs() {
        objectRef = lookupClassToken("java/lang/Object");
        throwableRef = lookupClassToken("java/lang/Throwable");
        try {
            shareableRef = lookupClassToken("javacard/framework/Shareable");
        } catch (VerifierException ex) {
            if (ImportComponent.findImportByName("javacard/framework")
                    != null)
                VerifierException.report("Classref.100");
            shareableRef = -1;
        }
    }
}
