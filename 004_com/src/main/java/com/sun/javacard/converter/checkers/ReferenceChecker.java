package com.sun.javacard.converter.checkers;

import com.sun.javacard.basicstructure.ClassDefinition;
import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.basicstructure.PackageDefinition;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfField;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcException;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcImportTokenTable;
import com.sun.javacard.jcfile.JcImportTokenTableEntry;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.constants.JcConstantFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantSuperMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstrClassRef;
import com.sun.javacard.jcfile.instructions.JcInstrFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstrInterfaceRef;
import com.sun.javacard.jcfile.instructions.JcInstrMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Vector;

/**
 * Checks that every class, field and method referenced by a package can be resolved, either in the
 * package itself or through the export files of imported packages. Each resolved external
 * reference is recorded with its token in an import token table, which is attached to the package
 * at the end of check(). Resolution problems are reported through Notifier and do not stop the
 * walk at once. Only a few conditions throw a ConverterException.
 */
public class ReferenceChecker {
    /** dummy value for line number, if there is no line number available. */
    private static final int NO_LINE_NUMBER = -1;

    /** the package to check imports. */
    private JcPackage      jc_package;
    /** the table for referenced tokens. */
    private JcImportTokenTable token_table;
    /** if true, only liks to the export only are checked. */
    private boolean        check_export_only;
    /** the name of the package to check. */
    private String         this_package_name;
    /** the export file manager. */
    private ExportFileManager ex_manager;

    /**
     * The package name is read once here and compared against the package part of every referenced
     * name. A reference counts as internal only when the package parts are equal. A fresh token
     * table is created for each checker, so entries never carry over between packages.
     */
    public ReferenceChecker(JcPackage jc_package, ExportFileManager ex_manager,
                            boolean check_export_only) {
        this.jc_package = jc_package;
        this_package_name = jc_package.getPackageName();
        token_table = new JcImportTokenTable();
        this.ex_manager = ex_manager;
        this.check_export_only = check_export_only;
    }

    /**
     * The order matters. Every class must be walked first so that the token table holds all
     * external references. The import package list is then derived from that table. After that it
     * is limited in size, checked for duplicate AIDs, and only then stored in the package.
     */
    public void check() throws Exception {
        //collect information about referenced classes
        JcClass[] o_classes = jc_package.getClasses();

        for (JcClass o_class : o_classes) {
            checkClass(o_class);
        }

        ///////////////////
        // CONSTRUCT Package_info structure
        //////////////

        PackageDefinition[] definitions = constructImportPackageInfos();

        // At most 128 imported packages are accepted. Going over the limit is reported and stops
        // the conversion with an exception, not just an error count.
        if (definitions.length > 128) {
            Notifier.error("subset.52");
            throw new ConverterException();
        }

        // Duplicate AIDs are checked before the table is attached, so a package whose imports
        // clash is never given an import token table.
        checkPackageAIDs(definitions);

        // The import package infos go into the token table before the table is handed to the
        // package, so the package only ever sees a complete table.
        token_table.setImportPackageInfos(definitions);
        jc_package.setImportTokenTable(token_table);
    }

    /**
     * Checks all references within a class.
     * @param jc The class check.
     * @throws Exception This is thrown in an error case.
     */
    private void checkClass(JcClass jc) throws Exception {
        // check super class reference
        int access_flags = jc.getAccessFlags();
        // In export-only mode a non-public class is skipped entirely. Its super types, fields and
        // methods are not checked and add no token entries.
        if (check_export_only && !Modifier.isPublic(access_flags)) {
            // Only public classes are part of the export file. If there is a
            // subjacent interface, that is not public, it should not be
            // contained in the super interface array of the jc file.
            return;
        }

        String super_name = jc.getSuperClassName();

        // A null super class name ends the super class check, as for a class with no superclass.
        if (super_name != null) {
            //check super class reference
            if (Names.getPackageName(super_name).equals(this_package_name)) {
                // check super class from the current package
                if (jc_package.getClass(super_name) == null) {
                     Notifier.error("linking.3", new String[] {
                         jc.getClassName().replace('/', '.'),
                         super_name.replace('/', '.')});
                } else if (!jc.isInterfaceType()
                           && jc_package.getClass(super_name).isInterfaceType()) {
                    // a class must not extend an interface
                    Notifier.error("linking.23", new String[] {
                        jc.getClassName().replace('/', '.'),
                        super_name.replace('/', '.')});
                }

            } else {
                // check super class from an imported package
                EfClass ex_class = ex_manager.getClass(super_name);

                if (ex_class == null) {
                    Notifier.error("linking.2", new String[] {
                        jc.getClassName().replace('/', '.'),
                        super_name.replace('/', '.'),
                        Names.getExportFileName(Names.getPackageName(
                            super_name))});
                } else {
                    // Only superclasses from imported packages get a token entry. A superclass in
                    // the current package needs no import token.
                    token_table.addClassEntry(super_name,
                                              ex_class.getClassToken());
                }
            }
        }
        // Do not continue when super class cannot be resolved
        // because this is fatal in all subsequent referer checks.
        if (Notifier.getErrorCount() > 0) {
            // This tests the global error count, not only the errors raised for this class. Once
            // any error has been reported, by this class or an earlier one, every later class
            // returns here and its fields, methods and bytecode are not checked.
            return;
        }

        // check reference to super interfaces. All referenced interfaces must be
        // defined as export only, if the parts option equals -public. If we have
        // the complete set of files, all super interfaces must be present.
        checkSuperInterfaces(jc);

        // check field descriptors
        for (JcField field : jc.getFields()) {
            access_flags = field.getAccessFlags();

            // In export-only mode only public and protected fields have their type checked,
            // because only those appear in the export file. In full mode every field is checked.
            if (!check_export_only
                    || Modifier.isPublic(access_flags)
                    || Modifier.isProtected(access_flags)) {
                checkFieldDescriptor(jc, jc.getClassName(),
                                     field.getFieldName(),
                                     field.getFieldDescriptor(),
                                     NO_LINE_NUMBER);
            }
        }

        //check method descriptors
        for (JcMethod method : jc.getMethods()) {
            access_flags = method.getAccessFlags();

            // The same visibility filter as for fields: in export-only mode, package-private and
            // private method signatures are left out.
            if (!check_export_only
                    || Modifier.isPublic(access_flags)
                    || Modifier.isProtected(access_flags)) {
                checkMethodDescriptor(jc, jc.getClassName(),
                                      method.getMethodName(),
                                      method.getMethodDescriptor(),
                                      NO_LINE_NUMBER);
            }

            // Bytecode and exception handlers refer to other classes only from method bodies, so
            // they are checked only when the full package is converted.
            if (!check_export_only) {
                // Bytecode references are not considered in export_only mode.
                checkBytecode(jc, method);

                // exception references are checked, if the bytecodes are checked
                checkExceptionTable(jc, method);
            }
        }
        // check references in method tables is required, because
        // jc classes without method invocations do not have method references.

        for (MethodDefinition def : jc.getPublicMethodTable().getMethods()) {
            // The public and package method tables are checked whatever the mode. Some entries in
            // them, such as inherited methods, may have no matching instruction reference
            // elsewhere, and their signatures still need token entries.
            checkMethodDescriptor(jc, jc.getClassName(), def.getMethodName(),
                                  def.getMethodDescriptor(), NO_LINE_NUMBER);
        }

        for (MethodDefinition def : jc.getPackageMethodTable().getMethods()) {
            checkMethodDescriptor(jc, jc.getClassName(), def.getMethodName(),
                                  def.getMethodDescriptor(), NO_LINE_NUMBER);
        }
    }

    /**
     * Checks the super interfaces of a class.
     *
     * @param jc JcClass
     * @throws Exception
     */
    private void checkSuperInterfaces(JcClass jc) throws Exception {
        // if the converter parts option equals -public, only super interfaces
        //defined in the export only (== public definitions) part are contained
        // in the jc file.

        String[] super_ifaces;

        // In export-only mode only the public super interfaces are present in the output, so only
        // those are checked. Non-public ones would otherwise be reported as missing from the
        // export file.
        if (check_export_only) {
            super_ifaces = jc.getPublicSuperInterfaces();
        } else {
            super_ifaces = jc.getSuperInterfaces();
        }

        for (String super_iface : super_ifaces) {
            // Internal interfaces are only checked to exist and to be interfaces when the checked
            // type is itself an interface. External interfaces must be found in an export file,
            // and their class token is recorded.
            if (Names.getPackageName(super_iface).equals(this_package_name)) {
                // check super iface from the current package
                if (jc_package.getClass(super_iface) == null) {
                    Notifier.error("linking.5", new String[] {
                        jc.getClassName().replace('/', '.'),
                        super_iface.replace('/', '.')});
                } else if (jc.isInterfaceType()
                           && !jc_package.getClass(super_iface).
                           isInterfaceType()) {
                    // an interface must not extend a class
                    Notifier.error("linking.24", new String[] {
                        jc.getClassName().replace('/', '.'),
                        super_iface.replace('/', '.')});
                }

            } else {
                // check super iface from an imported package
                EfClass ex_class = ex_manager.getClass(super_iface);

                if (ex_class == null) {
                    Notifier.error("linking.4", new String[] {
                        jc.getClassName().replace('/', '.'),
                        super_iface.replace('/', '.'),
                        Names.getExportFileName(Names.getPackageName(
                            super_iface))});
                } else {
                    token_table.addClassEntry(super_iface,
                                              ex_class.getClassToken());
                }
            }
        }
    }

    /**
     * Complete field reference checking. The method does not check for the
     * existence of the type that belongs to the field if applicable.
     *
     * @param jc JcClass The class which owns the field reference.
     * @param owner_name String The name of the class which owns the field.
     * @param field_name String The name of the field.
     * @param descriptor String The descriptor of teh field.
     * @param line_number int The source line number. For non-instruction level
     * fields, this parameter equals NO_LINE_NUMBER.
     * @throws Exception Is thrown, if the checking of the field fails. Note that
     * for resolution errors, no excpetion is thrown but an error message has
     * been issued to teh user. Mainly, is is an error if the requsted class
     * cannot be loaded.
     * @return String  The name of the super class in which the field was
     * found. The method returns null, if the class name should not be replaced.
     */
    private String checkField(JcClass jc, String owner_name, String field_name,
                              String descriptor, int line_number)
            throws Exception {
        // Resolves a field reference. Internal owners are searched first in the owner class, then
        // up the internal superclass chain, and then in the first external superclass and its
        // listed super classes. External owners are searched in the owner and then in its super
        // class names. The returned name is the class that actually declares the field, and it
        // replaces the owner name in the instruction. Null means the owner stays as it is, either
        // because the field was found directly or because an error was reported.
        if (Names.getPackageName(owner_name).equals(this_package_name)) {
            // check a field from the current package

            JcClass owner = jc_package.getClass(owner_name);

            // An unknown owner class gives two errors, one for the class and one for the field, so
            // the user sees both the missing type and the access that needed it.
            if (owner == null) {
                Notifier.error(line_number, "linking.7", new String[] {
                    jc.getClassName().replace('/', '.'),
                    owner_name.replace('/', '.')});

                Notifier.error(line_number, "linking.13", new String[] {
                    jc.getClassName().replace('/', '.'),
                    field_name, owner_name.replace('/', '.'),
                    DataType.getTypeString(descriptor)});

            } else if (jc_package.getField(owner_name, field_name, descriptor)
                       == null) {
                // try to resolve recursively in superclasses to find inherited
                // fields from the current package or any imported export files.
                // This is required if the owner class extends a class from
                // another package.

                boolean resolving_ended = false;
                boolean field_resolution_error = false;
                // The walk starts at the owner and moves one superclass per loop pass. It returns
                // as soon as a declaring class is found. It sets resolving_ended on failure, or
                // when the walk reaches a class outside the current package.
                String owss_name = owner.getClassName();
                String super_name;

                while (!resolving_ended) {
                    if (jc_package.getClass(owss_name) != null) {
                        // the current class definition is part of the
                        // current package.

                        super_name = jc_package.getClass(owss_name).
                                                getSuperClassName();

                        // An internal superclass that declares the field is returned at once. No
                        // token entry is added, because internal fields need no import token.
                        if (jc_package.getClass(super_name) != null) {
                            // the super class is part of the current pckg
                            owss_name = super_name;

                            if (jc_package.getField(owss_name, field_name,
                                                    descriptor) != null) {
                                // the field was found in the current super class.
                                // Assume the field accessed from the
                                // owner class as an inherited field.
                                return owss_name;
                            }
                            // the field was not found in the current pckg.
                            // Continue with the next super class.
                            continue;
                        } else {
                            // the super class is not part of the current pckg
                            owss_name = super_name;
                            // search inherited fields in export files

                            EfClass ex_class;

                            // The first superclass outside the package is looked up in the export
                            // files. From here the search does not climb further one step at a
                            // time. It only tries this class and its listed super class names.
                            ex_class = ex_manager.getClass(owss_name);

                            if (ex_class == null) {
                                // the super class is not found in the export files.
                                field_resolution_error = true;
                                resolving_ended = true;
                            } else if (ex_class.getField(field_name, descriptor)
                                != null) {
                                // field exists in the next super class.
                                resolving_ended = true;

                                // The field entry is keyed by the external class that declares the
                                // field, together with that class's token and the field token from
                                // the export file.
                                token_table.addFieldEntry(owss_name,
                                    ex_manager.getClass(owss_name).
                                        getClassToken(),
                                        field_name,
                                        ex_class.getField(field_name,
                                            descriptor).
                                        getFieldToken());

                                return owss_name;

                            } else {
                                // field was not found in the next super class
                                // of the current hierachy path. Search for the
                                // field on other hierarchy paths.
                                String[] ss_names = ex_class.getSuperClassNames();

                                // The export file already lists every super class name of this
                                // class, so one flat pass over them covers the rest of the
                                // external hierarchy.
                                for (int i = 0; i < ss_names.length; i++) {
                                    EfClass ss_class =
                                        ex_manager.
                                        getClass(ss_names[i]);

                                    if (ss_class != null && ss_class.getField(field_name, descriptor)
                                        != null) {

                                        // the field was found the other super
                                        // class. The resolution has ended.
                                        resolving_ended = true;

                                        token_table.addFieldEntry(
                                            ss_names[i],
                                            ex_manager.getClass(ss_names[i]).
                                                getClassToken(),
                                                field_name,
                                                ss_class.getField(field_name,
                                                    descriptor).
                                                getFieldToken());
                                        // Returns the name of the external super class that
                                        // declares the field. The caller writes it into the field
                                        // reference.
                                        return ss_names[i];
                                    }
                                }
                                // No listed super class declares the field, so the walk ends with
                                // an error.
                                field_resolution_error = true;
                                resolving_ended = true;
                            }
                        }
                    } else {
                        // the class definition is not part of the current
                        // package, so the field cannot be resolved.
                        field_resolution_error = true;
                        resolving_ended = true;
                    }
                }

                // The message depends on whether the owner class is an interface: linking.19 for
                // interface owners and linking.13 for classes. Both use the same message data.
                if (field_resolution_error) {
                    int access = owner.getAccessFlags();
                    Object[] msg_data = new Object[] {
                        jc.getClassName().replace('/', '.'), field_name,
                        owner_name.replace('/', '.'),
                        DataType.getTypeString(descriptor)};

                    if (Modifier.isInterface(access)) {
                        Notifier.error(line_number, "linking.19", msg_data);

                    } else {

                        Notifier.error(line_number, "linking.13", msg_data);

                    }
                }
            } else {
                // field successfully resolved in the referenced package.
                return null;
            }
        } else {
            // check a field from an imported package

            // First, check the class which is the owner of the field.
            EfClass owner;

            // For an owner in an imported package, the owner class must exist in its export file.
            // If it does not, the field cannot be checked at all.
            owner = ex_manager.getClass(owner_name);

            if (owner == null) {
                Notifier.error(line_number, "linking.6", new String[] {
                    jc.getClassName().replace('/', '.'),
                    owner_name.replace('/', '.'),
                    Names.getExportFileName(Names.getPackageName(
                        owner_name))});
                // This is the only field resolution error that throws. The conversion stops
                // instead of going on to the field descriptor check.
                throw new ConverterException();
            } else {
                // The owner class was resolved.

                EfField field = ex_manager.getField(owner_name,
                                                    field_name, descriptor);

                 if (field == null) {
                     // try to resolve recursively in superclasses.
                     boolean resolved = false;

                     String[] ss_names =
                         ex_manager.getClass(owner_name).getSuperClassNames();

                     // The loop stops at the first super class name that has the field. When the
                     // field is found through a superclass this way, no token entry is added and
                     // the owner name is not replaced.
                     for (int i = 0; !resolved && i < ss_names.length; i++) {
                         if (ex_manager.getField(ss_names[i], field_name,
                                        descriptor) != null) {
                             resolved = true;
                         }
                     }

                     if (!resolved) {
                         Object[] msg_data = new Object[] {
                             jc.getClassName().replace('/', '.'), field_name,
                          owner_name.replace('/', '.'),
                          Names.getExportFileName(Names.getPackageName(
                              owner_name))};


                        // The message depends on whether the external owner is an interface:
                        // linking.18 for interface owners and linking.12 for classes.
                        if (Modifier.isInterface(owner.getAccessFlags())) {
                            Notifier.error(line_number, "linking.18", msg_data);
                        } else {
                            Notifier.error(line_number, "linking.12", msg_data);
                        }
                    } else {
                        // the field was successfully resolved via a superclass.
                        // Hence, there is no error.
                    }
                    return null;
                } else {
                    // Direct hit in the owner's export file. The entry is recorded under the
                    // referenced owner, and the instruction keeps its owner name.
                    token_table.addFieldEntry(owner_name, owner.getClassToken(),
                                              field_name,
                                              field.getFieldToken());
                    return null;
                }
            }
        }
        // Reached after the error paths of an internal owner. Null keeps the instruction's owner
        // name unchanged.
        return null;
    }

    /**
     * Checks only the field's own type, not the field itself. Primitive types are skipped. An
     * internal class type must exist in the package. An external class type must exist in its
     * export file, and its class token is recorded.
     */
    private void checkFieldDescriptor(JcClass jc, String owner_name,
                                      String field_name, String descriptor,
                                      int line_number) throws Exception {
        // check whether the class of the field is a class from a package that is
        // not checked
        // extract type name from descriptor
        String class_name = Names.getClassNameFromDescriptor(descriptor);

        if (class_name == null) {
            // the type is a primitive type
            return;
        }

        if (Names.getPackageName(class_name).equals(this_package_name)) {
            if (jc_package.getClass(class_name) == null) {
                Notifier.error(line_number, "linking.14", new String[] {
                    jc.getClassName().replace('/', '.'), // 0
                    class_name.replace('/', '.'), // 1
                    owner_name.replace('/', '.')+"."+field_name}); // 2

            } else {
                // type has been resolved. No further action required.
            }
        } else {
            EfClass ex_class = ex_manager.getClass(class_name);

            if (ex_class == null) {
                // An external type that cannot be found gives two errors: the missing class in its
                // export file, and the field whose type needed it.
                Notifier.error(line_number, "linking.6", new String[] {
                               jc.getClassName().replace('/', '.'),
                               class_name.replace('/', '.'),
                               Names.getExportFileName(Names.getPackageName(class_name))});

                Notifier.error(line_number, "linking.14", new String[] {
                               jc.getClassName().replace('/', '.'),
                               class_name.replace('/', '.'),
                               owner_name.replace('/', '.')+"."+field_name});
            } else {
                token_table.addClassEntry(class_name, ex_class.getClassToken());
            }
        }
    }

    /**
     * Checks a method reference.
     * @param jc JcClass The owner class of the instruction holding the method
     * reference.
     * @param owner_name String The name of the class that belongs to the method.
     * @param method_name String The method name.
     * @param descriptor String The method descriptor.
     * @param line_number int The source line number of the instruction that
     * containts the method reference. If the reference is no instruction
     * reference, the line number parameter must be NO_LINE_NUMBER.
     * @throws Exception Is thrown fi the checking of the method reference fails.
     * Typically, this happens with exceptions that are generated by the used
     * accessor functions to get required values or if there is an internal
     * error.
     * @return String Returns the name of the class that owns the method (maybe
     * one of the superclasses). The return value equals null, if the class name
     * should not be replaced by the accessor instruction.
     */
    private String checkMethod(JcClass jc, String owner_name,
                               String method_name, String descriptor,
                               int line_number) throws Exception {
        // Stays null unless the method is found in a superclass. In that case it holds the name of
        // the declaring superclass, which replaces the owner in the instruction.
        String new_owner_name = null;

        // The internal-owner branch has two resolution paths. If the method appears in the owner's
        // public or package method table, the method is inherited and the superclass chain is
        // walked without reporting failure. Otherwise the chain is walked for regular classes
        // only, and reaching the top without a match is an error.
        if (Names.getPackageName(owner_name).equals(this_package_name)) {
            // check for methods from the current package

            JcClass owner = jc_package.getClass(owner_name);

            if (owner == null) {
                Notifier.error(line_number, "linking.7", new String[] {
                    jc.getClassName().replace('/', '.'),
                    owner_name.replace('/', '.')});

                Notifier.error(line_number, "linking.9", new Object[] {
                    jc.getClassName().replace('/', '.'),
                    Names.getMethodNameInJavaStyle(method_name, descriptor),
                    owner_name.replace('/', '.')});
            } else if (jc_package.getMethod(owner_name, method_name,
                                            descriptor) == null) {
                // try to resolve recursively into a super class to accept
                // methods defined in a super class.

                // Check whether the method resolves with a method defined
                // in a public or package table.

                if (checkMethodTable(owner, method_name, descriptor)) {
                    // The method table already lists the method, so this walk only looks for the
                    // class that declares it. It ends at the first internal superclass that
                    // declares the method, or at the first external superclass.
                    String ownerss_name = owner.getClassName();
                    String super_name = null;
                    boolean resolving_ended = false;

                    while (!resolving_ended) {
                        ClassDefinition current_super;
                        // check whether the super class is part of the actual
                        // package.

                        if (Names.getPackageName(ownerss_name).
                            equals(jc_package.getPackageName()) &&
                            jc_package.getClass(ownerss_name) != null) {
                            // step down in the super class hierarchy (package)
                            current_super = jc_package.getClass(ownerss_name);
                        } else {
                            // the current super class is not part of the
                            // current package.
                            current_super = ex_manager.getClass(ownerss_name);
                        }

                        // A null superclass name means the walk has passed the root class. The
                        // loop then ends with no new owner and no error.
                        super_name = current_super.getSuperClassName();

                        if (super_name == null) {
                            // continuation of resolution is not possible
                            // because the last class has been resolved as type
                            // Object.
                            resolving_ended = true;
                        } else {
                            if (Names.getPackageName(super_name).
                                equals(jc_package.getPackageName()) &&
                                jc_package.getClass(super_name) != null) {
                                // the super class is part of the actual package.
                                ownerss_name = super_name;

                                if (jc_package.getClass(ownerss_name).
                                    getMethod(method_name, descriptor) != null) {
                                    resolving_ended = true;
                                    new_owner_name = ownerss_name;
                                } else {
                                    // no action required
                                    // continue with the next super class.
                                }
                            } else {
                                // the super class is not part of the actual
                                // package. The method is taken from the
                                // referenced class.
                                ownerss_name = super_name;

                                EfClass ex_class = ex_manager.getClass(
                                    ownerss_name);

                                // The token is taken from the first superclass outside the
                                // package. That class's export file is expected to declare the
                                // method, because the method table already lists it.
                                int token = ex_class.getMethod(
                                    method_name, descriptor).getMethodToken();

                                // Method entries are keyed by class name, class token, method name
                                // and descriptor. The descriptor is included so that overloads
                                // with the same name get separate tokens.
                                token_table.addMethodEntry(ownerss_name,
                                                           ex_class.
                                                           getClassToken(),
                                                           method_name,
                                                           descriptor,
                                                           token);

                                resolving_ended = true;
                                new_owner_name = ownerss_name;
                            }
                        }
                    }
                } else {
                    Object[] msg_data = {
                        jc.getClassName().replace('/', '.'),
                        Names.getMethodNameInJavaStyle(method_name, descriptor),
                        owner_name.replace('/', '.')};

                        // The method is not in the owner's method tables. A regular class still
                        // tries its superclasses, while an interface owner is reported at once
                        // with linking.17.
                        int access_flags = owner.getAccessFlags();

                        if (!Modifier.isInterface(access_flags)) {
                            // The class is a regular class. Try to resolve
                            // into a superclass.

                            String ownerss_name = owner.getClassName();
                            String super_name = null;
                            boolean resolving_ended = false;

                            while (!resolving_ended) {
                                // check whether the super class is part of the
                                // actual package.

                                if (Names.getPackageName(ownerss_name).
                                    equals(jc_package.getPackageName()) &&
                                    jc_package.getClass(ownerss_name) != null) {
                                    // step down in the super class hierarchy (package)
                                    super_name = jc_package.getClass(
                                        ownerss_name).getSuperClassName();
                                } else {
                                    // the current super class is not part of the
                                    // current package.
                                    super_name = ex_manager.getClass(ownerss_name).
                                        getSuperClassName(ex_manager);
                                }

                                if (super_name == null) {
                                    // continuation of resolution is not possible
                                    // because the last class has been resolved as
                                    // type Object.
                                    resolving_ended = true;
                                    // The walk reached the root without finding the method, so the
                                    // reference is unresolved and linking.9 is reported.
                                    Notifier.error(line_number, "linking.9", msg_data);
                                } else {
                                    if (Names.getPackageName(super_name).
                                        equals(jc_package.getPackageName()) &&
                                        jc_package.getClass(super_name) != null) {
                                        // the super class is part of the actual package.
                                        ownerss_name = super_name;

                                        if (jc_package.getClass(ownerss_name).
                                            getMethod(method_name, descriptor) != null) {
                                            resolving_ended = true;
                                            new_owner_name = ownerss_name;
                                        } else {
                                            // no action required
                                            // continue with the next super class.
                                        }
                                    } else {
                                        // the super class is not part of the actual
                                        // package.
                                        ownerss_name = super_name;

                                        EfClass ex_class = ex_manager.getClass(
                                                ownerss_name);

                                        // Unlike the table-based walk, a missing method in an
                                        // external superclass is not final. The loop moves on to
                                        // that class's own superclass.
                                        EfMethod ef_method = (ex_class == null) ? null
                                                : ex_class.getMethod(
                                                method_name, descriptor);
                                        // try to resolve into the referenced class.
                                        if (ex_class == null) {
                                            // the super class is not found in the export files.
                                            resolving_ended = true;
                                            Notifier.error(line_number, "linking.9", msg_data);
                                        } else if (ef_method != null) {
                                            // resolution successful.
                                            resolving_ended = true;
                                            int token = ef_method.getMethodToken();

                                            token_table.addMethodEntry(ownerss_name,
                                                    ex_class.
                                                    getClassToken(),
                                                    method_name,
                                                    descriptor,
                                                    token);
                                            new_owner_name = ownerss_name;
                                        } else {
                                            // the method has not been found in the
                                            // current class. Continue with its
                                            // superclasses. The flag resolving_ended
                                            // is already false.
                                        }
                                    }
                                }
                            }
                        } else {
                            Notifier.error(line_number, "linking.17", msg_data);
                        }
                }
            } else {
                // no action required. The method was successfully resolved.
            }
        } else {
            // check for a method in an exporter package
            EfClass owner;

            // For an owner in an imported package, a missing owner class gives two errors, one for
            // the class and one for the method. Unlike fields, no exception is thrown.
            owner = ex_manager.getClass(owner_name);

            if (owner == null) {
                Notifier.error(line_number, "linking.6", new String[] {
                    jc.getClassName().replace('/', '.'),
                    owner_name.replace('/', '.'),
                    Names.getExportFileName(Names.getPackageName(
                        owner_name))});

                Notifier.error(line_number, "linking.8", new Object[] {
                               jc.getClassName().replace('/', '.'),
                               Names.getMethodNameInJavaStyle(method_name,
                                                              descriptor),
                               owner_name.replace('/', '.'),
                               Names.getExportFileName(Names.getPackageName(
                                   owner_name))});
            } else {
                // The owner class was resolved. Now, resolve the method.
                EfMethod method = ex_manager.getMethod(owner_name,
                    method_name,
                    descriptor);

                // Only the owner's export file is searched. External methods are not looked up in
                // superclasses here, and the message depends on whether the owner is an interface.
                if (method == null) {
                    Object[] msg_data = {
                            jc.getClassName().replace('/', '.'),
                            Names.getMethodNameInJavaStyle(method_name, descriptor),
                            owner_name.replace('/', '.'),
                            Names.getExportFileName(Names.getPackageName(
                        owner_name))};

                    // check if owner is an interface
                    if (Modifier.isInterface(owner.getAccessFlags())) {
                        Notifier.error(line_number, "linking.16",  msg_data);
                    } else {
                        Notifier.error(line_number, "linking.8",  msg_data);
                    }

                } else {
                    // Direct hit. The entry is recorded under the referenced owner, and the
                    // instruction keeps its owner name.
                    token_table.addMethodEntry(owner_name,
                                               owner.getClassToken(),
                                               method_name, descriptor,
                                               method.getMethodToken());
                }
            }
        }
        // Null on every error path and on every direct hit, so the caller only rewrites the owner
        // when a superclass declares the method.
        return new_owner_name;
    }

    /**
     * This method checks whether the searched method is in the public or package
     * method table from the given class.
     *
     * @param jc JcClass The class that is searched in.
     * @param method_name String The name of the method.
     * @param descriptor String The descriptor of the method.
     * @return boolean Is true, if the methods occurs in the public of the
     * package method table.
     */
    private boolean checkMethodTable(JcClass jc, String method_name,
                                     String descriptor) {
        // The public table is searched before the package table. A match needs both the name and
        // the full descriptor, so overloads are told apart.
        for (MethodDefinition def : jc.getPublicMethodTable().getMethods()) {
            if (def.getMethodName().equals(method_name) && def.getMethodDescriptor().
                equals(descriptor)) {
                return true;
            }

        }

        for (MethodDefinition def : jc.getPackageMethodTable().getMethods()) {
            if (def.getMethodName().equals(method_name) && def.getMethodDescriptor().
                equals(descriptor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * This method checks whether all referenced classes of the method
     * descriptor are present in the jcpackage structure.
     * @param jc JcClass The class which owns the method.
     * @param owner_name String The name of the class that belongs to the method.
     * @param method_name String The name of the method.
     * @param descriptor String The descriptor of the method.
     * @param line_number int The line number in the source code where the
     * method occurs. If the line number is no useful information, the parameter
     * should be NO_LINE_NUMBER.
     * @throws Exception  Is thrown for internal errors.
     */
    private void checkMethodDescriptor(JcClass jc, String owner_name,
                              String method_name, String descriptor,
                              int line_number) throws Exception {
        // Checks every class type in the signature, first the parameters and then the return type.
        // Primitive types are skipped. Unresolved external types give two errors each, like field
        // types.
        String param_descriptors[] = MethodDescriptor.getParamDescriptors(
            descriptor);

        // check the parameter types for their package membership
        for (String param_descriptor : param_descriptors) {
            String class_name;
            class_name = Names.getClassNameFromDescriptor(param_descriptor);

            if (class_name == null) {
                continue; // the parameter which is checked actually is a primitive type
            }

            if (Names.getPackageName(class_name).equals(this_package_name)) {
                if (jc_package.getClass(class_name) == null) {
                    Notifier.error(line_number, "linking.10",  new String[] {
                                         jc.getClassName().replace('/', '.'),
                                         class_name.replace('/', '.'),
                                         owner_name.replace('/', '.') + "." +
                                         Names.getMethodNameInJavaStyle(method_name, descriptor)});
                } else {
                    // the parameter type is a class of the current package
                    // and has been resolved. Nothing to do.
                }
            } else {
                // the parameter type is a class from another package
                EfClass ex_class = ex_manager.getClass(class_name);

                if (ex_class == null) {
                    // the exported class which is the parameter of a method
                    // is not defined in the referenced export file.
                    Notifier.error(line_number, "linking.6", new String[] {

                                        jc.getClassName().replace('/', '.'),
                                        class_name.replace('/', '.'),
                                        Names.getExportFileName(Names.
                                            getPackageName(class_name))
                                        });
                    // the exported class which is a parameter of the method
                    // can not be resolved via the referenced export file.

                    Notifier.error(line_number, "linking.10", new String[] {
                                         jc.getClassName().replace('/', '.'),
                                         class_name.replace('/', '.'),
                                         owner_name.replace('/', '.') + "." +
                                         Names.getMethodNameInJavaStyle(
                        method_name, descriptor)});
                } else {
                    // Each external parameter type is recorded as a class entry, even when the
                    // method itself is internal.
                    token_table.addClassEntry(class_name, ex_class.getClassToken());
                }
            }
        }

        // check the return type for its package membership
        String class_name;
        // The return type is handled like a parameter. A primitive return type, including void,
        // ends the check.
        class_name = Names.getClassNameFromDescriptor(MethodDescriptor.
                getReturnDescriptor(descriptor));

        if (class_name == null) {
            // the return type is a primitive type
            return;
        }

        if (Names.getPackageName(class_name).equals(this_package_name)) {
            if (jc_package.getClass(class_name) == null) {
                Notifier.error(line_number, "linking.11",  new Object[] {
                                     jc.getClassName().replace('/', '.'),
                                     class_name.replace('/', '.'),
                                     owner_name.replace('/', '.') + "." +
                                     Names.getMethodNameInJavaStyle(method_name, descriptor)});
            } else {
                // the return type is a class of the current package
                // and has been resolved. Nothing to do.
            }
        } else {
            // the exported return type is a class from another package
            EfClass ex_class = ex_manager.getClass(class_name);

            if (ex_class == null) {
                Notifier.error(line_number, "linking.6", new String[] {
                                    jc.getClassName().replace('/', '.'),
                                    class_name.replace('/', '.'),
                                    Names.getExportFileName(Names.
                                        getPackageName(class_name))
                                    });
                // the exported class which is a return value of the method
                // can not be resolved via the referenced export file.

                Notifier.error(line_number, "linking.11",  new Object[] {
                                     jc.getClassName().replace('/', '.'),
                                     class_name.replace('/', '.'),
                                     owner_name.replace('/', '.') + "." +
                                     Names.getMethodNameInJavaStyle(method_name, descriptor)});
            } else {
                token_table.addClassEntry(class_name, ex_class.getClassToken());
            }
        }
    }

    /**
     * This method checks whether a method contains illegal class or field
     * references in its bytecode instructions. Those references are linked if
     * they are typewise compatible.
     *
     * It must be noted that class losses are not checked with this method.
     *
     * @param jc JcClass The class which contains the method.
     * @param jc_method JcMethod The method to check.
     * @throws Exception Is thrown for errors in this call with a reasonable
     * error message, for internal errors with a standard message.
     */
    private void checkBytecode(JcClass jc, JcMethod jc_method) throws Exception {
        // The code is a linked list of instructions, walked from the first to the last through
        // getNextInstr. A method without code gives null, and the loop does not run.
        JcInstruction code;
        code = jc_method.getCode();
        JcInstruction current = code;
        int line_number;
        String new_owner;

        while (current != null) {
            line_number = current.getSourceLineNumber();

            // The three instanceof tests are independent and not chained with else. An instruction
            // that matches more than one kind is checked under each of them.
            if (current instanceof JcInstrClassRef) {
                JcConstantClassRef class_ref;

                class_ref = ((JcInstrClassRef)current).getClassRef();

                // Some class-referencing instructions have no class ref, and for those the class
                // check is skipped.
                if (class_ref != null) {
                    // There are some instructions (anewarray, ...) that contain
                    // class references but their ClassRef is unspecified.

                    String owner_name = class_ref.getClassName();
                    // check class field of accessed by the instruction.
                    if (Names.getPackageName(owner_name).equals(
                        this_package_name)) {
                        if (jc_package.getClass(owner_name) == null) {
                            Object[] msg_data = {
                                jc.getClassName().replace('/', '.'),
                                owner_name.replace('/', '.')};

                            // Interface instructions get their own messages (linking.21 and
                            // linking.20) in place of the class messages (linking.7 and
                            // linking.6).
                            if (current instanceof JcInstrInterfaceRef) {
                                Notifier.error(line_number, "linking.21", msg_data);
                            } else {
                                Notifier.error(line_number, "linking.7", msg_data);
                            }
                        }
                    } else {
                        EfClass ex_class;
                        ex_class = ex_manager.getClass(owner_name);

                        if (ex_class == null) {
                            Object[] msg_data = {
                                jc.getClassName().replace('/', '.'),
                                owner_name.replace('/', '.'),
                                Names.getExportFileName(Names.getPackageName(
                                owner_name))};

                            if (current instanceof JcInstrInterfaceRef) {
                                Notifier.error(line_number, "linking.20", msg_data);
                            } else {
                                Notifier.error(line_number, "linking.6", msg_data);
                            }
                        } else {
                            token_table.addClassEntry(owner_name,
                                                      ex_class.getClassToken());
                        }
                    }
                }
            }

            if (current instanceof JcInstrFieldRef) {
                JcConstantFieldRef field_ref;
                field_ref = ((JcInstrFieldRef)current).getFieldRef();
                String owner_name = field_ref.getClassName();
                String field_name = field_ref.getFieldName();
                String descriptor = field_ref.getDescriptor();

                new_owner = checkField(jc, owner_name, field_name, descriptor,
                                       line_number);
                // If the field was found in a superclass, the field ref is rewritten to name that
                // superclass. This changes the package's own constant, not a copy.
                if (new_owner != null) {
                    owner_name = new_owner;
                    field_ref.setClassName(owner_name);
                }

                // The field type is checked after the rewrite, so error messages name the class
                // that declares the field.
                checkFieldDescriptor(jc, owner_name, field_name, descriptor,
                                     line_number);
            }

            if (current instanceof JcInstrMethodRef) {
                JcConstantMethodRef method_ref;
                method_ref = ((JcInstrMethodRef)current).getMethodRef();

                String owner_name = method_ref.getClassName();
                String method_name = method_ref.getMethodName();
                String descriptor = method_ref.getDescriptor();

                // Super method refs are not resolved or descriptor-checked here. Their owner is
                // never rewritten.
                if (method_ref instanceof JcConstantSuperMethodRef) {
                    // No action required here. This special form of a method
                    // reference in the JcConstantSuperMethodRef class
                    // contains only a part of a package member and is used
                    // to implement super invocations.
                } else {
                    // Same owner rewrite as for fields: a method found in a superclass is
                    // re-pointed at the declaring class before its signature is checked.
                    new_owner = checkMethod(jc, owner_name, method_name,
                                            descriptor, line_number);
                    if (new_owner != null) {
                        owner_name = new_owner;
                        method_ref.setClassName(new_owner);
                    }
                    checkMethodDescriptor(jc, owner_name, method_name,
                                          descriptor, line_number);
                }
            }

            current = current.getNextInstr();
        }
    }

    /**
     * Checks the exception table of the given method.
     * @param jc JcClass The class of the method to check.
     * @param jc_method JcMethod The method to check.
     * @throws Exception Is thrown with explicit error messages for false
     * resolutions and user errors, with standard messages for internal errors.
     */
    private void checkExceptionTable(JcClass jc, JcMethod jc_method) throws
            Exception {
        // Each handler's catch type must resolve like any other class reference. Handlers have no
        // source line, so NO_LINE_NUMBER is used.
        JcException[] exceptions = jc_method.getExceptions();

        for (JcException exception : exceptions) {

            String catch_name;
            catch_name = exception.getCatchTypeClassRef().getClassName();

            // Handlers for finally blocks carry the catch type name "finally", and there is no
            // class to resolve for them.
            if (catch_name.equals("finally")) {
                continue;  // the exception refers to a finally block --> skip it
            }

            if (Names.getPackageName(catch_name).equals(this_package_name)) {
                if (jc_package.getClass(catch_name) == null) {
                    Notifier.error(NO_LINE_NUMBER, "linking.15", new Object[] {
                        jc.getClassName().replace('/', '.'),
                        catch_name.replace('/', '.')});
                }
            } else {
                EfClass ex_class;
                ex_class = ex_manager.getClass(catch_name);

                if (ex_class == null) {
                    // For a catch type missing from its export file, the export-file error is
                    // reported without a line number argument. The handler error that follows
                    // passes NO_LINE_NUMBER explicitly.
                    Notifier.error("linking.6", new String[] {
                                   jc.getClassName().replace('/', '.'),
                                   catch_name.replace('/', '.'),
                                   Names.getExportFileName(Names.
                        getPackageName(catch_name))});

                    Notifier.error(NO_LINE_NUMBER, "linking.15", new Object[] {
                        jc.getClassName().replace('/', '.'),
                        catch_name.replace('/', '.')});
                } else {
                    token_table.addClassEntry(catch_name,
                                              ex_class.getClassToken());
                }
            }
        }
    }

    /**
     * This method construces the package_info structure for importing packages.
     * @return PackageInfo[] The constructed package_info structure. */
    private PackageDefinition[]      constructImportPackageInfos() throws Exception {
        // consider only exported entries (type 0) in the imports structure

        JcImportTokenTableEntry[] import_entries = token_table.getEntries();
        String package_name;
        PackageDefinition export_file;
        Vector<PackageDefinition> v_pinfos = new Vector<PackageDefinition>(20);

        for (JcImportTokenTableEntry import_entrie : import_entries) {
            // Only entries of type 0 add an import package. For each one, the export file found by
            // the entry's name is added in table order. The resulting array's length is what the
            // 128 limit and the AID check act on.
            if (import_entrie.getType() == 0) {
                package_name = import_entrie.getName();

                export_file = ex_manager.getExportFile(package_name);

                v_pinfos.addElement(export_file);
            }
        }

        PackageDefinition[] pinfos;
        pinfos = new PackageDefinition[v_pinfos.size()];
        v_pinfos.copyInto(pinfos);

        return pinfos;
    }

    /**
     * Two import packages with the same AID are rejected. The AIDs are compared as hex strings
     * with colon separators, and the first duplicate throws. An empty array passes.
     */
    private static void checkPackageAIDs(PackageDefinition[] packageDefinitions)
        throws ConverterException {

        HashSet<String> aids = new HashSet<String>();

        for (int i = 0; i < packageDefinitions.length; i++) {
            String s = Strings.toHexString(packageDefinitions[i].getAID(), ":");

            if (aids.contains(s)) {
                Notifier.error("binary.57", new Object[] { s });
                throw new ConverterException();

            } else {
                aids.add(s);
            }
        }
    }
}
