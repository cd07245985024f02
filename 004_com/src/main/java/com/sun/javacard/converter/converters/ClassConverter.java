package com.sun.javacard.converter.converters;

import com.sun.javacard.basicstructure.FieldDefinition;
import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JField;
import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.classfile.JPackage;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.LinkException;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfField;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcImplementedInterfaceInfo;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcMethodTable;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Vector;

/**
 * Converter class for converting java classes into converted applet files.
 */
public class ClassConverter 
extends BaseClassInterfaceConverter
{
    // Method types
    private static final int CLINIT_METHOD = 0;
    private static final int EXTERNAL_VIRTUAL_METHOD = 1;
    private static final int INTERNAL_VIRTUAL_METHOD = 2;
    private static final int EXTERNAL_STATIC_METHOD = 3;
    private static final int INTERNAL_STATIC_METHOD = 4;
    private static final int PRIVATE_METHOD = 5;

    // Field types
    private static final int EXTERNAL_PRIMITIVE_INSTANCE_FIELD = 0;
    private static final int EXTERNAL_REFERENCE_INSTANCE_FIELD = 1;
    private static final int INTERNAL_REFERENCE_INSTANCE_FIELD = 2;
    private static final int INTERNAL_PRIMITIVE_INSTANCE_FIELD = 3;
    private static final int EXTERNAL_STATIC_COMPILE_TIME_CONST_FIELD = 4;
    private static final int EXTERNAL_STATIC_NON_COMPILE_TIME_CONST_FIELD = 5;
    private static final int INTERNAL_STATIC_FIELD = 6;

    /**
     * Creates a new <code>ClassConverter</code> instance.
     *
     * @param classfile <code>JClassFile</code> object describing a class.
     * @param package_converter <code>PackageConverter</code> object associated
     * with this converter.
     */
    public ClassConverter(JClassFile classfile,
	PackageConverter package_converter) {
	super(classfile, package_converter);
    }

    /**
     * Perform class conversion.
     */
    public JcClass convert()
	throws Exception
    {

        // The order below matters. Superclasses and superinterfaces must be set on jc_class before
        // fields and method tables are built. The public and package method tables must exist
        // before methods are converted and tokens are assigned.
        intTypeCheck();

        // This clears the 0x800 bit from the access flags before the class is emitted.
        jc_class.setAccessFlags(jc_class.getAccessFlags() &
	    (~0x800));

        // Determine all public superclasses
	String[] public_superclass_names = determinePublicSuperClasses();

        jc_class.setPublicSuperClasses(public_superclass_names);

        String[] superInterfaceNames = determineAllSuperInterfaces(true);

	jc_class.setSuperInterfaces(superInterfaceNames);

	if(java_class.isPublic()) {
	    
	    // Check that all package interfaces with fields
	    // are also declared public.
	    verifyInterfacesFieldRestriction(superInterfaceNames);
	}

        String[] publicSuperInterfaceNames = determinePublicSuperInterfaces();

        jc_class.setPublicSuperInterfaces(publicSuperInterfaceNames);

        detectRemovedPublicSuperinterfaces();

        // Removal checks always run. Addition checks are skipped for a package upgrade, which may
        // add public supertypes.
        if (!getPackageConverter().getConversionProfile().packageUpgrade) {
            detectAddedPublicSuperinterfaces();
        }

        detectRemovedPublicSuperclasses();

        if (!getPackageConverter().getConversionProfile().packageUpgrade) {
            detectAddedPublicSuperclasses();
        }

	boolean shareable_type = determineShareableType();
	jc_class.setShareableType(shareable_type);
	
	// Prepare fields
	JField[] java_fields = sortFields();
	JcField[] jc_fields = new JcField[java_fields.length];
	for(int index = 0; index < java_fields.length; index++) {
	    jc_fields[index] = new JcField(java_fields[index]);

            // The matching export-file field is attached only when an export class is known for
            // this class. Otherwise no export field is set.
            if (getJcClass().getEfClass() != null) {
	            jc_fields[index].
                    setEfField(getJcClass().getEfClass().getField(
                    java_fields[index].getFieldName(),
                    java_fields[index].getFieldDescriptor()));
            }
	}
	jc_class.setFields(jc_fields);

        detectRemovedAPIFields();
        detectAddedAPIFields();
        checkFieldFlags();
        checkFieldValues();

        // Assign the token fields to each type of field
	assignFieldTokenAndComputeFieldData();

        // Order the methods of the class
	orderMethods();

        // Create public method table for virtual methods
        JcMethodTable publicMethodTable = constructVirtualMethodTable(
            EXTERNAL_VIRTUAL_METHOD);
        jc_class.setPublicMethodTable(publicMethodTable);

        // Create implemented interface information.
        JcImplementedInterfaceInfo[] infos =
            constructImplementedInterfaceInfos(true);
        jc_class.setImplementedInterfaceInfos(infos);

        // Create package method table for virtual methods
        JcMethodTable packageMethodTable = constructVirtualMethodTable(
            INTERNAL_VIRTUAL_METHOD);
        jc_class.setPackageMethodTable(packageMethodTable);


        // Finally, convert the methods
	JMethod[] java_methods = java_class.getMethods();
	JcMethod[] jc_methods = null;
        JMethod clinit = null;

	// Look for the class initializer
        Vector clinits = findMethodsByType(java_methods, CLINIT_METHOD);
        // There is at most one <clinit>. It is converted separately, so jc_methods is one shorter,
        // and the loop below skips it by name to keep j in step.
        if (clinits.size() == 0) {
	    // there is no class initializer
	    jc_methods = new JcMethod[java_methods.length];
	} else {
	    // there is a class initializer; it is converted separately
	    // and gets no slot among the converted methods.
	    jc_methods = new JcMethod[java_methods.length - 1];
            clinit = (JMethod) clinits.elementAt(0);
            ClinitConverter clinit_converter = new ClinitConverter(
                clinit, jc_class);
            clinit_converter.convert();
	}
	
	jc_class.setMethods(jc_methods);

	int j = 0;
	for(int index = 0; index < java_methods.length; index++) {
	    if(java_methods[index].getMethodName().equals("<clinit>"))
		continue;
	    MethodConverter converter = 
		new MethodConverter(java_methods[index], this, p_converter);
	    jc_methods[j++] = converter.convert();
	}

        detectRemovedAPIMethods();
        detectModifiedAPIMethods();
        detectAddedAPIMethods();
	checkMethodFlags();

        assignMethodTokens();


	// Remote marking needs the converted JcMethods, so it comes after the method loop.
	if (jc_class.isRemote()) {
            markRemoteMethods(publicSuperInterfaceNames);

	    JcImplementedInterfaceInfo[] remoteInfos =
		constructImplementedRemoteInterfaceInfos();
	    jc_class.setImplementedRemoteInterfaceInfos(remoteInfos);
	}

	JcImplementedInterfaceInfo[] allInfos =
            constructImplementedInterfaceInfos(false);
        jc_class.setImplementedInterfaceInfos(allInfos);

	return jc_class;
    }

    /**
     * Check to see that all package interfaces with fields
     * are required to be declared public.
     * @param superInterfaceNames names of all simple superinterfaces
     * of the class being converted.
     */    
    private void verifyInterfacesFieldRestriction(String[] superInterfaceNames)
	throws Exception
    {
	JPackage this_package = p_converter.getJavaPackage();
	Vector v = new Vector();
	for(int i = 0; i < superInterfaceNames.length; i++) {
	    v.addElement(superInterfaceNames[i]);
	}
	JClassFile[] jclasses = this_package.getClasses();
	for(int i = 0; i < jclasses.length; i++) {
	    if(jclasses[i].isInterfaceType()) {
		// Only interfaces from this package are checked. A package-private interface that declares
		// fields makes a public class fail conversion.
		if(v.contains(jclasses[i].getClassName())) {
		    if(!jclasses[i].isPublic()) {
			if(jclasses[i].getFields().length != 0) {
			    Notifier.error("binary.63", 
				new String[] {
				    jclasses[i].getClassName().replace('/', '.'),
				java_class.getClassName().replace('/', '.') });
				    
			    throw new ConversionException();
			}
		    }
		}
	    }
	}
    }

    /**
     * Mark public virtual methods that must be publicly remotely accessible.
     * @param publicSuperInterfaceNames names of public simple interfaces
     * of the currently converted interface.
     */
    private void markRemoteMethods(String[] publicSuperInterfaceNames) {

	String logEntry = "Processing a remote class " +
	    jc_class.getClassName() + "   ";

	for(int i = 0; i < publicSuperInterfaceNames.length; i++) {
	    logEntry = logEntry + publicSuperInterfaceNames[i] + " ";

	    EfClass ef_class = getExportClassIfAvailable(
                publicSuperInterfaceNames[i]);
            logEntry += " ( ";

	    // A method is marked remote if an exported remote interface declares it, or if a
	    // same-package interface has already marked it remote. Methods that this class does not
	    // hold are ignored.
	    if (ef_class  != null && ef_class.isRemote()) {
	        EfMethod[] methods = ef_class.getMethods();
	        for(int j = 0; j < methods.length; j++) {
		    logEntry += " exp:" + methods[j].getMethodName() + 
                        methods[j].getMethodDescriptor();
		    logEntry += ":remote ";
		    JcMethod jcMethod = jc_class.getMethod(
                        methods[j].getMethodName(),
                        methods[j].getMethodDescriptor());
		    if (jcMethod != null) {
		        jcMethod.setRemote(true);
		    }
	        }
            }

	    JcClass jcClass =
                getJcClass(publicSuperInterfaceNames[i]);
            if (jcClass != null) {
                JcMethod[] methods = jcClass.getMethods();
                for(int j = 0; j < methods.length; j++) {
                    logEntry += " pkg:" + methods[j].getMethodName() + 
                        methods[j].getMethodDescriptor();
                    if (methods[j].isRemote()) {
		        logEntry += ":remote ";
                        JcMethod jcMethod = jc_class.getMethod(
                            methods[j].getMethodName(),
                            methods[j].getMethodDescriptor());
		        if (jcMethod != null) {
		            jcMethod.setRemote(true);
                        }
                    } else {
		        logEntry += ":not_remote ";
		    }
                }
            }
            logEntry += " ) ";
        }
    }

    /**
     * Check that the export class is compatible with the
     * converted class.
     *
     * @param exportClass EfClass object of the superclass taken
     * from an export file.
     */
    private void verifyCompatibleWithExportClass(
	EfClass exportClass) 
	throws Exception
    {
	// A final export superclass, or any final exported method that this class redeclares, makes
	// the conversion fail.
	if (exportClass.isFinal()) {
	    Notifier.error("binary.58");
	    throw new ConversionException();
	}
	
	EfMethod[] exportMethods = exportClass.getMethods();
	for (int i = 0; i < exportMethods.length; i++) {
	    if (exportMethods[i].isFinal()) {
		if (java_class.
		    getMethod(exportMethods[i].getMethodName(),
			      exportMethods[i].getMethodDescriptor()) !=
		    null) {
		    Notifier.error("binary.59",
			new String[] {
		    	    java_class.getClassName().replace('/', '.'),
			    exportMethods[i].getMethodName(),
			    exportMethods[i].getMethodDescriptor()});
		    throw new ConversionException();
                }
            }
        }
    }

    /**
     * Determines names of all public superclasses of a new class
     *
     * @return A String[] array representing names of all public
     * superclasses of a new class.
     */
    private String[] determinePublicSuperClasses()
	throws Exception
    {
	String superClassName =  jc_class.getSuperClassName();
	
        // A class with no superclass has no public superclasses.
        if (superClassName == null) {
            return new String[0];
        }

	String packageName = Names.getPackageName(jc_class.getClassName());
	if (!Names.getPackageName(superClassName).equals(packageName)) {
            // The superclass is outside this package
	    EfClass exportClass = 
		getExportClass(superClassName);
	    if (exportClass == null) {
		Notifier.error("linking.2",
			       new String[] { jc_class.getClassName().replace('/','.'),
					      superClassName.replace('/', '.'),
					      Names.getExportFileName(Names.getPackageName(superClassName))});
		throw new ConversionException();
	    }
	    verifyCompatibleWithExportClass(exportClass);
	    String[] exportSuperclassNames =
		exportClass.getSuperClassNames();
	    // Each export superclass is looked up only to load it; the return value is not used.
	    for (int i = 0; i < exportSuperclassNames.length; i++) {
		getExportClass(exportSuperclassNames[i]);
	    }
	    String[] superClassNames = 
		new String[exportSuperclassNames.length + 1];
	    System.arraycopy(exportSuperclassNames, 0, superClassNames, 0,
			     exportSuperclassNames.length);
	    // The result lists ancestors with the direct superclass last.
	    superClassNames[exportSuperclassNames.length] = superClassName;
	    return superClassNames;
	}

	JcClass jcSuperClass = p_converter.getJcClass(superClassName);

	// A public same-package superclass contributes its chain plus itself. A non-public one is
	// omitted and its public chain is passed through, unless this class is public and the
	// superclass exposes public or protected members.
	if (Modifier.isPublic(jcSuperClass.getAccessFlags())) {
	    // The superclass is public, so add all its superclasses
	    // to the result.
	    String[] publicSuperClassNames =
		jcSuperClass.getPublicSuperClasses();
	    String[] superClassNames = 
		new String[publicSuperClassNames.length + 1];
	    System.arraycopy(publicSuperClassNames, 0, superClassNames, 0,
			     publicSuperClassNames.length);
	    superClassNames[publicSuperClassNames.length] = superClassName;
	    return superClassNames;
	} else if (!Modifier.isPublic(jcSuperClass.getAccessFlags()) && 
	    jc_class.isPublic() &&
            (jcSuperClass.hasPublicMethods() ||
	    jcSuperClass.hasProtectedMethods())) {
	    // This class is public, so the superclass and it's
	    // superclasses must be public (but they are not).  Error.
	    Notifier.error("subset.54",
		new String[] { jc_class.getClassName().replace('/','.'),
		    superClassName.replace('/','.') });
	    throw new ConversionException();
	} else if (!Modifier.isPublic(jcSuperClass.getAccessFlags()) && 
	    jc_class.isPublic() &&
            (jcSuperClass.hasPublicFields() ||
	    jcSuperClass.hasProtectedFields())) {
	    // This class is public, so the superclass and it's
	    // superclasses must be public (but they are not).  Error.
	    Notifier.error("subset.57",
		new String[] { jc_class.getClassName().replace('/','.'),
		    superClassName.replace('/','.') });
	    throw new ConversionException();
        }
	return jcSuperClass.getPublicSuperClasses();
    }

    /**
     * Determines all superinterfaces of the class.
     *
     * @param includeSuperClass <code>boolean</code> flag should be set
     * to <code>true</code> if the superinterfaces of the superclass are
     * to be included in the result.
     *
     * @return A String[] array representing names of all 
     * superinterfaces of the class.
     */
    private String[] determineAllSuperInterfaces(boolean includeSuperClass)
	throws Exception 
    {
	Vector result = new Vector(15);
	String superClassName =  java_class.getSuperClassName();
	String packageName = Names.getPackageName(java_class.getClassName());
	if (includeSuperClass && superClassName != null) {
	    if (Names.getPackageName(superClassName).equals(packageName)) {
		// The superclass is in this package
		JcClass jcc = p_converter.getJcClass(superClassName);
		if (jcc == null) {
		    Notifier.error("linking.3",
			new String[] { java_class.getClassName().replace('/', '.'),
				superClassName.replace('/', '.')});
		    throw new ConversionException();
		}
		addInterfaces(result, jcc.getSuperInterfaces());
	    } else {
		// The superclass is in another package
		EfClass exportClass = getExportClass(superClassName);
		if (exportClass == null) {
		    Notifier.error("linking.2",
			new String[] { java_class.getClassName().replace('/', '.'),
				superClassName.replace('/', '.'),
			        Names.getExportFileName(Names.getPackageName(superClassName))});
		    throw new ConversionException();
		}
		addInterfaces(result, exportClass.getInterfaceNames());
	    }
	}
	String[] interfaceNames = java_class.getInterfaceNames();
	for (int i = 0; i < interfaceNames.length; i++) {
	    String interfaceName = interfaceNames[i];
            String[] superInterfaces = new String[0];                    

	    if (Names.getPackageName(interfaceName).equals(packageName)) {
		// The superinterface is in this package
		JcClass jcc = p_converter.getJcClass(interfaceName);
		if (jcc == null) {
		    Notifier.error("linking.5",
			new String[] { java_class.getClassName().replace('/', '.'),
				       interfaceName.replace('/', '.')});
		    throw new ConversionException();
		}
		superInterfaces = jcc.getSuperInterfaces();
	    } else {
		// The superinterface is in another package
		EfClass exportClass =
		    getExportClass(interfaceName);
		if (exportClass == null) {
		    Notifier.error("linking.4",
			new String[] { java_class.getClassName().replace('/', '.'),
				       interfaceName.replace('/', '.'),
				       Names.getExportFileName(Names.getPackageName(interfaceName)) });
		    throw new ConversionException();
                }
                superInterfaces = exportClass.getInterfaceNames();
            }
            // A superinterface's own superinterfaces are added before the interface itself, so
            // ancestors precede descendants.
            addInterfaces(result, superInterfaces);
	    addInterface(result, interfaceName);

	}
	String[] all_interfaces = new String[result.size()];
	result.copyInto(all_interfaces);
        return all_interfaces;
    }


    /**
     * Construct virtual method table.
     *
     * @param methodType Either EXTERNAL_VIRTUAL_METHOD or
     * INTERNAL_VIRTUAL_METHOD.
     * @return The corresponding method table.
     */
    private JcMethodTable constructVirtualMethodTable(int methodType) 
	throws Exception
    {
	MethodDefinition[] superclass_mtable = 
	    getSuperClassMethodTable(java_class.getSuperClassName(),
            methodType);

	Vector method_vector = findMethodsByType(java_class.getMethods(),
					  methodType);

	MethodDefinition[] methods = new MethodDefinition[method_vector.size()];
	method_vector.copyInto(methods);

        // For public virtual methods sort the methods based on
        // the method's tokens specified in the export file.

        if (methodType == EXTERNAL_VIRTUAL_METHOD) {
            sortMethods(methods);
        }

        MethodDefinition[] mtable;
        int methodTableBase = 0;
	if (superclass_mtable == null) {
	    mtable = methods;
	} else {
	    // The class's table starts as a copy of the superclass table. An override replaces the
	    // inherited slot in place, so its index, and therefore its token, is preserved. A new
	    // method is appended after all inherited slots.
	    Vector v = new Vector(Arrays.asList(superclass_mtable));
            // methodTableBase starts at the superclass table length and drops to the lowest
            // overridden slot. For example, with 10 inherited methods and overrides at slots 4 and
            // 7, the base becomes 4.
            methodTableBase = v.size();

	    for (int i = 0; i < methods.length; i++) {
	        int j = 0;
		for (j = 0; j < superclass_mtable.length; j++) {
		    if (methods[i].getMethodSignature().equals(
			    superclass_mtable[j].getMethodSignature()) &&
			methods[i].getMethodName().equals(
			    superclass_mtable[j].getMethodName())) {
                        // Record the lowest overridden inherited slot.
                        if (methodTableBase > j) {
                            methodTableBase = j;
                        }
			v.set(j, methods[i]);
			break;
		    }
		}
		// j reaching the end means no inherited slot matched, so the method is new.
		if (j == superclass_mtable.length) {
		    v.addElement(methods[i]);
		}
	    }
	    mtable = new MethodDefinition[v.size()];
	    v.copyInto(mtable);
	}

        // Assign initial method tokens for sorting.
        for (int i = 0; i < mtable.length; i++) {
            if (methodType == EXTERNAL_VIRTUAL_METHOD) {
	        mtable[i].setMethodToken(i);
            } else {
	        // Package-visible virtual tokens carry the 0x80 bit to keep them distinct from public
	        // tokens. For example, slot 3 gets token 0x83 (131).
	        mtable[i].setMethodToken(i | 0x80);
            }
        }

	return new JcMethodTable(mtable, methodTableBase);
    }

    /**
     * Sort methods by the method token specified in the export file.
     * @param methods the methods to be sorted.
     */
    private void sortMethods(MethodDefinition[] methods)
	throws Exception
    {

        if (!isThisExpProvided()) {
            return;
        }

        if (!jc_class.isAPIElement(p_converter.getJcPackage())) {
            return;
        }

        EfClass exportClass = getExportClass(java_class.getClassName());
        if (exportClass == null) {
            for (int i = 0; i < methods.length; i++) {
	        // 255 is the fallback token for a method without an export-file entry, which sorts it
	        // after every method that has an exported token.
	        methods[i].setMethodToken(255);
            }
            return;
        }

	for (int i = 0; i < methods.length; i++) {
            EfMethod method = exportClass.getMethod(
                methods[i].getMethodName(),
                methods[i].getMethodDescriptor());
            if (method == null) {
	        methods[i].setMethodToken(255);
            } else {
	        methods[i].setMethodToken(method.getMethodToken());
            }
        }

        // Export-file order is applied before the superclass merge in constructVirtualMethodTable,
        // so new public methods are appended in exported token order.
        sortMethodsByTokens(methods);
    }


    /**
     * Get superclass method table.
     *
     * @param superClassName Name of the superclass in a class.
     * @param methodType One of the values EXTERNAL_VIRTUAL_METHOD or
     * INTERNAL_VIRTUAL_METHOD.
     * @return method table for the superclass
     */
    private MethodDefinition[] getSuperClassMethodTable(String superClassName,
        int methodType) throws Exception 
    {
	if (superClassName == null)  {
	    return new MethodDefinition[0];
	}

	String superClassPackage = Names.getPackageName(superClassName);

	if (p_converter.getJcPackage().getPackageName().equals(
	    superClassPackage)) {
	    // The superclass is in the same package

	    JcClass superClass = p_converter.getJcClass(superClassName);
            if (methodType == EXTERNAL_VIRTUAL_METHOD) {
	        return superClass.getPublicMethodTable().getMethods();
            } else {
	        return superClass.getPackageMethodTable().getMethods();
            }
	} else {
	    // The superclass is in another package

	    // If virtual public method table is needed, check
	    // export file of the superclass's package
            if (methodType == EXTERNAL_VIRTUAL_METHOD) {
	        return getMethodsFromExportClass(superClassName,
                    EXTERNAL_VIRTUAL_METHOD);
            } else {
	        // Package-visible methods of a superclass in another package are not inherited here,
	        // so the package table starts empty.
	        return new MethodDefinition[0];
            }
	}
    }

    /**
     * Constructs list of methods defined in a class from the export
     * file. Sorts the list by token.
     *
     * @param className Name of a class whose method structures
     * is to be loaded from the export file.
     * @param methodType Type of methods to be selected, as used by
     * findMethodsByType.
     * @return A <code>EfMethod[]</code> array of methods
     * of corresponding type. Empty array if no such methods exist.
     */
    private MethodDefinition[] getMethodsFromExportClass(String className,
        int methodType) throws Exception
    {
	EfClass exportClass = getExportClass(className);
	// A missing export file yields an empty table instead of an error.
	if (exportClass == null) {
	    // If no export file, then there are no sublclass methods
	    return new MethodDefinition[0];
	}
	Vector methods = findMethodsByType(exportClass.getMethods(),
					   methodType);
	EfMethod[] sortedMethods = new EfMethod[methods.size()];
	methods.copyInto(sortedMethods);

        sortMethodsByTokens(sortedMethods);

	return sortedMethods;
    }


    /**
     * Find methods of a given type.
     *
     * @param methods Methods to be searched.
     * @param methodType Type of methods to be selected.
     * @return Vector of methods of the specified type.
     */
    private Vector findMethodsByType(MethodDefinition[] methods,
	int methodType)
    {
	Vector result = new Vector(20);	
	for (int i = 0; i < methods.length; i++) {
	    int access_flags = methods[i].getAccessFlags();
	    if (methods[i].getMethodName().equals("<clinit>")) {

		// Process class initializer method
		switch (methodType) {
		case CLINIT_METHOD:
		    result.addElement(methods[i]);
		    break;

		default:
		    break;
		}

            } else if (methods[i].getMethodName().equals("<init>")) {

		// Process constructor method
		switch (methodType) {

		default:
		    break;

		// Static method
		case EXTERNAL_STATIC_METHOD:
		    if (Modifier.isPublic(access_flags) ||
			Modifier.isProtected(access_flags)) {
			result.addElement(methods[i]);
		    }
		    break;

		case INTERNAL_STATIC_METHOD:
		    if (!Modifier.isPublic(access_flags) &&
			!Modifier.isProtected(access_flags)) {
			result.addElement(methods[i]);
		    }
		    break;
                }
            } else {

		// Process ordinary method
		switch (methodType) {

		// Virtual method
		case EXTERNAL_VIRTUAL_METHOD:
		    if (!Modifier.isStatic(access_flags) &&
			(Modifier.isPublic(access_flags) ||
			Modifier.isProtected(access_flags))) {
			    result.addElement(methods[i]);
			}
			break;

		case INTERNAL_VIRTUAL_METHOD:
		    if (!Modifier.isStatic(access_flags) &&
			!Modifier.isPublic(access_flags) &&
			!Modifier.isProtected(access_flags) &&
			!Modifier.isPrivate(access_flags)) {
			    result.addElement(methods[i]);
			}
			break;

		case PRIVATE_METHOD:
		    if (!Modifier.isStatic(access_flags) &&
			Modifier.isPrivate(access_flags)) {
			    result.addElement(methods[i]);
		    }
		    break;

		// Static method
		case EXTERNAL_STATIC_METHOD:
		    if (Modifier.isStatic(access_flags) &&
			(Modifier.isPublic(access_flags) ||
			Modifier.isProtected(access_flags))) {
			    result.addElement(methods[i]);
		    }
		    break;

		case INTERNAL_STATIC_METHOD:
		    if (Modifier.isStatic(access_flags) &&
			(!Modifier.isPublic(access_flags) ||
			!Modifier.isProtected(access_flags))) {
			    result.addElement(methods[i]);
		    }
		    break;

		default:
		    break;
                }
            } 
	}
	return result;
    }

    /**
     * Assign token fields of all public/protected methods.
     */
    private void assignMethodTokens() throws Exception
    {
	// Assign the token values to public and protected virtual methods
	JcMethod[] methods = getJcClass().getMethods();

	Vector virtualPublicMethodsVector = findMethodsByType(methods,
					    EXTERNAL_VIRTUAL_METHOD);
	JcMethod[] virtualMethods = new JcMethod[virtualPublicMethodsVector.size()];
	virtualPublicMethodsVector.copyInto(virtualMethods);
	MethodDefinition[] mtable =
	    jc_class.getPublicMethodTable().getMethods();

	// First pass: copy the provisional table tokens onto this class's own methods. Then sort and
	// renumber the table from 0, and copy the final tokens again. The two passes must stay in this
	// order, because the second lookup reads the renumbered table.
	for(int i = 0; i < virtualMethods.length; i++) {
	    virtualMethods[i].setMethodToken(getToken(mtable, virtualMethods[i]));
	}

	sortMethodsByTokens(mtable);
	assignNewMethodTokens(mtable);

	for(int i = 0; i < virtualMethods.length; i++) {
	    virtualMethods[i].setMethodToken(getToken(mtable, virtualMethods[i]));
	}

	// Assign the token values to package virtual methods
	Vector virtualPackageMethodsVector = findMethodsByType(methods,
					INTERNAL_VIRTUAL_METHOD);
	virtualMethods = new JcMethod[virtualPackageMethodsVector.size()];
	virtualPackageMethodsVector.copyInto(virtualMethods);
	mtable =
	    jc_class.getPackageMethodTable().getMethods();

	// Package virtual methods keep their table position as the token, with the 0x80 bit set as in
	// constructVirtualMethodTable.
	for(int i = 0; i < virtualMethods.length; i++) {
	    virtualMethods[i].setMethodToken(
		getToken(mtable, virtualMethods[i]) | 0x80);
	}

	Vector staticMethodVector = findMethodsByType(methods,
					EXTERNAL_STATIC_METHOD);

	JcMethod[] staticMethods = new JcMethod[staticMethodVector.size()];
	staticMethodVector.copyInto(staticMethods);

	// Assign tokens to static methods
	if (isThisExpProvided()) {

	    MethodDefinition[] staticExpMethods =
		getMethodsFromExportClass(jc_class.getClassName(),
		EXTERNAL_STATIC_METHOD);
	    for(int i = 0; i < staticMethods.length; i++) {
		staticMethods[i].setMethodToken(
		    getToken(staticExpMethods, staticMethods[i]));
	    }
	} else {
	    for(int i = 0; i < staticMethods.length; i++) {
		staticMethods[i].setMethodToken(i);
	    }
	}
	sortMethodsByTokens(staticMethods);
	assignNewMethodTokens(staticMethods);
    }

    /**
     * Get token of a method.
     *
     * @param mtable The array of <code>MethodDefinition</code>
     * objects representing the method table.
     * @param m <code>MethodDefinition</code> object for the method
     * to be looked up in mtable.
     * @return the token of the matching method, or 255 if there is none.
     */
    private static int getToken(MethodDefinition[] mtable,
	MethodDefinition m) {

	for(int index = 0; index < mtable.length; index++) {
	    if(mtable[index].getMethodName().equals(m.getMethodName()) &&
		mtable[index].getMethodSignature().
		equals(m.getMethodSignature())) {
		return mtable[index].getMethodToken();
	    }
	}
	// 255 means "not found". Callers rely on it sorting after all real tokens.
	return 255;
    }

    // Field ordering scheme
    // 1. [+nonreference,+public] public instance fields of primitive types.
    // 2. [+reference,+public] public instance fields of reference types.
    // 3. [+reference,-public] internal instance fields of reference types.
    // 4. [-reference,-public] internal instance fields of primitive types.
    // 5. [+static,+final,+compiletime,+public] external static constants.
    // 6. [+static,-final,+public] external static variables and
    //    [+static,+final,-compiletime,+public] external non-primitive static constants.
    // 7. [+static,-public] internal static fields.

    /**
     * Sort fields according to the above scheme
     *
     *@return An <code>JField[]</code> array representing the sorted fields.
     */

     private JField[] sortFields() {
        JField[] result = new JField[java_class.getFields().length];
	int index = 0;
	index = selectSortFieldsByType(result, index, 
                EXTERNAL_PRIMITIVE_INSTANCE_FIELD);
	index = selectSortFieldsByType(result, index, 
                EXTERNAL_REFERENCE_INSTANCE_FIELD);
	index = selectFieldsByType(result, index, 
                INTERNAL_REFERENCE_INSTANCE_FIELD);
	index = selectFieldsByType(result, index, 
                INTERNAL_PRIMITIVE_INSTANCE_FIELD);
	index = selectSortFieldsByType(result, index, 
                EXTERNAL_STATIC_COMPILE_TIME_CONST_FIELD);
	index = selectSortFieldsByType(result, index, 
                EXTERNAL_STATIC_NON_COMPILE_TIME_CONST_FIELD);
	index = selectFieldsByType(result, index, INTERNAL_STATIC_FIELD);
	return result;
    }

    private int selectFieldsByType(JField[] into,
	int index, int type)
    {
	Vector vector = findFieldsByType(java_class.getFields(), type);
	JField[] selected_fields = new JField[vector.size()];
	vector.copyInto(selected_fields);
	System.arraycopy(selected_fields, 0, into, index, 
		selected_fields.length);
	// Returns the next free index in the sorted array, so each category is packed directly after
	// the previous one.
	return index + selected_fields.length;
    }

    private int selectSortFieldsByType(JField[] into,
	int index, int type)
    {
	Vector vector = findFieldsByType(java_class.getFields(), type);
	JField[] selected_fields = new JField[vector.size()];
	vector.copyInto(selected_fields);
        java_class.getClassName();
	System.arraycopy(selected_fields, 0, into, index, 
		selected_fields.length);
	return index + selected_fields.length;
    }

    /**
     * Find fields of a given type.
     *
     * @param fields Fields to be searched.
     * @param fieldType Type of fields to be selected.
     * @return Vector of fields of the specified type.
     */
    private Vector findFieldsByType(FieldDefinition[] fields,
	int fieldType) 
    {
	Vector result = new Vector(20);

	for (int j = 0; j < fields.length; j++) {
	    int access_flags = fields[j].getAccessFlags();
	    String type_descr = fields[j].getFieldDescriptor();
	    // Data type 10 marks reference fields.
	    switch(fieldType) {

	    case EXTERNAL_PRIMITIVE_INSTANCE_FIELD:
		if (!Modifier.isStatic(access_flags) && 
		    (Modifier.isPublic(access_flags) ||
		    Modifier.isProtected(access_flags))) {
		    if (DataType.getType(type_descr) != 10) {
			result.addElement(fields[j]);
		    }
		}
		break;

	    case EXTERNAL_REFERENCE_INSTANCE_FIELD:
		if (!Modifier.isStatic(access_flags) && 
		    (Modifier.isPublic(access_flags) ||
		    Modifier.isProtected(access_flags))) {
		    if (DataType.getType(type_descr) == 10) {
			result.addElement(fields[j]);
		    }
		}
		break;

	    case INTERNAL_REFERENCE_INSTANCE_FIELD:
		if (!Modifier.isStatic(access_flags) && 
		    !Modifier.isPublic(access_flags) &&
		    !Modifier.isProtected(access_flags)) {
		    if (DataType.getType(type_descr) == 10) {
			result.addElement(fields[j]);
		    }
		}
		break;

	    case INTERNAL_PRIMITIVE_INSTANCE_FIELD:
		if (!Modifier.isStatic(access_flags) && 
		    !Modifier.isPublic(access_flags) &&
		    !Modifier.isProtected(access_flags)) {
		    if (DataType.getType(type_descr) != 10) {
			result.addElement(fields[j]);
		    }
		}
		break;

	    case EXTERNAL_STATIC_COMPILE_TIME_CONST_FIELD:
		if (Modifier.isStatic(access_flags) &&
		    Modifier.isFinal(access_flags) &&
		    (Modifier.isPublic(access_flags) ||
		    Modifier.isProtected(access_flags))) {
		    if (DataType.getType(type_descr) != 10) {
			result.addElement(fields[j]);
		    }
		}
		break;

	    case EXTERNAL_STATIC_NON_COMPILE_TIME_CONST_FIELD:
		if (Modifier.isStatic(access_flags) && !Modifier.isFinal(access_flags) &&
		    (Modifier.isPublic(access_flags) || Modifier.isProtected(access_flags))) {
		    result.addElement(fields[j]);
                }
                // Final reference statics are grouped with the non-final external statics, not
                // with the compile-time constants.
                if (Modifier.isStatic(access_flags) && Modifier.isFinal(access_flags) &&
		    (Modifier.isPublic(access_flags) || Modifier.isProtected(access_flags))) {
		    if (DataType.getType(type_descr) == 10) {
			result.addElement(fields[j]);
		    }
		}
		break;

	    case INTERNAL_STATIC_FIELD:
		if (Modifier.isStatic(access_flags) &&
		    !Modifier.isPublic(access_flags) &&
		    !Modifier.isProtected(access_flags)) {
		    result.addElement(fields[j]);
		}
		break;

	    default:
		throw new ConverterInternalError();
	    }
	}
	return result;
    }

    /**
     * Get the fields of a given type from the export file of
     * this class, sorted by their token values.
     *
     * @param fieldType Type of fields to be selected.
     * @return Array of fields of the specified type.
     */
    private EfField[] getFieldsFromExportFile(int fieldType) throws Exception
    {
	EfClass exportClass = getExportClass(java_class.getClassName());
	// The export file for this class is required here; without it, a link error is raised.
	if (exportClass == null) {
	    Notifier.error("linking.6",
		new String[] { java_class.getClassName().replace('/', '.'),
 		java_class.getClassName().replace('/', '.'),
				Names.getExportFileName(Names.getPackageName(
				java_class.getClassName()))} );
	    throw new LinkException();
	}
	Vector vector = findFieldsByType(exportClass.getFields(), fieldType);
	EfField[] exportFields = new EfField[vector.size()];
	vector.copyInto(exportFields);

	// Sort fields in the order of their token values
	for(int i = 0; i < exportFields.length - 1; i++) {
	    EfField f1 = exportFields[i];
	    for(int j = i + 1; j < exportFields.length; j++) {
		EfField f2 = exportFields[j];
		if(f1.getFieldToken() > f2.getFieldToken()) {
		    EfField n = f1;
		    exportFields[i] = exportFields[j];
		    exportFields[j] = n;
		    i--;
		    break;
		}
	    }
	}

	return exportFields;
    }

    /**
     * The method assigns the field tokens to all fields
     * and computes the initial data about class's fields.
     */
    private void assignFieldTokenAndComputeFieldData() {

	assignKnownFieldTokens();

	presortFieldsByTokens();

	int declared_instance_size = 0;
	// 255 stays as the first reference token when the class declares no reference instance fields.
	int first_reference_token = 255;
	int reference_count = 0;
	int next_instance_field_token = 0;
	int index = 0;

	// Process instance fields
	JcField[] fields = getJcClass().getFields();
	// This relies on sortFields and presortFieldsByTokens placing all instance fields before all
	// static fields. The first static field ends this loop.
	while (index < fields.length &&
	    !fields[index].isStatic()) {

	    String descr = fields[index].getFieldDescriptor();
	    if (DataType.getType(descr) == 10) {
		if (first_reference_token > next_instance_field_token) {
		    first_reference_token = next_instance_field_token;
                }
		reference_count++;
	    }

	    fields[index].setFieldToken(next_instance_field_token);

	    // Tokens advance by field size, so an int takes two token slots. For example, fields byte,
	    // int, Object get tokens 0, 1 and 3, and the declared size is 4.
	    int field_size = getFieldSize(descr);
	    declared_instance_size += field_size;
	    next_instance_field_token += field_size;

	    index++;
	}

	jc_class.setDeclaredInstanceSize(declared_instance_size);
	jc_class.setFirstReferenceToken(first_reference_token);
	jc_class.setReferenceCount(reference_count);

	// Process static fields
	int next_external_static_field_token = 0;
	while (index < fields.length) {
	    int access_flags = fields[index].getAccessFlags();
	    // Only external static fields get tokens here, in order: non-final fields, plus final
	    // fields whose descriptor starts with '[' or 'L' (arrays and objects). Final primitive
	    // constants and internal static fields get no token in this loop.
	    if (Modifier.isPublic(access_flags) ||
		Modifier.isProtected(access_flags)) {
		if (Modifier.isFinal(access_flags)) {
                    if (fields[index].getFieldDescriptor().startsWith("[") ||
                        fields[index].getFieldDescriptor().startsWith("L")) {
			fields[index].setFieldToken(next_external_static_field_token);
			next_external_static_field_token++;
                    }
		} else {
		    fields[index].setFieldToken(next_external_static_field_token);
		    next_external_static_field_token++;
		}
            }
	    index++;
	}
    }

    /**
     * Compute size of a field.
     *
     * @param descr Field type descriptor.
     * @return field size for the field (either 1 or 2).
     */
    private int getFieldSize(String descr) {
	// Only int ("I") occupies two slots. Every other descriptor, including long and double, counts
	// as one.
	if (descr.equals("I")) {
	    return 2;
	}
	return 1;
    }

    /**
     * Construct implemented interface information for all implemented
     * interfaces.
     *
     * @param allInterfaces Use the class's superinterfaces, including
     * those of its superclass, if <code>true</code>; only the interfaces
     * declared by the class and their superinterfaces if <code>false</code>.
     * @return array of <code>JcImplementedInterfaceInfo</code> objects
     * describing all implemented interfaces.
     */
    private JcImplementedInterfaceInfo[]
        constructImplementedInterfaceInfos(boolean allInterfaces)
        throws Exception
    {
	Vector result = null;

        String[] interface_names = null;
        if (allInterfaces) {
            interface_names = jc_class.getSuperInterfaces();
        } else {
            interface_names = determineAllSuperInterfaces(false);
        }


	JcImplementedInterfaceInfo[] infos =
	    new JcImplementedInterfaceInfo[interface_names.length];
	// methods may be replaced inside the loop when an abstract class gains interface methods.
	MethodDefinition[] methods = jc_class.getPublicMethodTable().getMethods();

	String packageName = Names.getPackageName(jc_class.getClassName());
	for(int i = 0; i < interface_names.length; i++) {
	    String iinf_name = interface_names[i];

	    MethodDefinition[] interfaceMethods;

	    if (Names.getPackageName(iinf_name).equals(packageName)) {

		// Get public method table of the interface.
		JcClass iinterface = p_converter.getJcClass(iinf_name);
		if (iinterface == null) {
		    Notifier.error("linking.5",
			new String[] { java_class.getClassName().replace('/', '.'),
				       iinf_name.replace('/', '.')});
		    throw new ConversionException();
		}

		interfaceMethods = iinterface.getPublicMethodTable().
		    getMethods();
            } else {

		// Get public method table from the export file.
		EfClass exportClass = getExportClass(iinf_name);
		if (exportClass == null) {
		    Notifier.error("linking.4",
			new String[] { java_class.getClassName().replace('/', '.'),
				       iinf_name.replace('/', '.'),
				       Names.getExportFileName(Names.getPackageName(iinf_name))} );
		    throw new ConversionException();
		}
                if (!exportClass.isInterfaceType()) {
		    Notifier.error("linking.27",
			new String[] { java_class.getClassName().replace('/', '.'),
				       iinf_name.replace('/', '.')});
		    throw new ConversionException();
                }
		interfaceMethods = exportClass.getMethods();
	    }

	    MethodDefinition[] mtable = 
		new MethodDefinition[interfaceMethods.length];

	    // The method table contains the defintions
	    // of the interface methods in the same order 
	    // as in the interface hierachy.
	    for(int j = 0; j < interfaceMethods.length; j++) {
		// Each interface method's token is used as its index, so tokens must run densely from 0 to
		// length-1. A gap leaves a null slot, and a token of length or more throws
		// ArrayIndexOutOfBoundsException.
		mtable[interfaceMethods[j].getMethodToken()] = 
		    interfaceMethods[j];
	    }

	    // Compute shortcuts to the public method table of the class
	    int[] shortcuts = new int[mtable.length];

	    for(int j = 0; j < mtable.length; j++) {
		MethodDefinition m1 = mtable[j];
		int index;

                for(index = 0; index < methods.length; index++) {
		    MethodDefinition m2 = methods[index];
		    if (m1.getMethodName().equals(m2.getMethodName()) &&
			m1.getMethodDescriptor().equals(
			    m2.getMethodDescriptor())) {
                        shortcuts[j] = index;
			break;
		    }
		}
                // No public virtual method of this class matches the interface method. An abstract
                // class may leave it unimplemented, so the interface method is appended to the
                // class and to a rebuilt public method table, and the shortcut points at the new
                // last slot. A concrete class gets a conversion error instead.
                if (index == methods.length) {
                    if (jc_class.isAbstract()) {
                        java_class.addMethod(new JMethod(m1));
			MethodDefinition[] newMethods =
			    new MethodDefinition[methods.length + 1];
			System.arraycopy(methods, 0, newMethods, 0, 
			    methods.length);
                        newMethods[methods.length] = new JMethod(m1);
                        methods = newMethods;
			// The rebuilt table keeps the previous base, so inherited slots keep their positions.
			// Later interfaces in this loop search the grown array held in methods.
			int methodTableBase = 
			    jc_class.getPublicMethodTable().getMethodTableBase();
                        jc_class.setPublicMethodTable(
			    new JcMethodTable(methods, methodTableBase));
                        shortcuts[j] = index;
                    } else {
                        Notifier.error("binary.62", new Object[] {
		            m1.getMethodName(),
                            m1.getMethodDescriptor(),
                                getJcClass().getClassName().replace('/', '.') });
                        throw new ConverterException();
		    }
                }
	    }

	    infos[i] = new JcImplementedInterfaceInfo(iinf_name, mtable, shortcuts);
	}
	return infos;
    }

    /**
     * Checks whether a public export file is provided.
     * @return <code>true</code> if there is a public export
     * file of the class's package.
     */
    private boolean isThisExpProvided() {
        if (Modifier.isPublic(java_class.getAccessFlags())) {
            return p_converter.isThisExpProvided();
        }
        return false;
    }


    /*
     * Moves the final methods of the class in front of the non-final
     * methods, then moves the non-final abstract methods to the end.
     */
    private void orderMethods() {
	JMethod[] methods = java_class.getMethods();

        // Move final methods to the front
        for(int i = 0; i < methods.length; i++) {
            JMethod m = methods[i];
            
            if (Modifier.isFinal(methods[i].getAccessFlags())) {
                for(int j = 0; j < methods.length; j++) {
                    if (!Modifier.isFinal(methods[j].getAccessFlags())) {
                        if (j < i) {
                            for(int k = i; k > j; k--) {
                                methods[k] = methods[k - 1];
                            }
                            methods[j] = m;
                        }
                        break;
                    } else if (j >= i) {
                        break;
                    }
	        }
            }
        }

        // Move non-final abstract methods to the end
        for(int i = methods.length - 1; i >= 0; i--) {
            JMethod m = methods[i];
            int access_flags = methods[i].getAccessFlags();
            
            if (!Modifier.isFinal(access_flags)) {
                if (Modifier.isAbstract(access_flags)) {
                    for(int j = methods.length - 1; j >= 0; j--) {
                        if (!Modifier.isAbstract(methods[j].getAccessFlags())) {
                            if (i < j) {
                                for(int k = i; k < j; k++) {
                                    methods[k] = methods[k + 1];
                                }
                                methods[j] = m;
                                i++;
                            }
                            break;
                        } else if (i >= j) {
                            break;
                        }
	            }
                }
            }
        }
    }

    /**
     * Detect deleted public or protected API methods.
     */
    protected void detectRemovedAPIMethods()
        throws Exception {
            if (getJcClass().getEfClass() == null) {
                return;
            }

            if (!getJcClass().isAPIElement(getPackageConverter().
                getJcPackage())) {
                return;
            }

            EfMethod[] methods = getJcClass().getEfClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                EfMethod method = methods[i];
		// An exported method may be missing from the class's own methods as long as it is still
		// inherited through the public method table.
		if(getJcClass().getMethod(method.getMethodName(), 
		    method.getMethodDescriptor()) == null &&
                    getJcClass().getPublicMethodTable().getMethod(
                        method.getMethodName(), method.getMethodDescriptor())
                        == null) {
                        Notifier.error("binary.22", new Object[] {
                            method.getMethodDescriptor(), method.getMethodName(),
                            getJcClass().getClassName().replace('/', '.') });
		        throw new ConverterException();
                    }
            }
        }

    /**
     * Detect added public or protected API methods.
     */
    protected void detectAddedAPIMethods()
        throws Exception {
            if (getJcClass().getEfClass() == null) {
                return;
            }

            if (!getJcClass().isAPIElement(getPackageConverter().
                getJcPackage())) {
                return;
            }

            JcMethod[] methods = getJcClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
		// A newly added public or protected method is checked against the export file. A new
		// static method fails unless this is a package upgrade. A new virtual method fails on a
		// non-final class whose exported form is non-final. A new virtual method on a final class
		// fails unless this is a package upgrade. Constructors are exempt from the virtual check.
		if((methods[i].isPublic() || methods[i].isProtected()) &&
		    getJcClass().getEfClass().getMethod(methods[i].getMethodName(), 
                        methods[i].getMethodDescriptor()) == null) {
                    if (!getPackageConverter().
                        getConversionProfile().packageUpgrade &&
			methods[i].isStatic()) {
                        Notifier.error("binary.23", new Object[] {
                        methods[i].getMethodName(),
                            getJcClass().getClassName().replace('/', '.') });
		        throw new ConverterException();
                    }

                    EfClass efClass = getJcClass().getEfClass();

                    if (!getJcClass().isFinal() &&
                        !methods[i].isStatic() &&
                        !methods[i].getMethodName().equals("<init>") &&
                        !efClass.isFinal()) {
                    Notifier.error("binary.24", new Object[] {
                        methods[i].getMethodName(),
                            getJcClass().getClassName().replace('/', '.') });
		        throw new ConverterException();
                    }

                    if (!getPackageConverter().
                        getConversionProfile().packageUpgrade &&
                        !methods[i].isStatic() &&
                        getJcClass().isFinal()) {
                    Notifier.error("binary.25", new Object[] {
                        methods[i].getMethodName(),
                            getJcClass().getClassName().replace('/', '.') });
		        throw new ConverterException();
                    }
                }
            }
        }

    /**
     * Sort methods according to their current method tokens.
     * @param methods the methods to be sorted.
     */
    private static void sortMethodsByTokens(MethodDefinition[] methods) {
        // This is a bubble sort that repeats passes until one makes no swap. Being stable, it
        // keeps equal tokens such as several 255 entries in their existing order.
        boolean sorted = true;
	while(sorted) {
            sorted = false;
	    for(int i = 0; i < methods.length - 1; i++) {
                if (methods[i].getMethodToken() > methods[i + 1].getMethodToken()) {
                    sorted = true;
                    MethodDefinition m = methods[i];
                    methods[i] = methods[i + 1];
                    methods[i + 1] = m;
                }
            }
	}
    }

    /**
     * Re-assign new method tokens to methods.
     * @param methods Methods with new token values.
     */
    private static void assignNewMethodTokens(MethodDefinition[] methods) {
	for(int i = 0; i < methods.length; i++) {
	    methods[i].setMethodToken(i);
	}
    }

    /**
     * Detect modified public or protected API methods.
     */
    protected void detectModifiedAPIMethods()
        throws Exception {
            if (getJcClass().getEfClass() == null) {
                return;
            }

            if (!getJcClass().isAPIElement(getPackageConverter().
                getJcPackage())) {
                return;
            }

            EfMethod[] methods = getJcClass().getEfClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                EfMethod method = methods[i];
                MethodDefinition methodAbstraction = 
		    getJcClass().getMethod(method.getMethodName(),
                    method.getMethodDescriptor());

                // An exported method missing here is taken from the inherited public table.
                // detectRemovedAPIMethods runs first, so a match exists.
                if (methodAbstraction == null) {
                    methodAbstraction = getJcClass().getPublicMethodTable().
                        getMethod(method.getMethodName(),
                        method.getMethodDescriptor());
                }

		if (method.isStatic() && !methodAbstraction.isStatic()) {
		    Notifier.error("binary.26", new Object[] {
                        method.getMethodName(),
		        getJcClass().getClassName().replace('/', '.') });
		    throw new ConverterException();
                }

		if (!method.isStatic() && methodAbstraction.isStatic()) {
		    Notifier.error("binary.27", new Object[] {
                        method.getMethodName(),
		        getJcClass().getClassName().replace('/', '.') });
		    throw new ConverterException();
                }

		if (method.isPublic() && methodAbstraction.isPrivate()) {
		    Notifier.error("binary.28", new Object[] {
                        method.getMethodName(),
		        getJcClass().getClassName().replace('/', '.') });
		    throw new ConverterException();
                }

		if (method.isPublic() && methodAbstraction.isProtected()) {
		    Notifier.error("binary.29", new Object[] {
		        method.getMethodName(),
		        getJcClass().getClassName().replace('/', '.') });
		    throw new ConverterException();
                }

		if (method.isProtected() && methodAbstraction.isPrivate()) {
		    Notifier.error("binary.30", new Object[] {
		        method.getMethodName(),
		        getJcClass().getClassName().replace('/', '.') });
		    throw new ConverterException();
                }

		if (method.isPublic() && methodAbstraction.isDefault()) {
		    Notifier.error("binary.31", new Object[] {
		        method.getMethodName(),
		        getJcClass().getClassName().replace('/', '.') });
		    throw new ConverterException();
                }

		if (method.isProtected() && methodAbstraction.isDefault()) {
		    Notifier.error("binary.32", new Object[] {
		        method.getMethodName(),
		        getJcClass().getClassName().replace('/', '.') });
		    throw new ConverterException();
                }

                // Without a package upgrade, narrowing protected to public and changes to the
                // final and abstract flags are rejected.
                if (!getPackageConverter().
                    getConversionProfile().packageUpgrade) {
                    if (method.isProtected() && methodAbstraction.isPublic()) {
		        Notifier.error("binary.33", new Object[] {
		            method.getMethodName(),
		            getJcClass().getClassName().replace('/', '.') });
		        throw new ConverterException();
                    }
                if (method.isFinal() && !methodAbstraction.isFinal()) {
		    Notifier.error("binary.34", new Object[] {
                        method.getMethodName(),
		        getJcClass().getClassName().replace('/', '.') });
		    throw new ConverterException();
                }

                if (method.isAbstract() && !methodAbstraction.isAbstract()) {
		    Notifier.error("binary.35", new Object[] {
                        method.getMethodName(),
		        getJcClass().getClassName().replace('/', '.') });
		    throw new ConverterException();
                }
                }
            }
        }

     protected void detectRemovedPublicSuperclasses() throws Exception {
            if (getJcClass().getEfClass() == null) {
                return;
            }

            if (!getJcClass().isAPIElement(getPackageConverter().
                getJcPackage())) {
                return;
            }

            EfClass efClass = getJcClass().getEfClass();
            JcClass jcClass = getJcClass();
            Vector a = new Vector(Arrays.asList(efClass.getSuperClassNames()));
            Vector b = new Vector(Arrays.asList(jcClass.getPublicSuperClasses()));
            // Every exported superclass must still be a public superclass; otherwise the
            // conversion fails with the missing names.
            if (!b.containsAll(a)) {
                a.removeAll(b);
                if (!a.isEmpty()) {
                    Notifier.error("binary.36", new Object[]{
                        a.toString().replace('/', '.'),
                        jcClass.getClassName().replace('/', '.')});
                    throw new ConverterException();
                }
            }
    }

     protected void detectAddedPublicSuperclasses() throws Exception {
            if (getJcClass().getEfClass() == null) {
                return;
            }

            if (!getJcClass().isAPIElement(getPackageConverter().
                getJcPackage())) {
                return;
            }

            EfClass efClass = getJcClass().getEfClass();
            JcClass jcClass = getJcClass();
            Vector a = new Vector(Arrays.asList(efClass.getSuperClassNames()));
            Vector b = new Vector(Arrays.asList(jcClass.getPublicSuperClasses()));
            // Without a package upgrade, no public superclass may appear that the export file does
            // not list.
            if (!a.containsAll(b)) {
                b.removeAll(a);
                if (!b.isEmpty()) {
                    Notifier.error("binary.38", new Object[]{
                        b.toString().replace('/', '.'),
                        jcClass.getClassName().replace('/', '.')});
                    throw new ConverterException();
                }
            }
    }

    /**
     * Construct implemented interface information for
     * all superinterfaces that are remote interfaces,
     * other than java.rmi.Remote itself.
     *
     * @return array of <code>JcImplementedInterfaceInfo</code> objects
     * describing all implemented remote interfaces.
     */
    private JcImplementedInterfaceInfo[]
        constructImplementedRemoteInterfaceInfos()
        throws Exception
    {

        String[] interface_names = null;
        interface_names = jc_class.getSuperInterfaces();
        
	JcImplementedInterfaceInfo[] infos =
	    new JcImplementedInterfaceInfo[interface_names.length];
	MethodDefinition[] methods = jc_class.getPublicMethodTable().getMethods();

	String packageName = Names.getPackageName(jc_class.getClassName());

	for(int i = 0; i < interface_names.length; i++) {
	    String iinf_name = interface_names[i];

	    // java.rmi.Remote itself and non-remote interfaces leave a null entry, so the result array
	    // stays index-aligned with getSuperInterfaces().
	    if ("java/rmi/Remote".equals(iinf_name)) {
		infos[i] = null;
		continue;
	    }

	    MethodDefinition[] interfaceMethods;

	    if (Names.getPackageName(iinf_name).equals(packageName)) {

		// Get public method table of the interface.
		JcClass iinterface = p_converter.getJcClass(iinf_name);
		if (iinterface == null) {
		    Notifier.error("linking.5",
			new String[] { java_class.getClassName().replace('/', '.'),
				       iinf_name.replace('/', '.')});
		    throw new ConversionException();
		}
                if (!iinterface.isRemote()) {
		    infos[i] = null;
		    continue;
		}

		interfaceMethods = iinterface.getPublicMethodTable().
		    getMethods();
            } else {

		// Get public method table from the export file.
		EfClass exportClass = getExportClass(iinf_name);
		if (exportClass == null) {
		    Notifier.error("linking.4",
			new String[] { java_class.getClassName().replace('/', '.'),
				       iinf_name.replace('/', '.'),
				       Names.getExportFileName(Names.getPackageName(iinf_name))} );
		    throw new ConversionException();
		}
                if (!exportClass.isRemote()) {
		    infos[i] = null;
		    continue;
                }

		interfaceMethods = exportClass.getMethods();
	    }

	    MethodDefinition[] mtable = 
		new MethodDefinition[interfaceMethods.length];

	    // The method table contains the defintions
	    // of the interface methods in the same order 
	    // as in the interface hierachy.
	    for(int j = 0; j < interfaceMethods.length; j++) {
		// Same dense-token rule as the non-remote case: the token is the array index.
		mtable[interfaceMethods[j].getMethodToken()] = 
		    interfaceMethods[j];
	    }

	    // Compute shortcuts to the public method table of the class
	    int[] shortcuts = new int[mtable.length];

	    for(int j = 0; j < mtable.length; j++) {
		MethodDefinition m1 = mtable[j];
		int index;
	        for(index = 0; index < methods.length; index++) {
		    MethodDefinition m2 = methods[index];
		    if (m1.getMethodName().equals(m2.getMethodName()) &&
			m1.getMethodDescriptor().equals(
			    m2.getMethodDescriptor())) {
                        shortcuts[j] = index;
			break;
		    }
		}
                // Every remote interface method must already be in the public method table here.
                // Unlike the non-abstract path above, no method is added and no message is logged.
                if (index == methods.length) {
                    throw new ClassFormatError();
                }
	    }

	    infos[i] = new JcImplementedInterfaceInfo(iinf_name, mtable, shortcuts);
	}
	return infos;
    }
}
