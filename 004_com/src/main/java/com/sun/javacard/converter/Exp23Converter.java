/*
 * Collects the names of the other packages that an export file's classes depend on. It resolves
 * each class's superclass and interface references, and each field and method descriptor, through
 * the export constant pool. Class names are slash-separated, so a package name is everything
 * before the last slash. Results keep first-seen order, hold each name once, and leave out the
 * file's own package.
 */
package com.sun.javacard.converter;

import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfConstantClassRef;
import com.sun.javacard.exportfile.EfConstantPool;
import com.sun.javacard.exportfile.EfConstantUtf8;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.EfField;
import com.sun.javacard.exportfile.EfMethod;

import java.util.ArrayList;

public class Exp23Converter{

    /**
     * Find the packages which are referenced by the currently processed package.
     *
     * @param exportFile The current processed EfExportFile object.
     * @param thisPkgName The package name of the current processed export file.
     *
     * @return An ArrayList of referenced packages.
     */
    public static ArrayList<String> findReferencedPackages(EfExportFile exportFile, String thisPkgName) {
        // first get the export constant pool for generic resolve
        EfConstantPool cp = exportFile.getConstantPool();

        ArrayList<String> list = new ArrayList<String>();

        String pkgName = null;
        // superclass
        for (EfClass aClass : exportFile.getClasses() ) {
            // Superclass and interface entries are constant pool indices of class references; each
            // reference's name index then points at the UTF-8 entry that holds the class name.
            int[] superClasses = aClass.getSuperClasses();
            for (int aSuper: superClasses) {
                EfConstantClassRef   ref = cp.getConstantClassRef(aSuper);
                EfConstantUtf8   superNameRef = cp.getConstantUtf8(ref.getClassNameIndex());

                pkgName = getPkgNameFromClassInterfaceName(superNameRef.getUtf8String());

                // Each package is added only once, and the package being processed is never
                // listed, so an empty list means no outside references.
                if((!list.contains(pkgName))&&(!pkgName.equals(thisPkgName))){
                    list.add(pkgName);
                }
            }
            // interface
            int[] interfaces = aClass.getInterfaces();
            for (int anInterface: interfaces) {
                EfConstantClassRef ref = cp.getConstantClassRef(anInterface);
                EfConstantUtf8   interfaceNameRef = cp.getConstantUtf8(ref.getClassNameIndex());
                pkgName = getPkgNameFromClassInterfaceName(interfaceNameRef.getUtf8String());

                if((!list.contains(pkgName))&&(!pkgName.equals(thisPkgName))){
                    list.add(pkgName);
                }
            }
            // fields
            EfField[] fields = aClass.getFields();
            for (EfField aField: fields) {
                EfConstantUtf8   descRef = cp.getConstantUtf8(aField.getDescriptorIndex());
                String desc = descRef.getUtf8String();

                // Returns null for descriptors without object types, such as a plain "S" field,
                // which the null check below skips.
                ArrayList<String> pkgNameList = getPkgNameFromDesc(desc);

                if (pkgNameList != null) {
                    for (String aName: pkgNameList) {
                        if((!list.contains(aName))&&(!aName.equals(thisPkgName))){
                            list.add(aName);
                        }
                    }
                }
            }
            // methods
            EfMethod[] methods = aClass.getMethods();
            for (EfMethod aMethod: methods) {
                EfConstantUtf8 descRef = cp.getConstantUtf8(aMethod.getDescriptorIndex());
                String desc = descRef.getUtf8String();

                ArrayList<String> pkgNameList = getPkgNameFromDesc(desc);

                if (pkgNameList != null) {
                    for (String aName: pkgNameList) {
                        if((!list.contains(aName))&&(!aName.equals(thisPkgName))){
                            list.add(aName);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Cuts a slash-separated class name at its last slash, so "javacard/framework/APDU" yields
     * "javacard/framework". Returns null for a name with no slash.
     */
    static String getPkgNameFromClassInterfaceName(String name) {
        // lorvozo/crypto/dh
        int index = name.lastIndexOf("/");
        if (index < 0) {
            // just in case
            return null;
        }
        return name.substring(0, index);
    }


    // Collects the package names of the object types in a field/method descriptor.
    //
    // OBJECT_TYPE:
    //      "L" CLASS_NAME ";"
    //
    //   For example:
    //   descriptor: "(S[Ljava/io/Serializable;)Ljavacard/framework/service/BasicService;"
    //
    static ArrayList<String> getPkgNameFromDesc(String desc) {
        // Each object type starts with 'L' and ends with ';'. The search for the next 'L' restarts
        // at that ';', so letters inside a class name are never taken as a new type start.
        int index = desc.indexOf("L");
        if (index < 0) return null;
        ArrayList<String> list = new ArrayList<String>();
        int colonIndex;
        while (index != -1) {
            colonIndex = desc.indexOf(";", index);
            // Tracing the example: the first 'L' is at index 3 and the ';' at 24, giving
            // "java/io/Serializable" and package "java/io". The next pass gives
            // "javacard/framework/service". Duplicates are kept here and removed by the caller.
            String className = desc.substring(index+1, colonIndex);// java/io/Serializable
            list.add(className.substring(0, className.lastIndexOf("/")));
            index = desc.indexOf("L", colonIndex);
        }
        return list;
    }


}
