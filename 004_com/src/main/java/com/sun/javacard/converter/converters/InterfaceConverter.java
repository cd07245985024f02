package com.sun.javacard.converter.converters;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JField;
import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcException;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcImplementedInterfaceInfo;
import com.sun.javacard.jcfile.JcLocalVariable;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcMethodTable;

import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * This class converts Java interfaces to the corresponding CAP
 * file component JcClass structure.
 */
public class InterfaceConverter extends BaseClassInterfaceConverter {

    /**
     * Constructor.
     */
    public InterfaceConverter(JClassFile java_class, PackageConverter p_converter) {
        // The superclass constructor sets up jc_class and p_converter, which convert() relies on.
        super(java_class, p_converter);
    }

    
    /**
     * This method converts one Java interfaces to the corresponding
     * CAP file component JcClass structure.
     *
     * @throws ConversionException if the interface can't be converted.
     */
    public JcClass convert() throws Exception {
        
        // The int check runs before any flag or structure is set on jc_class.
        intTypeCheck();  

        jc_class.setInterfaceType(true);
        // set the abstract flag
        jc_class.setAccessFlags(jc_class.getAccessFlags() | 0x400);

        // clear the strict flag, which is not used for an interface.
        jc_class.setAccessFlags(jc_class.getAccessFlags() & 
                                                ~0x800);

        if (jc_class.isAnnotation()) {
            // annotation and interface flags
            jc_class.setAccessFlags(8704);

            // An annotation gets only empty values.
            jc_class.setSuperInterfaces(new String[0]);
            // Every list gets an empty value instead of null, so later stages can iterate over an
            // annotation like any interface.
            jc_class.setPublicSuperInterfaces(new String[0]);
            jc_class.setPublicSuperClasses(new String[0]);
            jc_class.setFields(new JcField[0]);
            jc_class.setMethods(new JcMethod[0]);
            jc_class.setPublicMethodTable(new JcMethodTable(new MethodDefinition[0], 
                                                            0));
            jc_class.setPackageMethodTable(new JcMethodTable(new MethodDefinition[0],
                                                             0));

            // Annotations return early. They get no superinterface lookup, no field or method
            // tokens and no remote check.
            return jc_class;
        }

        // determine the list of all superinterfaces of this interface,
        String[] all_superinterfaces = determineAllSuperInterfaces();

        // The full superinterface list is set before the public list is computed and before the
        // compatibility checks.
        jc_class.setSuperInterfaces(all_superinterfaces);
        // determine the list of the public superinterfaces for this Interface.
        String[] public_superinterfaces = determinePublicSuperInterfaces();

        jc_class.setPublicSuperInterfaces(public_superinterfaces);

        // Removed public superinterfaces are always an error. Added ones are checked only when the
        // conversion is not a package upgrade.
        detectRemovedPublicSuperinterfaces();
        // Added public superinterfaces are only permitted for a package upgrade.
        if (!getPackageConverter().getConversionProfile().packageUpgrade) {
            detectAddedPublicSuperinterfaces();
        }

        // determine whether this interface is shareable or not
        boolean is_shareable = determineShareableType(); 

        jc_class.setShareableType(is_shareable);

        // the superclass name of the interface is its only public superclass.
        String[] publicSuperClasses = new String[1];
        // The interface's class file names a superclass, and that name becomes its single public
        // superclass entry.
        publicSuperClasses[0] = java_class.getSuperClassName();
        jc_class.setPublicSuperClasses(publicSuperClasses);
                   
        // Construct the list of fields (static constants) 
        // and convert that list of fields into a list of JcFields.
        JField[] fields = java_class.getFields();

        JcField[] jcfields = new JcField[fields.length];
        for (int index = 0; index < fields.length; index++) {
            // One JcField is created per Java field, in class file order. Token assignment below
            // relies on that order.
            jcfields[index] = new JcField(fields[index]);

            // Associate each field with its corresponding field descriptor, if
            // available
            if (getJcClass().getEfClass() != null) {
                jcfields[index].setEfField(getJcClass().getEfClass().
                   getField(fields[index].getFieldName(),
                            fields[index].getFieldDescriptor()));
            }
        }

        jc_class.setFields(jcfields);

        // These checks need the fields already set on jc_class, and tokens are assigned only after
        // all of them pass.
        detectRemovedAPIFields();
        detectAddedAPIFields();
        checkFieldFlags();
        checkFieldValues();
        assignFieldTokens(jcfields);

        // create a reference copy of the java methods array from JClassFile
        JMethod[] java_methods = java_class.getMethods();

        // At most one <clinit> exists in a class file. The array shrinks by one only when it is
        // found.
        int methods_countdown = java_methods.length;
        
        // foreach method that has been found; exclude clinit method since
        // it must not be inserted as a normal method within JcClass.
        for (JMethod java_method : java_methods) {
            if (java_method.getMethodName().equals("<clinit>")) {
                new ClinitConverter(java_method, jc_class).convert();
                methods_countdown = java_methods.length - 1;
                break;
            }
        }

        // The array is attached before it is filled. jc_class sees the same array the loop below
        // writes into.
        JcMethod[] jc_methods = new JcMethod[methods_countdown];
        jc_class.setMethods(jc_methods);

        int methods_index = 0; // for skipping clinit
        // A single method without a RemoteException clears the flag. An interface with no methods
        // keeps it true.
        boolean set_remote = true;  // guilty until proven innocent.

        // Convert every Java method to plug it into JcClass
        for (int i = 0; i < java_methods.length; i++) {
            // Don't construct the "<clinit>" method as a JcMethod instance
            // because it will not be a part of the CAP file.
            if (!java_methods[i].getMethodName().equals("<clinit>")) {
                // Because is a JcMethod use a copy constructor to make a
                // JcMethod
                jc_methods[methods_index] = new JcMethod(java_methods[i]);
                if (!java_methods[i].throwsRemoteExceptionOrSuper()) {
                    set_remote = false;
                }
                jc_methods[methods_index].setLocalVariables(
                    new JcLocalVariable[0]);
                jc_methods[methods_index].setExceptions(new JcException[0]);
                methods_index++;
            }
        }

        // sets the remote flag to true if all convertible methods throw
        // a remote exception (since all remote object methods must throw
        // a RemoteException)

        if (jc_class.inheritsRemote()) { // only set remote if superclass
                                         // or superinterface is Remote.
            if (set_remote) {
                for (JcMethod jc_method : jc_methods) {
                    jc_method.setRemote(true);
                }
                jc_class.setRemote(true);
            } else {
                Notifier.warning("warning.10", 
                   new String[]{java_class.getClassName().replace('/', '.')});
                jc_class.setRemote(false);  // don't set the remote flag
            }
        }

        //--------------------------------------------------------------
        //  setup the public Method Table
        //--------------------------------------------------------------

        // The method table is a list of header information (name,desc)
        // for each method of this interface and of its superinterfaces.

        JcMethodTable method_table = constructPublicMethodTable();
        // The table must be set before assignMethodTokens, which reads it back from jc_class.
        jc_class.setPublicMethodTable(method_table);

        // This also needs jc_methods fully filled, since every JcMethod is matched by name and
        // descriptor against the table.
        assignMethodTokens(); // must be done after setting of method table

        // only set the package method table to empty.
        jc_class.setPackageMethodTable(
            new JcMethodTable(new MethodDefinition[0], 0));

        // only set the implemented interfaces to an empty list because
        // an interface can only extend zero or more interfaces,
        // but implement none. 
        jc_class.setImplementedInterfaceInfos(new JcImplementedInterfaceInfo[0]);

        return jc_class;
    }

    /**
     * This method determines the list of all superinterfaces of an interface.
     * For each interface it directly extends, the superinterfaces of that
     * interface and the interface itself are added to the list.
     * @throws Exception if a superinterface can't be found in this
     *         package or in an export file.
     */
    private String[] determineAllSuperInterfaces() throws Exception {
        // Returns the transitive superinterfaces. For each direct superinterface, its own supers
        // are added before it.
        String[] superinterfaces = java_class.getInterfaceNames();

        // if this interface extends no other interfaces, then
        // its set of all superinterfaces is empty.
        if (superinterfaces == null) {
            // A null name list means no direct superinterfaces, and the result is an empty array
            // instead of null.
            return new String[0];
        }

        Vector all_superinterfaces = new Vector(15);

        String this_package = Names.getPackageName(java_class.getClassName());

        for (String superinterface : superinterfaces) {
            String[] supers;
            
            // A same-package superinterface must already be converted, or linking.5 is reported.
            // Others are read from export files, or linking.4 is reported.
            if (Names.getPackageName(superinterface).equals(this_package)) {
                JcClass jc_class = p_converter.getJcClass(superinterface);
                if (jc_class == null) {
                    Notifier.error("linking.5",
                        new String[]{java_class.getClassName().replace('/','.'),
                        superinterface.replace('/', '.')});
                    throw new ConversionException();
                }
                supers = jc_class.getSuperInterfaces();
            } else {
                EfClass class_info = 
                   p_converter.getExportFileManager().getClass(superinterface);
                if (class_info == null) {
                    Notifier.error("linking.4",
                        new String[]{java_class.getClassName().replace('/', '.'),
                        superinterface.replace('/', '.'),
                            Names.getExportFileName(
                                Names.getPackageName(superinterface))});
                    throw new ConversionException();
                }
                supers = class_info.getInterfaceNames();
            }
            // Ancestors are added before the interface itself. For example, if A extends B and B
            // extends C, the list for A is C then B.
            addInterfaces(all_superinterfaces, supers);
            addInterface(all_superinterfaces, superinterface);
        }

        String[] all_supers = new String[all_superinterfaces.size()];
        all_superinterfaces.copyInto(all_supers);
        return all_supers;
    }

    /**
     * Builds the public method table. Inherited methods come first, in superinterface order, and
     * then this interface's own methods.
     */
    private JcMethodTable constructPublicMethodTable()
                  throws Exception {
        
        String[] superinterfaces = java_class.getInterfaceNames();
        Vector method_defs = new Vector(20);
        String this_package = Names.getPackageName(java_class.getClassName());

        // construct the public method table by looking at the
        // methods of all the superinterfaces of
        // this interface.  On lookup of interfaces, those
        // already converted in this package will be examined directly,
        // while those from external packages will be looked up
        // from the export files.

        MethodDefinition[] methods;

        for (String superinterface : superinterfaces) {
            // As in determineAllSuperInterfaces, same-package superinterfaces must be converted
            // before this one.
            if (Names.getPackageName(superinterface).equals(this_package)) {

                JcClass jc_class = p_converter.getJcClass(superinterface);
                if (jc_class == null) {
                    Notifier.error("linking.5",
                        new String[]{java_class.getClassName().replace('/','.'),
                        superinterface.replace('/', '.')});
                    throw new ConversionException();
                }
                methods = jc_class.getPublicMethodTable().getMethods();
            } else {

                EfClass info = getExportClass(superinterface);
                if (info == null) {
                    Notifier.error("linking.4",
                        new String[]{java_class.getClassName().replace('/', '.'),
                        superinterface.replace('/', '.'),
                        Names.getExportFileName(
                            Names.getPackageName(superinterface))});
                    throw new ConversionException();
                }
                methods = info.getMethods();
            }
            // Inherited definitions are copied, so the token assignment below does not change the
            // superinterface's own definitions.
            for (MethodDefinition method : methods) {
                addMethod(
                   method_defs, new MethodDefinition(method));
            }
        }
         
        // Now for each method declared in this class,
        // add it to the public method definitions vector
        // at the end, unless it is already present.
        JcMethod[] jc_methods = jc_class.getMethods();
        
        for (int index = 0, length = jc_methods.length; index < length; index++) {

            MethodDefinition jc_method = jc_methods[index];
            new MethodDefinition(jc_method);  // copy construct to a MethodDef
            // The JcMethod itself goes into the table. A method already inherited with the same
            // name and descriptor is not added again.
            addMethod(method_defs, jc_method);
        }

        // Copy the method definitions from the vector to an array
        // and construct the method table.
        methods = new MethodDefinition[method_defs.size()];
        method_defs.copyInto(methods);

        // The second argument is 0 for every table built in this class.
        return new JcMethodTable(methods,  // array of MethodDefinitions
                                 0);
    }
    
    //
    // We use a brute force search here because we need a vector
    // as the collection type (so we can grow it on demand), however
    // the vector doesn't provide for searches of objects by
    // the values of their data fields.
    //
    private void addMethod(Vector method_defs, MethodDefinition method_def) {
        // The first definition with a given name and descriptor wins. Later duplicates are
        // dropped, and the stored object is a reference, not a copy.
        int length = method_defs.size();
        MethodDefinition curr_method_def;
        for (int index = 0; index < length; index++) {
            curr_method_def = (MethodDefinition)method_defs.elementAt(index);
            // if method has already been added, just return
            if (curr_method_def.getMethodName().
                                     equals(method_def.getMethodName()) &&
                curr_method_def.getMethodDescriptor().
                                       equals(method_def.getMethodDescriptor())
                   ) 
            {
                return;
            }
        }
        // method wasn't found; append a reference to the MethodDefinition
        method_defs.addElement(method_def);
    }

    /**
     * This method assigns the token values to the methods in the public method table
     * of the current interface, and to the method definitions in the JcMethods
     * list of the JcClass entry.  The approach followed is:
     * <br>
     * 1) Lookup the export info for the method tokens of each method
     *    in the public method table, setting the rest to 255.
     * <br>
     * 2) Using a simple bubble sort, order the methods by their method tokens.
     * <br>
     * 3) Renumber the methods in the public method table by their position.
     * <br>
     * 4) Assign the method token values to the methods defined within the
     *    JcMethods which are in the JcClass of the CAP file.
     */
    private void assignMethodTokens() throws Exception {

        // The table's array is sorted and renumbered in place, so the public method table itself
        // ends up in token order.
        JcMethodTable public_method_table = jc_class.getPublicMethodTable();
        MethodDefinition[] methods = public_method_table.getMethods();

        detectRemovedAPIMethods(methods);
        detectAddedAPIMethods(methods);

        // Known tokens come from the export file, and unknown methods get 255. The sort puts
        // entries in token order and keeps ties in table order.
        assignKnownMethodTokens(methods);
        sortMethodsByTokens(methods);  // in array ordered from low to high
        // The final token is the array index. For example, known tokens 0 and 1 plus one new
        // method at 255 give tokens 0, 1 and 2.
        assignNewMethodTokens(methods); // with token values equal to the index

        // Now assign the method tokens to the args of the JcMethods.
        // Walk the array of JcMethods looking for the specified method in
        // the array.  Set the methodToken
        JcMethod[] jc_method_list = jc_class.getMethods();
        for (JcMethod jcm : jc_method_list) {
            int index;
            for (index = 0; index < methods.length; index++) {
                MethodDefinition method_def = methods[index];
                if (jcm.getMethodName().equals(method_def.getMethodName()) &&
                    jcm.getMethodDescriptor().equals(
                        method_def.getMethodDescriptor())
                   ) 
                {
                    // A JcMethod's token is its index in the sorted public table.
                    jcm.setMethodToken(index);
                    break;
                }
            }                                     
            // Every JcMethod is expected in the table. Finding none ends the conversion.
            if (index == methods.length) {
                throw new ConversionException();
            }
        }
    }


    /**
     * This method extracts the MethodDefinitions from the export file entry
     * for the class being converted, placing each definition at the index
     * of its method token.
     * @throws ConversionException if the export file has no entry for
     *                             the class.
     */
    private MethodDefinition[] getMethodsFromExportFile() throws Exception {
        // Reports linking.20 when the export file has no entry for this class.
        String class_name = java_class.getClassName();
        // get the class information for the class to get the list
        // of its methods
        EfClass info = getExportClass(class_name);
        if (info == null) {
            Notifier.error("linking.20",
                new String[]{class_name.replace('/','.'),
                class_name.replace('/','.'),
                Names.getExportFileName(Names.getPackageName(class_name))});
            throw new ConversionException();
        }
        MethodDefinition[] definitions = info.getMethods();

        for (int i = 0; i < definitions.length; i++) {
            MethodDefinition method_def = definitions[i];
            // Placement by token assumes each method token is a valid index into the definitions
            // array.
            int method_index = method_def.getMethodToken();
            if (i != method_index) {
                // swap the entries
                MethodDefinition tmp = definitions[method_index];
                definitions[method_index] = method_def;
                definitions[i] = tmp;
            }
        }
        return definitions;
    }


    /**
     * This method assigns the field token values. Known tokens are taken
     * first, then reference fields are numbered in order.
     */
    private void assignFieldTokens(JcField[] fields) {
        // Known tokens and the presort run before the numbering below.
        assignKnownFieldTokens();
        presortFieldsByTokens();

        int field_index = 0;
        // Only fields whose descriptor has type 10 are numbered here, from 0 in array order. Other
        // fields keep the tokens set before.
        for (JcField jc_field : fields) {
            // only reference fields (type 10) get a token here
            if (DataType.getType(jc_field.getFieldDescriptor()) == 10) {
                jc_field.setFieldToken(field_index++);
            }
        }
    }

    /*
     * Checks whether this export is provided; only for a public interface.
     */
    private boolean isThisExpProvided() {
        // A non-public interface always gives false, whatever the package converter reports.
        return Modifier.isPublic(java_class.getAccessFlags())
            ? p_converter.isThisExpProvided()
            : false;
    }


    /**
     * This method detects if any API methods have been removed and
     * throws an appropriate exception.
     *
     * @param new_method_defs the current method definitions array being tested
     * @throws ConversionException if any method in the export file of
     * this class is missing from the {@code new_method_defs} array.
     */
    protected void detectRemovedAPIMethods(MethodDefinition[] new_method_defs)
              throws Exception {
        // The removed-method check applies only when an export file entry exists and the class is
        // an API element.
        if (getJcClass().getEfClass() == null) {    // get the export file for this class
            return;  // if no export file exists, then just return.
        }

        // nothing to check if this class is not an API element
        if (!getJcClass().isAPIElement(getPackageConverter().getJcPackage())) {
            return;
        }

        EfMethod[] exported_methods = getJcClass().getEfClass().getMethods();

        // check that no exported method has been removed.
        for (int m = 0; m < exported_methods.length; m++) {
            EfMethod export_method = exported_methods[m];
            MethodDefinition new_method_def = 
                findMethodInArray(new_method_defs,
                                    export_method.getMethodName(),
                                    export_method.getMethodDescriptor());

            if (new_method_def == null) {
                // the exported method has been removed
                Notifier.error("binary.22",
                    new Object[]{export_method.getMethodDescriptor(),
                    export_method.getMethodName(),
                    getJcClass().getClassName().replace('/', '.')});
                throw new ConversionException();
            }
        }
    }

    /**
     * This method detects whether any new API methods have been added and
     * throws an appropriate exception.
     * <br>
     * An API method was added if it doesn't reside in the associated
     * export file for the class.
     *
     * @param methods the current method definitions array being tested
     * @throws ConversionException if a method is missing from the export file.
     */
    protected void detectAddedAPIMethods(MethodDefinition[] methods) throws Exception {
        // Uses the same two preconditions as detectRemovedAPIMethods.
        if (getJcClass().getEfClass() == null) {    // get the export file for this class
            return;  // if no export file exists, then just return.
        }

        // nothing to check if this class is not an API element
        if (!getJcClass().isAPIElement(getPackageConverter().getJcPackage())) {
            return;
        }

        // Every method in the table, inherited ones included, must appear in this class's export
        // entry, or binary.39 is reported.
        for (MethodDefinition method : methods) {
            MethodDefinition export_method = getJcClass().getEfClass().getMethod(
                                    method.getMethodName(),
                                    method.getMethodDescriptor());
            if (export_method == null) {
                // the method is not in the export file
                Notifier.error("binary.39",
                        new Object[]{method.getMethodName(),
                        getJcClass().getClassName().replace('/', '.')});
                throw new ConversionException();
            }
        }
    }

    /**
     * This method sorts an array of MethodDefinitions by their Method Token
     * values in ascending order.
     *
     * @param method_defs a method definitions array containing one or more
     * entries whose method token are out of order by their array indices.
     */
    private static void sortMethodsByTokens(MethodDefinition[] method_defs) {
        // perform a bubble sort
        boolean changed = true;
        // Passes repeat until one makes no swap. Only strictly greater tokens are swapped, so
        // equal tokens, such as several at 255, keep their order.
        while (changed) {
            changed = false;
            for (int index = 0; index < method_defs.length - 1; index++) {
                if (method_defs[index].getMethodToken() > method_defs[index + 1].getMethodToken()) {
                    changed = true;
                    MethodDefinition tmp = method_defs[index];
                    method_defs[index] = method_defs[index + 1];
                    method_defs[index + 1] = tmp;
                }
            }
        }
    }

    /**
     * This method sets the token of each method definition to its
     * index in the array.
     * @param method_defs the sorted method definitions
     */
    private static void assignNewMethodTokens(MethodDefinition[] method_defs) {
        // The array must already be sorted, so that known tokens keep their relative order while
        // gaps close.
        for (int i = 0; i < method_defs.length; i++) {
            method_defs[i].setMethodToken(i);
        }
    }

    /**
     * This method finds the method whose name and descriptor match
     * those passed to it and returns the corresponding
     * MethodDefinition.
     * @param definitions the list of methods to search
     * @param name the name of the method to locate
     * @param descriptor the <code>MethodDescriptor</code> of the method.
     * @return the matching MethodDefinition entry or null if the
     *         method is not found.
     */
    private static MethodDefinition findMethodInArray(
                                          MethodDefinition[] definitions,
                                          String name, String descriptor) {

        // Returns the first match by name and descriptor, or null. An empty array gives null.
        for (int m = 0; m < definitions.length; m++) {
            if (definitions[m].getMethodName().equals(name) &&
                definitions[m].getMethodDescriptor().equals(descriptor)) 
            {
                return definitions[m];
            }
        }
        return null;
    }

    /**
     * This method assigns to each method definition the token of the
     * matching method in the export file of this class, or 255 if there
     * is no export file or no matching method.
     * @param definitions the method definitions to assign tokens to
     */
    private void assignKnownMethodTokens(MethodDefinition[] definitions) {

        // 255 marks a method with no exported token.
        EfClass info = getJcClass().getEfClass(); // get the export file for this class

        if (info == null) { // no export file, no known method tokens
            for (int i = 0; i < definitions.length; i++) {
                definitions[i].setMethodToken(
                            255);
            }
            return;
        }

        for (int index = 0; index < definitions.length; index++) {
            // find the corresponding method in the export file info
            MethodDefinition exported_method = info.getMethod(
                    definitions[index].getMethodName(),
                    definitions[index].getMethodDescriptor());

            // An exported method keeps its exported token. Methods not in the export file get 255.
            if (exported_method != null) {
                definitions[index].setMethodToken(
                            exported_method.getMethodToken());
            } else {
                definitions[index].setMethodToken(
                            255);
            }
        }
    }

}
