/*
 * Finds the shareable interfaces a converted package refers to and records each one's method
 * definitions by interface name. Along the way it retargets field and method references in
 * bytecode to the superclass that actually declares the member. check() feeds every class name it
 * can reach into getFromClassRef: constant pool types, superclasses, super interfaces, field and
 * method descriptors and method tables, plus bytecode and catch types unless only the exported
 * view is checked. Names in this package are looked up in the JcPackage and all others in the
 * ExportFileManager, and an interface is kept only when its super interface list names
 * javacard/framework/Shareable. The si_methods table is filled only by check(), so
 * getSIMethodsTable is empty until check() has run, while getExactProxies reads the package
 * classes alone.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.basicstructure.ClassDefinition;
import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcException;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcImplementedInterfaceInfo;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.constants.JcConstant;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.constants.JcConstantFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantSuperMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstrClassRef;
import com.sun.javacard.jcfile.instructions.JcInstrFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstrMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves one package, and its results depend on the check_export_only choice fixed at
 * construction.
 */
public class ReferenceSIChecker {

    private JcPackage jc_package;
    private String package_name;
    /**
     * Resolves classes, methods and fields that lie outside this package, by class name.
     */
    private ExportFileManager ex_manager;
    /**
     * When true, only the public surface is scanned. Non-public classes are skipped, only public
     * or protected fields and methods count, public super interfaces replace all super interfaces,
     * and bytecode and exception tables are not read.
     */
    private boolean check_export_only;
    /**
     * Maps a shareable interface's slash-separated name to its methods. An entry is written once,
     * because getFromClassRef skips names already present, so later sightings never replace it.
     */
    private Hashtable<String, MethodDefinition[]> si_methods;

    public ReferenceSIChecker(JcPackage jc_package,
            ExportFileManager ex_manager,
            boolean check_export_only) {
        this.jc_package = jc_package;
        // Cached because thisPackage compares the package of every class name against it.
        this.package_name = jc_package.getPackageName();
        this.ex_manager = ex_manager;
        this.check_export_only = check_export_only;
        this.si_methods = new Hashtable<String, MethodDefinition[]>();
    }

    /**
     * Constant pool entries are scanned before the classes, but since an interface is recorded
     * only on first sight, the order does not change the table's contents. Running this also
     * rewrites class names inside field and method reference constants found in bytecode, so a
     * second run sees references that are already retargeted. An exception from a lookup
     * propagates and leaves the table partly filled.
     */
    public void check() throws Exception {
        getFromConstantPool(jc_package.getConstantPool().getConstants());
        JcClass[] jc_classes = jc_package.getClasses();
        for (JcClass jc_class : jc_classes) {
            checkClass(jc_class);
        }
    }

    /**
     * Gets the proxies that exactly implement the defined shareable
     * interfaces.
     */
    public Vector<Hashtable<String, MethodDefinition[]>> getExactProxies() {
        Vector<Hashtable<String, MethodDefinition[]>> proxies = new Vector<Hashtable<String, MethodDefinition[]>>();
        for (JcClass jc_class : jc_package.getClasses()) {
            Hashtable<String, MethodDefinition[]> proxy =
                    new Hashtable<String, MethodDefinition[]>();
            // Only classes that are shareable and not interfaces get a table, keyed by each
            // implemented interface that is a shareable type declared in this package. For
            // example, a class implementing p/I (shareable, in this package) and q/J (from another
            // package) yields a table holding only p/I.
            if (jc_class.isShareableType() && !jc_class.isInterfaceType()) {
                for (JcImplementedInterfaceInfo jc_interface_info : jc_class.getImplementedInterfaceInfos()) {
                    String interface_name = jc_interface_info.getInterfaceName();
                    if (isShareableInterface(interface_name)) {
                        proxy.put(interface_name,
                                jc_interface_info.getInterfaceMethods());
                    }
                }
            }
            // Classes with no qualifying interface add nothing, so the returned vector can be
            // empty.
            if (proxy.size() > 0) {
                proxies.addElement(proxy);
            }
        }
        return proxies;
    }

    /**
     * Linear scan of this package's classes. A name not declared here, such as an imported
     * interface, gives false even if that interface is shareable.
     */
    private boolean isShareableInterface(String interface_name) {
        for (JcClass jc_class : jc_package.getClasses()) {
            if (interface_name.equals(jc_class.getClassName())) {
                return jc_class.isShareableType();
            }
        }
        return false;
    }

    public Hashtable<String, MethodDefinition[]> getSIMethodsTable() {
        return si_methods;
    }

    public String getPackageName() {
        return package_name;
    }

    /**
     * Class refs are checked by their own name, while method refs and field refs are checked only
     * by the types in their descriptors. The class that owns a method or field ref is not examined
     * here.
     */
    private void getFromConstantPool(JcConstant[] consts) throws Exception {
        if (consts.length == 0) {
            return;
        }
        for (int i = 0; i < consts.length; i++) {
            JcConstant cpcon = consts[i];
            if (cpcon instanceof JcConstantClassRef) {
                getFromClassRef(((JcConstantClassRef) cpcon).getClassName());
            } else if (cpcon instanceof JcConstantMethodRef) {
                getFromMethodRef(((JcConstantMethodRef) cpcon).getDescriptor());
            } else if (cpcon instanceof JcConstantFieldRef) {
                getFromClassRef(Names.getClassNameFromDescriptor(((JcConstantFieldRef) cpcon).getDescriptor()));
            }
        }
    }

    /**
     * Passes each parameter type and then the return type to getFromClassRef. For example,
     * (Lp/I;S)Lq/J; passes the names derived from Lp/I;, S and Lq/J; in that order.
     */
    private void getFromMethodRef(String md) throws Exception {
        String[] paramsD = MethodDescriptor.getParamDescriptors(md);
        for (String s : paramsD) {
            getFromClassRef(Names.getClassNameFromDescriptor(s));
        }
        getFromClassRef(Names.getClassNameFromDescriptor(MethodDescriptor.getReturnDescriptor(md)));
    }

    /**
     * Null names return at once. The class comes from this package or from the export files
     * depending on its package. Only interfaces not yet in the table are examined, so
     * non-interface or already recorded names leave the table unchanged.
     */
    private void getFromClassRef(String classname) throws Exception {
        if (classname == null) {
            return;
        }
        if (thisPackage(classname)) {
            JcClass jc_class = jc_package.getClass(classname);
            if (jc_class.isInterfaceType()
                    && !si_methods.containsKey(classname)) {
                String[] interfaces;
                // In export-only mode only the public super interface list counts, so an interface
                // whose Shareable parent is absent from that list is not recorded.
                if (check_export_only) {
                    interfaces = jc_class.getPublicSuperInterfaces();
                } else {
                    interfaces = jc_class.getSuperInterfaces();
                }
                if (new Vector(Arrays.asList(interfaces)).contains("javacard/framework/Shareable")) {
                    si_methods.put(classname, jc_class.getMethods());
                }
            }
        } else {
            // Export-file interfaces are judged by their full interface name list, whatever
            // check_export_only says.
            EfClass ex_class = ex_manager.getClass(classname);
            if (ex_class.isInterfaceType()
                    && !si_methods.containsKey(classname)) {
                String[] interfaces = ex_class.getInterfaceNames();
                if (new Vector(Arrays.asList(interfaces)).contains("javacard/framework/Shareable")) {
                    si_methods.put(classname, ex_class.getMethods());
                }
            }
        }
    }

    /**
     * True only when the package part of the name equals this package name exactly. Any other name
     * is resolved through the export files.
     */
    private boolean thisPackage(String classname) {
        String pack_name = Names.getPackageName(classname);
        if (package_name.equals(pack_name)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Routes each super interface through getFromClassRef, so a class that extends a shareable
     * interface records it even when no code refers to it.
     */
    private void checkSuperInterfaces(JcClass jc_class) throws Exception {

        String[] interfaces;
        if (check_export_only) {
            interfaces = jc_class.getPublicSuperInterfaces();
        } else {
            interfaces = jc_class.getSuperInterfaces();
        }
        for (String classname : interfaces) {
            getFromClassRef(classname);
        }
    }

    /**
     * Scans every type a class exposes: its superclass, super interfaces, field types, method
     * signatures and both method tables. Bytecode and catch types are added when the full package
     * is checked.
     */
    private void checkClass(JcClass jc_class) throws Exception {

        int acc_flg = jc_class.getAccessFlags();
        if (check_export_only && !Modifier.isPublic(acc_flg)) {
            return;
        }
        String super_name = jc_class.getSuperClassName();
        getFromClassRef(super_name);

        checkSuperInterfaces(jc_class);

        JcField[] jc_fields = jc_class.getFields();
        for (JcField jc_field : jc_fields) {
            int acc_flag = jc_field.getAccessFlags();
            if (check_export_only && !(Modifier.isPublic(acc_flag)
                    || Modifier.isProtected(acc_flag))) {
                continue;
            }
            String fieldD = jc_field.getFieldDescriptor();
            getFromClassRef(Names.getClassNameFromDescriptor(fieldD));
        }

        JcMethod[] jc_methods = jc_class.getMethods();
        for (JcMethod jc_method : jc_methods) {
            int acc_flag = jc_method.getAccessFlags();
            if (check_export_only && !(Modifier.isPublic(acc_flag)
                    || Modifier.isProtected(acc_flag))) {
                continue;
            }
            String methodD = jc_method.getMethodDescriptor();
            getFromMethodRef(methodD);

            // Bytecode and catch types are read only outside export-only mode. This is also the
            // only path by which reference constants get retargeted.
            if (!check_export_only) {
                checkBytecode(jc_class, jc_method);
                checkExceptionTable(jc_class, jc_method);
            }
        }

        //process the public and package method tables
        MethodDefinition[] public_methods =
                jc_class.getPublicMethodTable().getMethods();
        // The method tables are scanned without the access filter above, so in export-only mode
        // the package method table still contributes its signatures.
        for (MethodDefinition definition : public_methods) {
            String methodD = definition.getMethodDescriptor();
            getFromMethodRef(methodD);
        }
        MethodDefinition[] package_methods =
                jc_class.getPackageMethodTable().getMethods();
        for (MethodDefinition definition : package_methods) {
            String methodD = definition.getMethodDescriptor();
            getFromMethodRef(methodD);
        }
    }

    private void checkExceptionTable(JcClass jc_class, JcMethod jc_method) throws Exception {

        JcException[] ex_table = jc_method.getExceptions();
        for (JcException jc_exception : ex_table) {
            String type = jc_exception.getCatchTypeClassRef().getClassName();
            // The catch type name finally is treated as a marker and is not looked up as a class.
            if (!type.equals("finally")) {
                getFromClassRef(type);
            }
        }
    }

    /**
     * Walks the instructions as a linked list through getNextInstr until null. The three checks
     * are separate if statements, so one instruction could pass through more than one of them.
     */
    private void checkBytecode(JcClass jc_class, JcMethod jc_method) throws Exception {
        JcInstruction instr = jc_method.getCode();
        while (instr != null) {
            int curr_line_num = instr.getSourceLineNumber();

            if (instr instanceof JcInstrClassRef) {
                JcConstantClassRef classref = ((JcInstrClassRef) instr).getClassRef();
                // Class-ref instructions without a constant are skipped.
                if (classref != null) {
                    String className = classref.getClassName();
                    getFromClassRef(className);
                }
            }
            if (instr instanceof JcInstrFieldRef) {
                JcConstantFieldRef fieldref = ((JcInstrFieldRef) instr).getFieldRef();
                String className = fieldref.getClassName();
                String fieldName = fieldref.getFieldName();
                String fieldDesc = fieldref.getDescriptor();
                // checkField returns the superclass that declares an inherited field, or null. The
                // shared constant is then renamed, so a reference to p/B.x inherited from p/A
                // becomes p/A.x.
                String rcName = checkField(jc_class, className, fieldName, fieldDesc, curr_line_num);
                if (rcName != null) {
                    fieldref.setClassName(rcName);
                }
                getFromClassRef(Names.getClassNameFromDescriptor(fieldDesc));
            }
            if (instr instanceof JcInstrMethodRef) {
                JcConstantMethodRef methodref = ((JcInstrMethodRef) instr).getMethodRef();
                String className = methodref.getClassName();
                String methodName = methodref.getMethodName();
                String methodDesc = methodref.getDescriptor();
                // Super method refs are neither retargeted nor scanned for their descriptor types.
                if (!(methodref instanceof JcConstantSuperMethodRef)) {
                    // Same retargeting as for fields: a non-null result renames the method ref's
                    // class to the superclass that supplies the method.
                    String rcName = checkMethod(jc_class, className, methodName, methodDesc, curr_line_num);
                    if (rcName != null) {
                        String resolved_name = rcName;
                        methodref.setClassName(resolved_name);
                    }
                    getFromMethodRef(methodDesc);
                }
            }
            instr = instr.getNextInstr();
        }
    }

    /**
     * True when the name and descriptor appear in either the public or the package method table.
     * checkMethod uses this to choose how far up the superclasses to search.
     */
    private boolean checkMethodTable(JcClass jc_class, String methodName, String methodDesc) {

        MethodDefinition[] public_methods = jc_class.getPublicMethodTable().getMethods();
        for (MethodDefinition definition : public_methods) {
            if (definition.getMethodName().equals(methodName)
                    && definition.getMethodDescriptor().equals(methodDesc)) {
                return true;
            }
        }
        MethodDefinition[] package_methods = jc_class.getPackageMethodTable().getMethods();
        for (MethodDefinition definition : package_methods) {
            if (definition.getMethodName().equals(methodName)
                    && definition.getMethodDescriptor().equals(methodDesc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the superclass that supplies a method the reference names on a class of this package
     * that does not declare it. It returns null when the class is unknown, declares the method, is
     * an interface, lies outside this package, or no supplier is found. Every method found also
     * has its descriptor scanned.
     */
    private String checkMethod(JcClass jc_class, String className, String methodName,
            String methodDesc, int curr_line_num) throws Exception {

        String rcName = null;
        if (thisPackage(className)) {
            JcClass package_jc_class2 = jc_package.getClass(className);
            if (package_jc_class2 == null) {
                return rcName;
            }
            JcMethod jc_method2 = jc_package.getMethod(className, methodName, methodDesc);
            if (jc_method2 == null) {
                // The method is listed in the class's tables. The walk climbs from the class, but
                // the first superclass outside this package ends it whether or not that class has
                // the method.
                if (checkMethodTable(package_jc_class2, methodName, methodDesc)) {
                    // resolve the method in the superclasses
                    String super_className = package_jc_class2.getClassName();
                    JcMethod super_jc_method2 = null;
                    EfMethod ex_method2 = null;
                    // For example, with p/B extends p/A extends q/C, p/A is checked first; if it
                    // lacks the method, q/C is checked and the loop stops there.
                    do {
                        ClassDefinition ct_class2;
                        if (thisPackage(super_className)) {
                            ct_class2 = jc_package.getClass(super_className);
                        } else {
                            ct_class2 = ex_manager.getClass(super_className);
                        }
                        // A null superclass name means the top of the chain was reached with no
                        // match.
                        super_className = ct_class2.getSuperClassName();
                        if (super_className == null) {
                            break;
                        } else if (thisPackage(super_className)) {
                            JcClass super_jc_class2 = jc_package.getClass(super_className);
                            super_jc_method2 = super_jc_class2.getMethod(methodName, methodDesc);
                            if (super_jc_method2 != null) {
                                getFromMethodRef(super_jc_method2.getMethodDescriptor());
                                rcName = super_className;
                                break;
                            }
                        } else {
                            EfClass super_ex_class2 = ex_manager.getClass(super_className);
                            ex_method2 = super_ex_class2.getMethod(methodName, methodDesc);
                            if (ex_method2 != null) {
                                getFromMethodRef(ex_method2.getMethodDescriptor());
                                rcName = super_className;
                                break;
                            }
                            break;
                        }
                    } while (true);
                    return rcName;
                } else if (Modifier.isInterface(package_jc_class2.getAccessFlags())) {
                    return rcName;
                } else {
                    // The method is not in the tables, so every superclass is walked, crossing
                    // into export files through getSuperClassName(ex_manager), until the method is
                    // found or the chain ends.
                    String super_className = package_jc_class2.getClassName();
                    do {
                        if (thisPackage(super_className)) {
                            JcClass ct_class2 = jc_package.getClass(super_className);
                            super_className = ct_class2.getSuperClassName();
                        } else {
                            EfClass ct_class2 = ex_manager.getClass(super_className);
                            super_className = ct_class2.getSuperClassName(ex_manager);
                        }
                        if (super_className == null) {
                            break;
                        }
                        if (thisPackage(super_className)) {
                            JcClass super_jc_class2 = jc_package.getClass(super_className);
                            JcMethod super_jc_method2 = super_jc_class2.getMethod(methodName, methodDesc);
                            if (super_jc_method2 != null) {
                                getFromMethodRef(super_jc_method2.getMethodDescriptor());
                                rcName = super_className;
                                break;
                            }
                        } else {
                            EfClass super_ex_class2 = ex_manager.getClass(super_className);
                            EfMethod super_ex_method2 = super_ex_class2.getMethod(methodName, methodDesc);
                            if (super_ex_method2 != null) {
                                getFromMethodRef(super_ex_method2.getMethodDescriptor());
                                rcName = super_className;
                                break;
                            }
                        }
                    } while (true);
                }
            }
        } else {
            // References to classes outside this package are never retargeted; only the found
            // method's descriptor is scanned.
            EfClass ex_class = ex_manager.getClass(className);
            if (ex_class == null) {
                return rcName;
            }
            EfMethod ex_method = ex_manager.getMethod(className, methodName, methodDesc);
            if (ex_method != null) {
                getFromMethodRef(ex_method.getMethodDescriptor());
            }
        }
        return rcName;
    }

    /**
     * Same contract as checkMethod, for fields. Returns the declaring superclass of an inherited
     * field, or null when the class is unknown, declares the field, lies outside the package, or
     * no declaring class is found.
     */
    private String checkField(JcClass jc_class, String className, String fieldName, String fieldDesc, int curr_line_num) throws Exception {

        if (thisPackage(className)) {
            JcClass package_jc_class = jc_package.getClass(className);
            if (package_jc_class == null) {
                return null;
            }
            JcField jc_field = jc_package.getField(className, fieldName, fieldDesc);
            if (jc_field != null) {
                return null;
            }
            // The walk starts at the class itself and steps to its superclass each round. It keeps
            // going only while the superclasses stay inside this package.
            String super_className = package_jc_class.getClassName();
            boolean finished = false;
            boolean resolved = false;
            while (!finished) {
                JcClass super_jc_class = jc_package.getClass(super_className);
                if (super_jc_class == null) {
                    finished = true;
                } else {
                    super_className = super_jc_class.getSuperClassName();
                    if (thisPackage(super_className)) {
                        JcField super_jc_field = jc_package.getField(super_className, fieldName, fieldDesc);
                        if (super_jc_field != null) {
                            resolved = true;
                            finished = true;
                            getFromClassRef(Names.getClassNameFromDescriptor(fieldDesc));
                            return super_className;
                        }
                    } else {
                        // The first superclass outside this package ends the walk. Its own fields
                        // are checked first, then those of each class named by getSuperClassNames,
                        // and the first declaring class is returned.
                        EfClass super_ex_class = ex_manager.getClass(super_className);
                        // This hit does not scan the field type itself, but checkBytecode scans
                        // the descriptor after the call either way.
                        if (super_ex_class.getField(fieldName, fieldDesc) != null) {
                            resolved = true;
                            finished = true;
                            return super_className;
                        } else {
                            //check the superclasses of the export class
                            String[] int_names = super_ex_class.getSuperClassNames();
                            for (int i = 0; i < int_names.length; i++) {
                                EfClass struc = ex_manager.getClass(int_names[i]);
                                if (struc.getField(fieldName, fieldDesc) != null) {
                                    resolved = true;
                                    finished = true;
                                    getFromClassRef(Names.getClassNameFromDescriptor(fieldDesc));
                                    return int_names[i];
                                }
                            }
                            finished = true;
                        }
                    }
                }
            }
        } else {
            // Fields of classes in other packages are never retargeted; their type is scanned only
            // when the field is found.
            EfClass ex_class = ex_manager.getClass(className);
            if (ex_class == null) {
                return null;
            }
            if (ex_manager.getField(className, fieldName, fieldDesc) != null) {
                getFromClassRef(Names.getClassNameFromDescriptor(fieldDesc));
            }
        }
        return null;
    }
}
