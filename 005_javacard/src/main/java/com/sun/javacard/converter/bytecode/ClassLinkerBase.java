/*
 * Checks one converted class against a hidden counterpart class and sets up its field layout for
 * CAP output. The constructor builds a CAP ClassInfo from the class file. When the class pool has
 * a super linker, it also attaches that linker's class information for the same name as the hidden
 * class. The seven comparison methods read the hidden class through getAttributes() and return at
 * once when it is null or when isCompatibleWith rejects the class pool. They reach hidden fields
 * through getConstantValue() and hidden methods through getDebugInfo(). sortFields orders fields
 * by getSlot() and treats 255 as unset, the same value initFieldOffsets gives to fields without a
 * hidden field.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.FieldInfo;
import com.sun.javacard.cap.MethodInfo;
import com.sun.javacard.classfile.ConstantValueAttribute;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Vector;

/**
 * Holds a class file, its CAP class information and its package linker,
 * and checks the class against its hidden counterpart.
 */

abstract class ClassLinkerBase {

    /**
     * The class file being converted; classInfo is built from it once, in the constructor.
     */
    com.sun.javacard.classfile3.ClassFile classFile;
    /**
     * CAP view of classFile; the check methods treat a null getAttributes() on it as having no
     * hidden class.
     */
    com.sun.javacard.cap.ClassInfo classInfo;

    /**
     * Package linker that supplies the class pool, export repository, configuration and
     * verify-binary flag, and that checkIntUsage marks as prepared.
     */
    PackageLinker linker;

    ClassLinkerBase(
        com.sun.javacard.classfile3.ClassFile theClassFile,
        PackageLinker linker) {
        this.classFile = theClassFile;
        this.linker = linker;
        // The CAP class info is created before the hidden lookup so that setAttributes has a
        // target.
        classInfo = new com.sun.javacard.cap.ClassInfo(theClassFile);
        // A hidden class is looked up only when the class pool has a super linker, by this class's
        // internal name; without one the attributes are never set here.
        if (linker.getClassPool().getSuperLinker() != null) {
            classInfo.setAttributes(
                linker
                    .getClassPool()
                    .getSuperLinker()
                    .findClassInfo(theClassFile.getThisName()));
        }
    }

    public com.sun.javacard.cap.ClassInfo getClassInfo() {
        return classInfo;
    }

    public com.sun.javacard.classfile3.ClassFile getClassFile() {
        return classFile;
    }

    public PackageLinker getLinker() {
        return linker;
    }

    /**
     * Keeps the referenced names that are usable from outside. A same-package class is kept only
     * if the package linker finds it and it is public; a class in another package is kept once the
     * export repository has it. A failed lookup throws ConverterUsageException instead of skipping
     * the name. Order follows getReferencedNames, so with public a/B, package-private a/C and
     * exported x/D, a class in package a gets [a/B, x/D].
     */
    protected final String[] getAccessibleReferencedNames()
        throws ConverterException {
        String[] names = classInfo.getReferencedNames();
        // The capacity of 15 only sizes the Vector at the start; it grows as names are added.
        Vector accessibleNames = new Vector(15);
        String thisPackage =
            com.sun.javacard.classfile2.CardUtils.packageOf(classFile.getThisName());
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            String otherPackage =
                com.sun.javacard.classfile2.CardUtils.packageOf(name);
            // Same-package names are resolved through the package linker; all other names must
            // come from the export repository.
            if (otherPackage.equals(thisPackage)) {
                ClassInfo otherClassFile = linker.findClass(name);
                if (otherClassFile == null) {
                    throw new ConverterUsageException();
                } 
                int accessFlags = otherClassFile.getAccessFlags();
                // A non-public class of the same package is dropped without an error.
                if (!Modifier.isPublic(accessFlags)) {
                    continue; // next class
                }
            } else {
                com.sun.javacard.classfile.ClassInfo otherClass = findClassInfo(name);
                if (otherClass == null) {
                    throw new ConverterUsageException();
                }
            }
            accessibleNames.addElement(name);
        }
        String[] ret = new String[accessibleNames.size()];
        accessibleNames.copyInto(ret);
        return ret;
    }

    /* Returns true if this class directly implements
    javacard/framework/Shareable or is Shareable itself.
    */

    protected final boolean isShareableInterface() {
        // Only the directly declared interface names are scanned, so Shareable reached through a
        // superinterface or superclass does not count here.
        String[] interfaces = classInfo.getInterfaceNames();
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].equals("javacard/framework/Shareable")) {
                return true;
            }
        }
        // The Shareable interface itself also counts, so converting it gives true.
        return classFile
            .getThisName()
            .equals("javacard/framework/Shareable");
    }


    /**
     * Adds each of the names to the vector, skipping duplicates.
     */

    protected final void addAllUnique(Vector this_one, String[] names) {
        // Each name goes through addUnique, so repeats inside names are dropped too; [a, b] plus
        // [b, c, b] gives [a, b, c].
        for (int i = 0; i < names.length; i++) {
            addUnique(this_one, names[i]);
        }
    }

    /**
     * Adds a name to the vector, if it is not already there.
     * This preserves the order in which names were added.
     */
    protected static void addUnique(Vector this_one, String name) {
        // Linear search using equals; every element of the vector is cast to String, so any other
        // element type throws ClassCastException.
        for (int i = 0; i < this_one.size(); i++) {
            String name1 = (String) this_one.elementAt(i);
            if (name1.equals(name))
                return;
        }
        this_one.addElement(name);
    }

    /* Checks that fields and methods do not use "int" or "int[]".
     * Such a use is an error unless the linker verifies binaries,
     * in which case a warning is printed and the linker is marked
     * as prepared.*/


    protected final void checkIntUsage() throws ConverterUsageException {
        // check fields

        com.sun.javacard.classfile3.FieldInfo[] fields = classFile.getFields();
        for (int i = 0; i < fields.length; i++) {
            String type = fields[i].getDescriptor();
            if (type.equals("I") || type.equals("[I")) {
                if (!linker.isVerifyBinary()) {
                    Log.reportError(
                        "int.1",
                        new Object[] {
                            classFile.getThisName().replace('/', '.'),
                            fields[i].getName()});
                    throw new ConverterUsageException();
                }
                Log.printDebug(
                    "warning.1",
                    new Object[] {
                        classFile.getThisName().replace('/', '.'),
                        fields[i].getName()});

                linker.setPrepared(true);
            }
        }
        // walk through methods
        com.sun.javacard.classfile3.MethodInfo[] methods = classFile.getMethods();
        // Each method is checked twice, first for every argument descriptor and then for the
        // return descriptor, each with its own message key.
        for (int i = 0; i < methods.length; i++) {
            com.sun.javacard.classfile3.MethodInfo method = methods[i];
            String methodSignature = method.getDescriptor();
            String types[] =
                com.sun.javacard.classfile2.CardUtils.splitArgumentDescriptors(methodSignature);
            // The comparison is exact, so a long or a two-dimensional int array descriptor does
            // not match.
            for (int j = 0; j < types.length; j++) {
                if (types[j].equals("I")
                    || types[j].equals("[I")) {
                    if (!linker.isVerifyBinary()) {
                        Log.reportError(
                            "int.2",
                            new Object[] {
                                classFile.getThisName().replace('/', '.'),
                                method.getName()});
                        throw new ConverterUsageException();
                    }
                    Log.printDebug(
                        "warning.2",
                        new Object[] {
                            classFile.getThisName().replace('/','.'),
                            method.getName()});
                    linker.setPrepared(true);
                }
            }
            // return type
            String returnType =
                com.sun.javacard.classfile2.CardUtils.returnDescriptor(methodSignature);
            if (returnType.equals("I")
                || returnType.equals("[I")) {
                if (!linker.isVerifyBinary()) {
                    Log.reportError(
                        "int.3",
                        new Object[] {
                            classFile.getThisName().replace('/', '.'),
                            method.getName()});
                    throw new ConverterUsageException();
                }
                Log.printDebug(
                    "warning.3",
                    new Object[] {
                        classFile.getThisName().replace('/', '.'),
                        method.getName()});
                linker.setPrepared(true);
            }
        }
    }

    /**
     * Finds class information for a class name.
     */

    protected final com.sun.javacard.classfile.ClassInfo findClassInfo
        (String name) throws ConverterException {
        // Returns whatever the export repository finds; getAccessibleReferencedNames treats a null
        // result as an error.
        com.sun.javacard.classfile.ExportLoader repository =
            linker.getRepository();
        com.sun.javacard.classfile.ClassInfo c =
            repository.findExportClass(name);
        return c;
    }

    /**
     * Every field of the hidden class must exist in this class with the same name and descriptor
     * and be accessible from it through the class pool. The first missing or inaccessible field
     * reports binary.3 and throws. Extra fields that this class adds are not examined here.
     */
    protected final void checkFieldConstants() throws ConverterUsageException {
    
        // if no hidden class, no need to compare
        if(getClassInfo().getAttributes() == null) return;
        
        // If a hidden class is not compatible with the current class, no check necessary.
        if(!getClassInfo().isCompatibleWith(getLinker().getClassPool())) return;
        
        // The first guard has already made sure the hidden class is not null.
        com.sun.javacard.classfile.FieldInfo [] fields = 
            getClassInfo().getAttributes().getFields();

        for(int i=0; i < fields.length; i++) {            
            com.sun.javacard.classfile.FieldInfo field = fields[i];

            // check that the current class has this field and can access it.
            com.sun.javacard.cap.FieldInfo localField =
                getClassInfo().
                    findField(field.getName(), field.getDescriptor());

            if(localField == null || 
               !localField.isAccessibleFrom(getClassInfo(), getLinker().getClassPool())) {
                Log.reportError("binary.3", 
                                new Object[] { field.getName() });
                throw new ConverterUsageException();               
            }       
        }
    }

    /**
     * Compares each local field that has a hidden field. Static must match in both directions,
     * both sides may not be private, a non-final hidden field may not become final, and a static
     * field may not drop a final that its hidden field has.
     */
    protected final void checkFieldFlags() throws ConverterUsageException {
        
        // if no hidden class, no need to compare
        if(getClassInfo().getAttributes() == null) return;
        
        // If a hidden class is not compatible with the current class, no check necessary.
        if(!getClassInfo().isCompatibleWith(getLinker().getClassPool())) return;

        for(int i = 0; i < getClassInfo().getFields().length; i++) {
            FieldInfo localField = getClassInfo().getFields()[i];

            if(localField.getConstantValue() != null) {
                com.sun.javacard.classfile.FieldInfo hiddenField = localField.getConstantValue();
            
                // A static mismatch is checked both ways, and each direction has its own message.
                if(hiddenField.isStatic() && !localField.isStatic()) {
                    // local is instance but hidden is not
                    Log.reportError("binary.4", new Object [] {
                            localField.getName(), getClassInfo().getName().replace('/','.')});
                    throw new ConverterUsageException();
                }
                else if(!hiddenField.isStatic() && localField.isStatic()) {
                    // local is static but hidden is instance
                    Log.reportError("binary.5", new Object [] {
                            localField.getName(),
                                getClassInfo().getName().replace('/','.')});
                    throw new ConverterUsageException();           
                }

                // Only a field that is private on both sides is rejected; a private modifier on
                // one side alone passes.
                if(hiddenField.isPrivate() && localField.isPrivate()) {
                    Log.reportError("binary.6", new Object [] {
                            localField.getName(), getClassInfo().getName().replace('/','.')});
                    throw new ConverterUsageException();
                }
                
                if(!hiddenField.isFinal() && localField.isFinal()) {
                    // local is final but hidden is not
                    Log.reportError("binary.7", new Object [] {
                            localField.getName(), getClassInfo().getName().replace('/','.')});
                    throw new ConverterUsageException();
                }

                // A hidden static final field whose local copy is static and non-final reports
                // binary.8. The same case with a local instance field is accepted.
                if(hiddenField.isFinal() && !localField.isFinal() && localField.isStatic()) {
                    Log.reportError("binary.8", new Object [] {
                            localField.getName(), getClassInfo().getName().replace('/','.')});
                    throw new ConverterUsageException();
                }

            }
        }
    }

    /**
     * Compares each method that has a hidden method. Public must match in both directions, a
     * protected method may not have a private hidden method, an instance hidden method may not
     * become static unless the hidden class is an interface, and a final method needs a final
     * hidden method.
     */
    protected final void checkMethodFlags() 
        throws ConverterUsageException {
        // if no hidden class, no need to compare
        if(getClassInfo().getAttributes() == null) return;
        
        // If a hidden class is not compatible with the current class, no check necessary.
        if(!getClassInfo().isCompatibleWith(getLinker().getClassPool())) return;

        for(int i = 0; i < getClassInfo().getMethods().length; i++) {
            MethodInfo method = getClassInfo().getMethods() [i];

            if(method.getDebugInfo() != null) {
                com.sun.javacard.classfile.MethodInfo hiddenMethod = method.getDebugInfo();

                if(hiddenMethod.isPublic() && !method.isPublic()) {
                    Log.reportError("binary.9", new Object [] {
                            method.getName(), getClassInfo().getName().replace('/','.')});
                    throw new ConverterUsageException();           
                }
                else if(!hiddenMethod.isPublic() && method.isPublic()) {
                    Log.reportError("binary.10", new Object [] {
                            method.getName(), getClassInfo().getName().replace('/','.')});
                    throw new ConverterUsageException();           
                }

                if(hiddenMethod.isPrivate() && method.isProtected()) {
                    Log.reportError("binary.11", new Object [] {
                            method.getName(), getClassInfo().getName().replace('/','.')});
                    throw new ConverterUsageException();                    
                }

                // The hidden class is read here only for the interface test below.
                com.sun.javacard.classfile.ClassInfo cInfo = getClassInfo().getAttributes();
                
                // Only instance-to-static is rejected; a static hidden method that becomes an
                // instance method is not checked here.
                if(!hiddenMethod.isStatic() && method.isStatic() && !cInfo.isInterface()) {
                    Log.reportError("binary.12", new Object [] {
                            method.getName(), getClassInfo().getName().replace('/','.')});
                    throw new ConverterUsageException();
                }

                if(!hiddenMethod.isFinal() && method.isFinal()) {
                    Log.reportError("binary.13", new Object [] {
                            method.getName(), getClassInfo().getName().replace('/','.')});
                    throw new ConverterUsageException();                    
                }
            }
        }
    }

    /* Checks each accessible field against its hidden field or, when it
       has none, against the linker's full-link setting.
    */

    protected final void checkFieldAccess() 
        throws ConverterUsageException {
        // if no hidden class, no need to compare
        if(getClassInfo().getAttributes() == null) return;
        
        // If a hidden class is not compatible with the current class, no check necessary.
        if(!getClassInfo().isCompatibleWith(getLinker().getClassPool())) return;

        // Work out first whether any hidden field is protected; this decides what a local field
        // without a hidden field may be under full link.
        com.sun.javacard.classfile.ClassInfo hiddenClassInfo =                 
            getClassInfo().getAttributes();

        boolean containsHiddenProtectedFields = false;
        // The length test only guards the loop; an empty field list leaves the flag false in
        // either branch.
        if(hiddenClassInfo.getFields().length != 0) 
            for(int i=0; i < hiddenClassInfo.getFields().length; i++) {
                com.sun.javacard.classfile.FieldInfo field = hiddenClassInfo.getFields()[i];
                if(field.isProtected()) {
                    containsHiddenProtectedFields = true;
                    break;
                }
            }
        else
            containsHiddenProtectedFields = false; 

        // Only fields that are accessible through the class pool are checked; all others pass
        // whatever their hidden field is.
        for(int i = 0; i < getClassInfo().getFields().length; i++) {
            FieldInfo localField = getClassInfo().getFields()[i];

            if(localField.isAccessibleFrom(getClassInfo(), getLinker().getClassPool())) {
                // accessible field
                if(localField.getConstantValue() == null) {
                    // Without full link, an accessible field with no hidden counterpart is an
                    // error (binary.14). With full link it is allowed, but it must be protected
                    // when the hidden class has any protected field (binary.15).
                    if(!getLinker().getConfig().fullLink) {
                        Log.reportError("binary.14", new Object [] {
                                localField.getName(), getClassInfo().getName().replace('/','.')});
                        throw new ConverterUsageException();                    
                    }
                    else {
                        if(containsHiddenProtectedFields && !localField.isProtected()) {
                            Log.reportError("binary.15", new Object [] {
                                    localField.getName(), getClassInfo().getName().replace('/','.')});
                            throw new ConverterUsageException();
                        }
                    }
                }
                else {
                    // For a field with a hidden counterpart, the rules apply only when full link
                    // is off: a protected hidden field may not become public, and a final one may
                    // not lose final. Under full link such fields pass.
                    if(!getLinker().getConfig().fullLink) {
                        if(localField.getConstantValue().isProtected() &&
                           localField.isPublic()) {
                            Log.reportError("binary.16", new Object [] {
                                    localField.getName(), getClassInfo().getName().replace('/','.')});
                            throw new ConverterUsageException();
                        }
                        else if(localField.getConstantValue().isFinal() && !localField.isFinal()) {
                            Log.reportError("binary.17", new Object [] {
                                    localField.getName(), getClassInfo().getName().replace('/','.')});
                            throw new ConverterUsageException();
                        }
                    }
                }                
            } 
        }
    }


    /**
     * Initializes each field's slot from its hidden field, or to 255
     * if it has none.
     */

    protected final void initFieldOffsets() {
        FieldInfo[] fields = getClassInfo().getFields();
        for(int i = 0; i < fields.length; i++) {
            // A field with a hidden field takes that field's slot; any other field gets 255, which
            // sortFields moves to the end.
            if(fields[i].getConstantValue() != null) {
                // copy the slot of the hidden field
                fields[i].setConstantValue(fields[i].getConstantValue().getSlot());
            }
            else {
                fields[i].setConstantValue(255); // set to illegal value
            }
        }
    }

    /** 
     * Sorts fields by slot, with fields of slot 255 last; a static field
     * is never moved ahead of an instance field.
     */

    protected final void sortFields() {
        FieldInfo fields[] = getClassInfo().getFields();
        // Bubble sort over the array that getFields() returns, repeated until a pass makes no
        // swap.
        boolean replaced = true;

        while(replaced) {
            replaced = false;
            for(int i=0; i < fields.length - 1; i++) {
                // A pair is swapped only when it is not an instance field followed by a static
                // one, and either both slots are set and out of order or only the first is 255.
                // Instance fields with slots [255, 2, 0] become [2, 0, 255] after one pass and [0,
                // 2, 255] after the second; a third pass makes no swap and the loop ends.
                if((fields[i].isStatic() || !fields[i+1].isStatic()) &&
                   (((fields[i].getSlot() > fields[i+1].getSlot()) &&
                     (fields[i].getSlot() != 255 && fields[i+1].getSlot() != 255))
                    ||
                    ((fields[i].getSlot() == 255 && fields[i+1].getSlot() != 255)))
                   ) {
                    // sort based upon offset, unless both unset
                    FieldInfo temp = fields[i];
                    fields[i] = fields[i+1];
                    fields[i+1] = temp;
                    replaced = true;
                }
            }
        }
    }

    /* Checks that the initial value of each public static final field
     * matches the constant value of its hidden field.
     */

    protected final void checkConstantValues() throws ConverterUsageException {
        // if no hidden class, no need to compare
        if(getClassInfo().getAttributes() == null) return;
        
        // If hidden class file is not compatible with current class file, don't check.
        if(!getClassInfo().isCompatibleWith(getLinker().getClassPool())) return;
        // Initial values come from the local CAP field and are checked against the hidden field's
        // first attribute.
        FieldInfo fields[] = getClassInfo().getFields();
        
        // for each field
        for(int i= 0; i < fields.length; i++) {
            // Only public static final fields that have a hidden field are compared.
            if(fields[i].isPublic() && fields[i].isStatic() && fields[i].isFinal()) {
                // is a constant
                if(fields[i].getConstantValue() != null) {
                    // is a constant with a hidden field
                    FieldInfo field = fields[i];
                    // The hidden field's first attribute must be a ConstantValueAttribute, and the
                    // local field needs at least one initial value; otherwise binary.18 is
                    // reported.
                    com.sun.javacard.classfile.FileComponent hiddenField = 
                        fields[i].getConstantValue().getFirstAttribute();

                    int [] initialValues = fields[i].getInitialValues();

                    if(initialValues.length == 0 || 
                       !(hiddenField instanceof com.sun.javacard.classfile.ConstantValueAttribute)) {
                        Log.reportError("binary.18", new Object [] {
                                field.getName(), getClassInfo().getName().replace('/','.')});
                        throw new ConverterUsageException();
                    }
                        
                    if(hiddenField == null) {
                        Log.reportError("binary.19", new Object [] {
                                field.getName(), getClassInfo().getName().replace('/','.')});
                        throw new ConverterUsageException();
                    }

                    // Only the first initial value is compared. A local value of 5 against a
                    // hidden constant of 7 reports binary.20 with "7" and then "5" as the last
                    // arguments.
                    int constantValue = initialValues[0];

                    if(constantValue != 
                       ((ConstantValueAttribute) hiddenField).getValue()) {
                        Log.reportError("binary.20", new Object [] {
                                field.getName(), getClassInfo().getName().replace('/','.'), 
                                ((ConstantValueAttribute) hiddenField).getValue()+ "",
                                    constantValue + ""});
                        throw new ConverterUsageException();
                    }
                }
            }
        }
    }


    /* Makes sure that this class implements all of the interfaces 
       implemented by its hidden class.*/

    protected final void checkInterfaceNames()
        throws ConverterUsageException {
        // if no hidden class, no need to compare
        if(getClassInfo().getAttributes() == null) return;
        
        // if hiddenClass is not compatible, no need to compare names
        if(!getClassInfo().isCompatibleWith(getLinker().getClassPool())) return;

        com.sun.javacard.classfile.ClassInfo hiddenClass =
            getClassInfo().getAttributes();
         
        ClassInfo myClass = getClassInfo();
        // Copying into Vectors lets removeAll change them without touching the class info arrays.
        Vector<String> hiddenInterfaces =
            new Vector<String>(Arrays.asList(hiddenClass.getInterfaceNames()));
        Vector<String> myInterfaces = 
            new Vector<String>(Arrays.asList(myClass.getInterfaceNames()));

        // Interfaces of the hidden class that are missing here are listed in binary.21, with
        // slashes turned into dots. For hidden [a/A, a/B] and local [a/A], the message names
        // [a.B].
        if(myInterfaces.containsAll(hiddenInterfaces))
            return;
        else {
            hiddenInterfaces.removeAll(myInterfaces);
            if(!hiddenInterfaces.isEmpty()) {
                Log.reportError("binary.21", new Object [] {
                        hiddenInterfaces.toString().replace('/','.'), 
                            myClass.getName().replace('/', '.')});
                throw new ConverterUsageException();
            }
        }
    }

    /* Makes sure that all interfaces implemented by this class are
     * also implemented by its hidden class.*/

    protected final void checkReverseInterfaceNames()
        throws ConverterUsageException {
        // if no hidden class, no need to compare
        if(getClassInfo().getAttributes() == null) return;
        
        // if hiddenClass is not compatible, no need to compare names
        if(!getClassInfo().isCompatibleWith(getLinker().getClassPool())) return;

        com.sun.javacard.classfile.ClassInfo hiddenClass =
            getClassInfo().getAttributes();
         
        ClassInfo myClass = getClassInfo();
        Vector<String> hiddenInterfaces =
            new Vector<String>(Arrays.asList(hiddenClass.getInterfaceNames()));
        Vector<String> myInterfaces = 
            new Vector<String>(Arrays.asList(myClass.getInterfaceNames()));

        // Mirror of checkInterfaceNames: interfaces declared here but not by the hidden class go
        // into binary.37. Passing both checks means the two interface sets are equal, apart from
        // order and duplicates.
        if(hiddenInterfaces.containsAll(myInterfaces))
            return;
        else {
            myInterfaces.removeAll(hiddenInterfaces);
            if(!myInterfaces.isEmpty()) {
                Log.reportError("binary.37", new Object [] {
                        myInterfaces.toString().replace('/','.'), 
                            myClass.getName().replace('/', '.')});
                throw new ConverterUsageException();
            }
        }
    }
}
