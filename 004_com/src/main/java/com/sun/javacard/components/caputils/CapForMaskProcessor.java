/*
 * Turns a verified Java Card CAP file into a jcasm JCPackage model for mask generation. The
 * constructor runs the off-card verifier on the CAP file and the given export files, reads this
 * package's header, looks up its own export file and stops the process for API packages.
 * processCapForMaskgen then builds the package in a fixed order: imports, applets, constant pool,
 * and finally classes with their fields, methods and method tables. All CAP data is read through
 * Cap's static accessors after verification, and the package identifier and optional export file
 * set by earlier steps are shared by every later step. References into imported packages are
 * expressed as package AID and version plus tokens, while references inside this package use
 * textual names of the form className/member, built by CAPUtil helpers that receive the matching
 * exported class when there is one.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.ClassIdentifier;
import com.sun.javacard.jcasm.ClassRefInfo;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.FieldIdentifier;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.InstanceFieldRefInfo;
import com.sun.javacard.jcasm.InterfaceTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.MethodIdentifier;
import com.sun.javacard.jcasm.MethodTable;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;
import com.sun.javacard.jcasm.StaticFieldInitializer;
import com.sun.javacard.jcasm.StaticFieldRefInfo;
import com.sun.javacard.jcasm.StaticMethodRefInfo;
import com.sun.javacard.jcasm.SuperMethodRefInfo;
import com.sun.javacard.jcasm.VirtualMethodRefInfo;
import com.sun.javacard.jcasm.mask.OutputFormatter;
import com.sun.javacard.offcardverifier.AppletComponent;
import com.sun.javacard.offcardverifier.AppletInfo;
import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ClassAndMethodDescriptor;
import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.ClassInfo;
import com.sun.javacard.offcardverifier.Classref;
import com.sun.javacard.offcardverifier.ConstantPoolComponent;
import com.sun.javacard.offcardverifier.ConstantPoolEntry;
import com.sun.javacard.offcardverifier.DescriptorComponent;
import com.sun.javacard.offcardverifier.FieldDescriptor;
import com.sun.javacard.offcardverifier.ImportComponent;
import com.sun.javacard.offcardverifier.InitializedArray;
import com.sun.javacard.offcardverifier.MethodDescriptor;
import com.sun.javacard.offcardverifier.Methodref;
import com.sun.javacard.offcardverifier.PackageInfo;
import com.sun.javacard.offcardverifier.Safeptr;
import com.sun.javacard.offcardverifier.Verifier;
import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfConstant_Package;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class CapForMaskProcessor {
	
	/*
	 * Names of API packages, read once from the formatter's "API_PACKAGES"
	 * configuration entry. API packages cannot be processed here.
	 */
	private static String[] APIPackageList;

	/** OS dependent */
	public static final String pathSep = File.separator;

    /** the name of the package converted to CAP */
	public String pkgName;

	/**
	 * Header description of the package being converted; processCapForMaskgen copies its AID bytes
	 * and major and minor version into maskPackageId.
	 */
	public PackageInfo vPkg;

    /** the export file of this package, if any */
	public ExportFile ef;
	
	/**
	 * Not read or written by any method in this class.
	 */
	Hashtable<String, AppletInfo> applets = new Hashtable<String, AppletInfo>();

	String outputPath;
    
    /** current package */
    JCPackage maskPackage;
    
    /**
     * Identifier built once in processCapForMaskgen from vPkg; every internal class, field and
     * method reference created afterwards is tied to it, so it must be set before the constant
     * pool or classes are processed.
     */
    PackageIdentifier maskPackageId;
    
    /**
     * Static, so it spans all instances in the JVM; the second and later constructions use it to
     * reset CAPUtil's shared state before a new CAP file is verified.
     */
    static boolean alreadyInvoked = false;

	/**
	 * Verifies the CAP file and prepares it for mask generation.
	 * 
	 * @param CAPFile the path to the CAP file
	 * @param exports list of user-provided export file names
	 * @param formatter output formatter supplying the API package list
	 */
	public CapForMaskProcessor(String CAPFile, ArrayList<String> exports, OutputFormatter formatter) {
		
		// CAPUtil keeps static state such as pkgName, which is assigned below, so a later run must
		// clear what the previous CAP file left there.
		if (alreadyInvoked) {
			CAPUtil.reset();
		}
		
		alreadyInvoked = true;
		
		/* Parse and verify the CAP file */
		Vector<File> exportFiles = new Vector<File>();
		// Export files are passed to the verifier as File objects in the order the caller listed
		// them.
		for (String exportFileName: exports) {
			exportFiles.add(new File(exportFileName));
		}
		// Any verification failure is reported through Msg and ends the whole process with status
		// 1, so a constructed object always holds a verified CAP.
		try {
			Verifier.verifyCap(new  File(CAPFile), null, exportFiles);
		} catch (Exception e) {
			Msg.error(e);
			System.exit(1);
		}
		
		// Cap's accessors are only used after verifyCap has returned, because the header,
		// directory and components are read from the CAP file it processed.
		vPkg = Cap.getHeader().thisPackage();

		// Matched by this package's AID and version; it stays null when no export file matches,
		// and every later export-name lookup checks for null first.
		ef = ImportComponent.findExportByAidAndVersion(vPkg);

		// The same name is stored both here and in CAPUtil's static field, which is why CAPUtil
		// must be reset between runs.
		CAPUtil.pkgName = pkgName = new String(Cap.getPackageDirectory()); 

		// API packages are rejected after the package name is known, because the check compares
		// against pkgName.
		if (isAPIPackage(formatter)) {
			Msg.error(Msg.getMessage("CAPforMask.1"));
			System.exit(1);
		}
	}

	/**
	 * Returns true when pkgName equals one of the comma-separated names in the formatter's
	 * API_PACKAGES entry. Matching is exact and case-sensitive with no trimming, so an entry of
	 * "a, b" yields " b", which only matches a name with a leading space. Because APIPackageList
	 * is static, the list from the first formatter seen is reused by all later instances.
	 */
	private boolean isAPIPackage(OutputFormatter formatter) {

		/**
		 * Fetch the list of API packages only once. It is an optimization
		 */
		if (APIPackageList == null) {
			String listFromCfgFile = formatter.getMapEntry("API_PACKAGES");
			if (listFromCfgFile != null) {
				APIPackageList = listFromCfgFile.split(",");
			} else {
				// A missing configuration entry yields an empty list, so no package counts as an
				// API package and the loop below returns false.
				APIPackageList = new String[0];
			}
		}

		for (String aPkgName : APIPackageList) {
			if (aPkgName.equals(pkgName))
				return true;
		}

		return false;
	} // end of isAPIPackage()

	/**
	 * Must run after the constructor has verified the CAP. The constant pool is filled before
	 * classes because setClassMethods converts bytecodes against maskPackage.getConstantPool(), so
	 * the entries must already be in place.
	 */
	public JCPackage processCapForMaskgen() {
		
		// The AID is copied byte by byte from the header through Safeptr.u1, with each unsigned
		// value narrowed back to a byte.
		int aidLength = vPkg.AID_length();
		byte aid[] = new byte[aidLength];
		Safeptr aidSafePtr = vPkg.AID();
		for (int i = 0; i < aidLength; i++) {
			aid[i] = (byte) aidSafePtr.u1(i);
		}
		maskPackageId = new PackageIdentifier(new Aid(aid), vPkg.majorVersion(),
				vPkg.minorVersion());
		maskPackage = new JCPackage(pkgName, maskPackageId, 0);

		// Now add the import component to the package
		processImportComponent();
		processAppletComponent();
		processConstantPoolComponent();
		processClasses();
		
		return maskPackage;
	}
	
	/**
	 * Adds one import per package in the Import component, identified by that package's
	 * export-file AID and major and minor version, in import order.
	 */
	private void processImportComponent() {
		Vector<ExportFile> imports = Cap.getImport().importedPackages;
		for (ExportFile expFile : imports) {
			EfConstant_Package importedPackage = expFile.thisPackage();
			PackageIdentifier pid = new PackageIdentifier(new Aid(
					importedPackage.AID), importedPackage.majorVersion,
					importedPackage.minorVersion);
			maskPackage.addImport(pid);
		}
	}

	/**
	 * CAP files without an Applet component return at once and declare no applets.
	 */
	private void processAppletComponent() {
		AppletComponent appletComp = Cap.getApplet();
		if (appletComp == null) {
			return;
		}
		
		int count = appletComp.count();
		// A single AppletInfo cursor walks all entries; advance moves it to the next one, so each
		// iteration reads the current applet before advancing.
		AppletInfo app = appletComp.appletInfo();
		for(int i = 0; i < count; i++) {
			// The install method reference is resolved to its class descriptor, and that class's
			// name becomes the applet's name.
			ClassAndMethodDescriptor cm = Methodref.checkInternalStaticRef(app.installMethod());
			String appletName = CAPUtil.getRefName(cm.classDescr.thisClass());
			int aidLength = app.AID_length();
			byte aid[] = new byte[aidLength];
			Safeptr aidSafePtr = app.AID();
			for (int j = 0; j < aidLength; j++) {
				aid[j] = (byte) aidSafePtr.u1(j);
			}
			
			// The install entry point is named with the descriptor ([BSB)V, meaning
			// install(byte[], short, byte) returning void, prefixed with the applet class name and
			// a slash.
			String installMethodName = appletName + "/install([BSB)V";
			AppletDeclarator ad = new AppletDeclarator(
					new Aid(aid), installMethodName, appletName);
			maskPackage.addApplet(ad);
			// The next entry follows the length byte, the AID and the 2-byte install method reference.
			app.advance(3 + aidLength);
		}
	}

	/**
	 * Converts every constant pool entry in index order, so the i-th entry added to maskPackage
	 * matches CAP index i, which bytecode conversion relies on. Tag 1 is a class reference, 2 an
	 * instance field, 3 a virtual method, 4 a super method, 5 a static field, and 6 and 7 static
	 * methods.
	 */
	private void processConstantPoolComponent() {
		ConstantPoolComponent cp = Cap.getConstantPool();
		int count = cp.count();
		Info cpInfo = null;
		int classref = 0;
		for (int i = 0; i < count; i++) {
			ConstantPoolEntry ce = cp.entry(i);
			int tag = ce.tag();
			EfConstant_Package importedPackage = null;
			EfClass importedClass = null;
			switch(tag) {
			case 1:
				classref = ce.classRef();
				// External class references are expressed by the imported package's AID and
				// version plus the class token; internal ones use this package's identifier and
				// the class name.
				if (Classref.isExternal(classref)) {
					importedClass = Classref.checkExternal(classref);
					importedPackage = importedClass.ef.thisPackage();
					cpInfo = new ClassRefInfo(new PackageIdentifier(
							new Aid(importedPackage.AID), importedPackage.majorVersion,
							importedPackage.minorVersion),
							Classref.classToken(classref));
				} else {
					cpInfo = new ClassRefInfo(maskPackageId,
							CAPUtil.getRefName(classref));
				}
				break;
			case 2:
				cpInfo = getInstanceFieldCPEntry(ce);
				break;
				
			case 3:
				cpInfo = getVirtualMethodCPEntry(ce, i);
				break;
				
			case 4:
				cpInfo = getSuperMethodRefCPEntry(ce);
				break;
				
			case 5:
				cpInfo = getStaticFieldCPEntry(ce);
				break;

			case 6:
				cpInfo = getStaticMethodCPEntry(ce, i);
				break;

			case 7:
				cpInfo = getStaticMethodCPEntry(ce, i);
				break;
			}// end of switch(tag)
			
			if (cpInfo != null) {
				maskPackage.addConstantPoolEntry(cpInfo);
			}
			
		}
	}

	/**
	 * For an external reference, the package token selects the export file from the Import
	 * component, the class token selects the class, and the method token with the static flag set
	 * selects the method whose signature is stored. For an internal reference, the offset into the
	 * Method component locates the class and method descriptors, and the name is built as
	 * className/methodName followed by the method descriptor string.
	 */
	private Info getStaticMethodCPEntry(ConstantPoolEntry ce, int cpIndex) {
		String methodName = null;
		if (ce.isExternalStaticRef()) {
			int pkgToken = ce.externalStaticRefPackageToken();
			int classToken = ce.externalStaticRefClassToken();
			int methodToken = ce.tokenStaticRef();
			ExportFile exportfile = Cap.getImport().exportfileForPackageToken(pkgToken);
			EfConstant_Package importedPackage = exportfile.thisPackage();
			EfClass importedClass = exportfile
					.findClassByToken((short) (classToken & 0xFFFF));
			EfMethod aMethod = importedClass.getMethodForTokenAndFlag(
					methodToken, true);

			return new StaticMethodRefInfo(new PackageIdentifier(new Aid(
					importedPackage.AID), importedPackage.majorVersion,
					importedPackage.minorVersion), classToken, methodToken,
					aMethod.sig());
		} else {
			boolean isInit = false;

			// Only entries with tag 4 or 7 are checked for being a constructor; when methodIsInit
			// confirms it, the name becomes <init> rather than one derived from the descriptor.
			if (ce.tag() == 4 || ce.tag() == 7) {
				isInit = ConstantPoolComponent.methodIsInit(cpIndex);
			}
			
			int methodOffset = ce.internalStaticRef();
			ClassDescriptor cd = ClassDescriptor.getClassDescForMethodLoc(methodOffset);
			MethodDescriptor md = cd.getMethodDescriptorForLocation(methodOffset);			
			EfClass exportedClass = null;
			if (ef != null) {
				exportedClass = ef.findClassByToken((short) cd.token());
			}
			if (isInit) {
				methodName = "<init>";
			} else {
				methodName = CAPUtil.getClassMethodName(cd, md, true, false,
						exportedClass);
			}
			methodName += CAPUtil.getMethodDescriptorString(md.type());
			String className = CAPUtil.getRefName(cd.thisClass());
			methodName = className + "/" + methodName;
			return new StaticMethodRefInfo(maskPackageId,
					methodName);
		}
	}

	/**
	 * Same split as static methods: external fields are given as package identity plus class and
	 * field tokens and the export-file signature, with the static flag passed as true; internal
	 * fields are found by their offset in the static field image and named className/fieldName
	 * with the type descriptor from CAPUtil.
	 */
	private Info getStaticFieldCPEntry(ConstantPoolEntry ce) {
		if (ce.isExternalStaticRef()) {
			int pkgToken = ce.externalStaticRefPackageToken();
			int classToken = ce.externalStaticRefClassToken();
			int fieldToken = ce.tokenStaticRef();
			ExportFile exportfile = Cap.getImport().exportfileForPackageToken(pkgToken);
			EfConstant_Package importedPackage = exportfile.thisPackage();
			EfClass importedClass = exportfile
					.findClassByToken((short) (classToken & 0xFFFF));
			EfField aField = importedClass.getFieldForTokenAndFlag(fieldToken,
					true);
			return new StaticFieldRefInfo(new PackageIdentifier(new Aid(
					importedPackage.AID), importedPackage.majorVersion,
					importedPackage.minorVersion), classToken, fieldToken,
					aField.sig());
		} else {
			int fieldOffset = ce.internalStaticRef();
			ClassDescriptor cd = ClassDescriptor
					.getClassDescForFieldLoc(fieldOffset);
			FieldDescriptor fd = cd.getFieldDescriptorForLocation(fieldOffset);
			
			EfClass exportedClass = null;
			if (ef != null) {
				exportedClass = ef.findClassByToken((short) cd.token());
			}

			String className = CAPUtil.getRefName(cd.thisClass());
			String fieldName = className + "/"
					+ CAPUtil.getClassFieldName(fd, exportedClass);

			return new StaticFieldRefInfo(
					maskPackageId, fieldName,
                    CAPUtil.getFieldDescrStr((short) fd.type()));
		}
	}

	/**
	 * External super-method references carry the imported package identity and only the method
	 * name from the export file; internal ones carry className/methodName with no descriptor
	 * appended, looked up by virtual token with both descriptor flags false.
	 */
	private Info getSuperMethodRefCPEntry(ConstantPoolEntry ce) {
		int classref = ce.classRefVirtualRef();
		String methodName = null;
		int token = ce.tokenVirtualRef();
		EfClass aClass = null;
		if (Classref.isExternal(classref)) {
			aClass = Classref.checkExternal(classref);
			EfMethod aMethod = aClass.getMethodForTokenAndFlag(token, false);
			EfConstant_Package importedPackage = aClass.ef.thisPackage();

			return new SuperMethodRefInfo(new PackageIdentifier(new Aid(
					importedPackage.AID), importedPackage.majorVersion,
					importedPackage.minorVersion), aMethod.name());
		} else {
			ClassDescriptor cdesc = Classref.checkInternal(classref);
			MethodDescriptor md = cdesc.getMethodDescriptorForToken(token, false, false);
			if (ef != null) {
				aClass = ef.findClassByToken((short) cdesc.token());
			}
			methodName = CAPUtil.getClassMethodName(cdesc, md, false, false,
					aClass);
			String className = CAPUtil.getRefName(classref);
			methodName = className + "/" + methodName;

			return new SuperMethodRefInfo(
					maskPackageId, methodName);
		}
	}

	/**
	 * Internal instance fields are looked up by token in their class descriptor and named
	 * className/fieldName with a type descriptor; external ones keep the class token, field token
	 * and export-file signature.
	 */
	private Info getInstanceFieldCPEntry(ConstantPoolEntry ce) {
        int classref = ce.classRef();
        int fieldToken = ce.tokenVirtualRef();
		String fieldName = null;
		if (!Classref.isExternal(classref)) {
			ClassDescriptor cdesc = Classref.checkInternal(classref);
            FieldDescriptor fd = cdesc.getFieldDescriptorForToken(fieldToken, false);
			EfClass exportedClass = ef == null ? null : 
				ef.findClassByToken((short) cdesc.token());

			fieldName = CAPUtil.getClassFieldName(fd, exportedClass);
			String className = CAPUtil.getRefName(classref);
			fieldName = className + "/" + fieldName;
			return new InstanceFieldRefInfo(
					maskPackageId, fieldName,
                    CAPUtil.getFieldDescrStr((short) fd.type()));
		} else {
			EfClass importedClass = Classref.checkExternal(classref);
			EfConstant_Package importedPackage = importedClass.ef.thisPackage();
			EfField aField = importedClass.getFieldForTokenAndFlag(fieldToken,
					false);
			int classToken = Classref.classToken(classref);
			return new InstanceFieldRefInfo(new PackageIdentifier(new Aid(
					importedPackage.AID), importedPackage.majorVersion,
					importedPackage.minorVersion), classToken, fieldToken,
					aField.sig());
		}
	}

	/**
	 * Internal virtual methods are named className/methodName plus descriptor; external ones keep
	 * the imported package identity, class token, method token and export-file signature.
	 */
	private Info getVirtualMethodCPEntry(ConstantPoolEntry ce, int cpEntryIndex) {
		int classref = ce.classRef();
		int methodtoken = ce.tokenVirtualRef();
		String methodName = null;
		MethodDescriptor md = null;
		EfClass exportedClass = null;
		boolean isInit = false;
		// isInit is only set for tags 4 and 7 and feeds both the descriptor lookup and the naming
		// helper below.
		if (ce.tag() == 4 || ce.tag() == 7) {
			isInit = ConstantPoolComponent.methodIsInit(cpEntryIndex);
		} 
		
		if (!Classref.isExternal(classref)) {
			ClassDescriptor cdesc = Classref.checkInternal(classref);
			String className = CAPUtil.getRefName(classref);
			md = cdesc.getMethodDescriptorForToken(methodtoken, false,
					isInit);
			if (ef != null) {
				exportedClass = ef.findClassByToken((short) cdesc.token());
			}
			methodName = CAPUtil.getClassMethodName(cdesc, md, false, isInit,
					exportedClass);
			// When no method descriptor matches the token, the name gets ()V as its descriptor
			// instead of failing on md.type().
			if (md == null) {
				methodName += "()V";
			} else {
				methodName += CAPUtil.getMethodDescriptorString(md.type());
			}
			methodName = className + "/" + methodName;
			return new VirtualMethodRefInfo(
					maskPackageId, methodName);
		} else {
			EfClass importedClass = Classref.checkExternal(classref);
			EfConstant_Package importedPackage = importedClass.ef.thisPackage();
			EfMethod aMethod = importedClass.getMethodForTokenAndFlag(
					methodtoken, false);
			int classToken = Classref.classToken(classref);
			return new VirtualMethodRefInfo(new PackageIdentifier(new Aid(
					importedPackage.AID), importedPackage.majorVersion,
					importedPackage.minorVersion), classToken, methodtoken,
					aMethod.sig());
		}
	}

	/**
	 * Fetches class descriptors from the Descriptor component. Internal
	 * classes (token 0xFF) get tokens assigned upwards from 0x7FFF.
	 */
	private void processClasses() {
		// Walks the class descriptors in Descriptor component order with one cursor, advanced by
		// cdesc.next() at the end of each iteration.
		DescriptorComponent dc = Cap.getDescriptor();
		ClassDescriptor cdesc = dc.firstClassDescriptor();
		int count = dc.classCount();
		JCClass aClass;
		// Each descriptor with token 255 takes the current counter value and increments it, so the
		// first two such classes get 0x7FFF and 0x8000, while classes with real tokens keep them.
		int internalClassToken = 0x7FFF;
		for (int i = 0; i < count; i++) {
			int mod = 0;
			int classToken = cdesc.token();
			int flags = cdesc.flags();
			// Descriptor flag bits are translated into Java modifier values: 0x80 to abstract
			// 0x0400, 0x10 to final 0x0010, 0x40 to interface 0x0200, and 0x01 to public 0x0001.
			// For example, flags 0x41 give mod 0x0201, a public interface.
			if ((flags & 0x80) == 0x80) {
				mod |= 0x0400;
			}
			if ((flags & 0x10) == 0x10) {
				mod |= 0x0010;
			}
			if ((flags & 0x40) == 0x40) {
				mod |= 0x0200;
			}
			if ((flags & 0x01) == 0x01) {
				mod |= 0x0001;
			}

			ClassIdentifier cid;
			if (classToken == 255) {
				cid = new ClassIdentifier(
						maskPackageId, internalClassToken++);
			} else {
				cid = new ClassIdentifier(
						maskPackageId, classToken);
			}

			String className = CAPUtil.getRefName(cdesc.thisClass());
			EfClass exportedClass = null;
			if (ef != null) {
				exportedClass = ef.findClassByToken((short) classToken);
			}
			aClass = new JCClass(maskPackage, mod, className, cid, 0);
			boolean isInterface = (cdesc.flags() & 0x40) == 0x40;
			// Superclass and superinterface references come from the Class component entry at this
			// class's offset.
			ClassInfo clInfo = Cap.getClassComponent().infoOfs(cdesc.thisClass());
			int interfaceCount = clInfo.interfaceCount();
			int superRef = 0;
			// Interfaces list their superinterfaces; ordinary classes instead get a superclass
			// name and one InterfaceTable per implemented interface, both counted by the Class
			// component's interfaceCount.
			if (isInterface) {
				for(int j = 0; j < interfaceCount; j++) {
					superRef = clInfo.superinterface(j);
				    aClass.addSuperInterface(getInterfaceIdentifier(superRef));
				}
			} else {
				String superName = "java/lang/Object";
				superRef = clInfo.superclass();
				superName = CAPUtil.getRefName(superRef);
				aClass.setSuperClassName(superName);
				for (int j = 0; j < interfaceCount; j++) {
					int interfaceRef = cdesc.interfaceRef(j);
					InterfaceTable it = new InterfaceTable(aClass, getInterfaceIdentifier(interfaceRef), 0);
					aClass.addInterface(it);
				}
			}
			// Fields are added for both kinds; interfaces get methods without method tables or
			// bytecode, while classes go through setClassMethods.
			setClassFields(cdesc, aClass, cid, exportedClass);
			if (isInterface) {
				setInterfaceMethods(cdesc, aClass, cid, exportedClass);
			} else {
				setClassMethods(cdesc, aClass, cid, exportedClass);
			}
			maskPackage.addClass(aClass);
			cdesc.next();
		}
	} // end of processClasses
	
	/**
	 * External interfaces are identified by the imported package identity and the export-file
	 * class token; internal ones by this package's identifier and the descriptor's token.
	 */
	ClassIdentifier getInterfaceIdentifier(int interfaceRef) {
		if (Classref.isExternal(interfaceRef)) {
			EfClass externalInterface = Classref.checkExternal(interfaceRef);
			EfConstant_Package externalPackage = externalInterface.ef.thisPackage();
			return new ClassIdentifier(new PackageIdentifier(new Aid(
					externalPackage.AID), externalPackage.majorVersion,
					externalPackage.minorVersion), externalInterface.token);
		} else {
			return new ClassIdentifier(maskPackageId, 
					Classref.checkInternal(interfaceRef).token());
		}
	}
	
	/**
	 * Builds one jcasm Field per field descriptor. Flag bits 0x01, 0x02, 0x04, 0x08 and 0x10 map
	 * to the same public, private, protected, static and final modifier values, and bit 0x08 also
	 * marks the field as static.
	 */
	void setClassFields(ClassDescriptor cdesc, JCClass aClass,
			ClassIdentifier cid, EfClass exportedClass) {
		String className = CAPUtil.getRefName(cdesc.thisClass());
		int fieldCount = cdesc.fieldCount();
		Field field;
		for (int i = 0; i < fieldCount; i++) {
			boolean isStatic = false;
			boolean isPrimitive = false;
			boolean isArray = false;
			FieldDescriptor fd = cdesc.fieldDescr(i);
			int mod = 0;
			int flags = fd.flags();
			if ((flags & 1) == 0x01) {
				mod |= 0x01;
			}

			if ((flags & 2) == 0x02) {
				mod |= 0x02;
			}

			if ((flags & 4) == 0x04) {
				mod |= 0x04;
			}


			if ((flags & 8) == 0x08) {
				mod |= 0x08;
				isStatic = true;
			}

			if ((flags & 0x10) == 0x10) {
				mod |= 0x10;
			}

			String fieldDescStr = CAPUtil.getFieldDescrStr((short) fd.type());
			
			if (fieldDescStr.equalsIgnoreCase("B")
					|| fieldDescStr.equalsIgnoreCase("Z")
					|| fieldDescStr.equalsIgnoreCase("S")
					|| fieldDescStr.equalsIgnoreCase("I")) {
				isPrimitive = true;
			} else if (fieldDescStr.contains("[")) {
				isArray = true;
			}
			
			com.sun.javacard.jcasm.FieldDescriptor jcasmFD = 
				new com.sun.javacard.jcasm.FieldDescriptor(
						fieldDescStr, isPrimitive, isArray);
			
			String fieldName = className + "/"
					+ CAPUtil.getClassFieldName(fd, exportedClass);
			
			/*
			 * Fetch static field initialized value from static field component
			 */
			StaticFieldInitializer sfi = null;
			// An initial value is only attached to static fields that the Static Field component
			// reports as initialized, and only for primitives or arrays; other fields keep a null
			// initializer.
			if (isStatic && 
					Cap.getStaticField().isStaticFieldInitialized(fd)) {
				if (isPrimitive) {
					int value = Cap.getStaticField().getPrimitiveFieldValue(fd);
					sfi = new StaticFieldInitializer(value);
				} else if (isArray) {
					InitializedArray initArray = Cap.getStaticField().
						getArrayInitValues(fd.staticRef());
					sfi = new StaticFieldInitializer(
							getInitializedArrayValues(initArray, fieldDescStr));
				} 
			}
			
			// Fields with token 255 are created without a FieldIdentifier; others get one built
			// from the owning class's identifier, the token and the static flag.
			if (fd.token() == 255) {
				field = new Field(aClass, mod, jcasmFD, fieldName, sfi, 0);
			} else {
			   FieldIdentifier fid = new FieldIdentifier(aClass
					   .getClassIdentifier(), fd.token(), isStatic);
			   field = new Field(aClass, mod, jcasmFD, fieldName, fid, sfi, 0);
			}
			aClass.addField(field);
		}
	}

	int[] getInitializedArrayValues(InitializedArray initArray, 
			String descStr) {
		int arraySize = initArray.count();
		int array[] = null;
		Safeptr values = initArray.values();
		if (descStr.equals("[Z") ||
				descStr.equals("[B")) {
			array = new int[arraySize];
			for(int j = 0; j < arraySize; j++) {
				array[j] = (byte) values.u1(j);
			}
		} else if (descStr.equals("[S")) {
			arraySize = arraySize/2;
			array = new int[arraySize];
			for(int j = 0; j < arraySize; j++) {
				array[j] = (short) values.u2(j*2);
			}
		} else if (descStr.equals("[I")) {
			arraySize = initArray.count()/4;
			array = new int[arraySize];
			for(int j = 0; j < arraySize; j++) {
				array[j] = values.s4(j*4);
			}
		}

		return array;
	}
	
	/**
	 * Interface methods get the same flag mapping as class methods, named aClass name/methodName
	 * plus descriptor, but no method table entries and no bytecode conversion.
	 */
	void setInterfaceMethods(ClassDescriptor cdesc, JCClass aClass,
			ClassIdentifier cid, EfClass exportedClass) {
		int methodCount = cdesc.methodCount();
		for (int i = 0; i < methodCount; i++) {
			MethodDescriptor md = cdesc.methodDescr(i);
			JCMethod aMethod = null;
			boolean isStatic = false;
			boolean isAbstract = false;
			boolean isPublic = false;
			boolean isPrivate = false;
			boolean isProtected = false;
			boolean isInit = false;
			int mod = 0;
			int flags = md.flags();
			int token = md.token();
			// Bit 0x08 of the Method component's method header flags marks the extended header
			// format; it is computed here like in setClassMethods but not passed anywhere in this
			// method.
			boolean isExtended = (Cap.getMethod().methodInfo(
					md.methodOffset()).flags() & 8) == 0x08;
			if ((flags & 0x1) == 0x1) {
				mod |= 0x1;
				isPublic = true;
			}

			if ((flags & 0x2) == 0x2) {
				mod |= 0x2;
				isPrivate = true;
			}

			if ((flags & 0x4) == 0x4) {
				mod |= 0x4;
				isProtected = true;
			}

			if ((flags & 0x8) == 0x8) {
				mod |= 0x8;
				isStatic = true;
			}

			if ((flags & 0x10) == 0x10) {
				mod |= 0x10;
			}

			// Method flag 0x40 maps to the abstract modifier 0x0400, while flag 0x80 marks a
			// constructor and adds no modifier bit.
			if ((flags & 0x40) == 0x40) {
				mod |= 0x0400;
				isAbstract = true;
			}

			if ((flags & 0x80) == 0x80) {
				isInit = true;
			}

			String methodName = CAPUtil.getClassMethodName(cdesc, md, isStatic,
					isInit, exportedClass);
			String methodDescStr = CAPUtil.getMethodDescriptorString(md.type());			
			methodName = methodName + methodDescStr;
			methodName = aClass.getName() + "/" + methodName;
			if (token == 255) {
				aMethod = new JCMethod(aClass, mod,
						methodName, 0);
			} else {
				MethodIdentifier mid = new MethodIdentifier(cid, token,
						isStatic);
				aMethod = new JCMethod(aClass, mod,
						methodName, mid, 0);
			}
			aClass.addMethod(aMethod);
		}
	}

	/**
	 * Builds the class's methods, converts their bytecode and exception tables, and assembles
	 * public and package method tables. Each table starts with one placeholder entry per inherited
	 * slot below its base, then gets the non-null names of its array appended in index order,
	 * after slots left empty by this class are filled from the superclass chain.
	 */
	void setClassMethods(ClassDescriptor cdesc, JCClass aClass,
			ClassIdentifier cid, EfClass exportedClass) {
		int methodCount = cdesc.methodCount();
		ClassInfo clInfo = Cap.getClassComponent().infoOfs(cdesc.thisClass());
		int pubBase = clInfo.publicMethodBase();
		int pkBase = clInfo.packageMethodBase();
		MethodTable pubMT = new MethodTable(aClass, 
				pubBase, true);
		MethodTable pkMT = new MethodTable(aClass, 
				pkBase, false);
		// Both arrays are indexed directly by token, so they are sized base plus count. Public and
		// protected methods go to publicMethods[token]; package-visible ones to
		// packageMethods[token - 128], e.g. token 0x82 lands at index 2.
		String publicMethods[] = 
			new String[pubBase + clInfo.publicMethodCount()];	
		String packageMethods[] = 
			new String[pkBase + clInfo.packageMethodCount()];
		
		/*
		 * Assign dummy name to part of method table of this class, which 
		 * inherits from the super class.
		 */
		for (int i = 0; i < pubBase; i++) {
			pubMT.addMethod("dummyPubMethodName");
		}
		for (int i = 0; i < pkBase; i++) {
			pkMT.addMethod("dummyPubMethodName");
		}
		
		for (int i = 0; i < methodCount; i++) {
			MethodDescriptor md = cdesc.methodDescr(i);
			JCMethod aMethod = null;
			boolean isStatic = false;
			boolean isAbstract = false;
			boolean isPublic = false;
			boolean isPrivate = false;
			boolean isProtected = false;
			boolean isInit = false;
			int mod = 0;
			int flags = md.flags();
			int token = md.token();
			// The extended flag decides how MethodConverterForMaskgen reads the method's header
			// and code, so it must come from the Method component entry of this same method.
			boolean isExtended = (Cap.getMethod().methodInfo(
					md.methodOffset()).flags() & 8) == 0x08;
			if ((flags & 0x1) == 0x1) {
				mod |= 0x1;
				isPublic = true;
			}

			if ((flags & 0x2) == 0x2) {
				mod |= 0x2;
				isPrivate = true;
			}

			if ((flags & 0x4) == 0x4) {
				mod |= 0x4;
				isProtected = true;
			}

			if ((flags & 0x8) == 0x8) {
				mod |= 0x8;
				isStatic = true;
			}

			if ((flags & 0x10) == 0x10) {
				mod |= 0x10;
			}

			if ((flags & 0x40) == 0x40) {
				mod |= 0x0400;
				isAbstract = true;
			}

			if ((flags & 0x80) == 0x80) {
				isInit = true;
			}

			String methodName = CAPUtil.getClassMethodName(cdesc, md, isStatic,
					isInit, exportedClass);
			String methodDescStr = CAPUtil.getMethodDescriptorString(md.type());
			
			/*
			 * Create method table for this class. Method table includes only
			 * virtual methods.
			 */
			methodName = methodName + methodDescStr;
			// Only virtual methods enter the tables: static methods, constructors and private
			// methods are skipped. The table names omit the class prefix, which is added to
			// methodName only afterwards.
			if (!isStatic && !isInit && !isPrivate) {
				if (isPublic || isProtected) {
					publicMethods[token] = methodName;
				} else if (!isProtected) {
					packageMethods[token - 128] = methodName;
				}
			}
			
			methodName = aClass.getName() + "/" + methodName;
			// Token 255 methods are created without a MethodIdentifier; others get one from the
			// class identifier, token and static flag.
			if (token == 255) {
				aMethod = new JCMethod(aClass, mod,
						methodName, 0);
			} else {
				MethodIdentifier mid = new MethodIdentifier(cid, token,
						isStatic);
				aMethod = new JCMethod(aClass, mod,
						methodName, mid, 0);
			}
			aClass.addMethod(aMethod);
			// Bytecode and exception tables are converted against the constant pool already filled
			// by processConstantPoolComponent.
			MethodConverterForMaskgen.convertByteCodes(md, isExtended,
					maskPackage.getConstantPool(), aMethod);
			MethodConverterForMaskgen.setExceptionTableForMethod(md,
					isExtended, maskPackage.getConstantPool(), aMethod);
		}
		
		// Empty slots from the base upward are filled before the tables are built, so inherited
		// methods not overridden here still appear at their positions.
		addNonOverridenMethods(publicMethods, cdesc, pubBase);
		addNonOverridenMethods(packageMethods, cdesc, pkBase);

		// Null entries are skipped, so placement in the final tables follows array index order
		// after the placeholder entries.
		for (int i = 0; i < publicMethods.length; i++) {
			String name = publicMethods[i];
			if (name != null) {
				pubMT.addMethod(name);
			}
		}

		for (int i = 0; i < packageMethods.length; i++) {
			String name = packageMethods[i];
			if (name != null) {
				pkMT.addMethod(name);
			}
		}
		aClass.packageMethodTable = pkMT;
		aClass.publicMethodTable = pubMT;
	}
	
	/**
	 * Leaves entries this class already named untouched and fills each null entry at or above base
	 * with the name the superclass chain reports for that index. Entries below base are not
	 * visited.
	 */
	void addNonOverridenMethods(String table[], ClassDescriptor cdesc, int base) {
		for(int i = base; i < table.length; i++) {
			ClassInfo clInfo = Cap.getClassComponent().infoOfs(cdesc.thisClass());
			String name = table[i];
			if (name != null) {
				continue;
			} else {
				table[i] = getMethodNameFromSuperClass(clInfo.superclass(), i);
			}
		}
	}
	
	/**
	 * Resolves the method for a token by walking up the superclass chain. An external class
	 * answers from its export file with name plus signature; an internal class answers when it has
	 * a descriptor for the token and otherwise recurses into its own superclass. For example, with
	 * C extending internal B extending external A, a token B does not define is answered from A's
	 * export file.
	 */
	String getMethodNameFromSuperClass(int ref, int token) {
		if (Classref.isExternal(ref)) {
			EfClass superClass = Classref.checkExternal(ref);
			EfMethod em = superClass.getMethodForTokenAndFlag(token, false);
			return em.name() + em.sig();
		}
		
		ClassDescriptor superDesc = Classref.checkInternal(ref);
		MethodDescriptor md = superDesc.getMethodDescriptorForToken(token, false, false);
		if (md == null) {
			int superRef = Cap.getClassComponent().infoOfs(ref).superclass();
			return getMethodNameFromSuperClass(superRef, token);
		}
		EfClass exportedClass = null;
		if (ef != null) {
			exportedClass = ef.findClassByToken((short) superDesc.token());
		}
		String name = CAPUtil.getClassMethodName(superDesc, md, false, false, exportedClass);
		name += CAPUtil.getMethodDescriptorString(md.type());
		return name;
	}
}
