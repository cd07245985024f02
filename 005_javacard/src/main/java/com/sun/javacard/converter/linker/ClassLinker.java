/*
 * Links one converted package by checking every class name it uses against either the package
 * itself or the export files held by the ExportLoader. For each class, link checks the superclass,
 * the interfaces or referenced names, the field and method descriptors, the code attributes and
 * the exception handlers. Problems are mostly reported through Log so that checking goes on, and
 * ConverterException is thrown only in a few places. Each reference that resolves to another
 * package is added to one shared ConstantPool, and the two descriptor helpers add to that same
 * pool. Once every class is done, the pool's entries are loaded as component ClassBytes, limited
 * in count, checked for duplicates and set on the package, so link should follow the constructor.
 */
package com.sun.javacard.converter.linker;

import com.sun.javacard.common.CardUtils;
import com.sun.javacard.common.ClassBytes;
import com.sun.javacard.common.NameAndType;
import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.ConstantEntry;
import com.sun.javacard.cap.ConstantPool;
import com.sun.javacard.cap.ExceptionHandler;
import com.sun.javacard.cap.FieldInfo;
import com.sun.javacard.cap.MethodInfo;
import com.sun.javacard.cap.PackageInfo;
import com.sun.javacard.cap.ref.ClassRef;
import com.sun.javacard.cap.ref.MemberRef;
import com.sun.javacard.cap.ref.MemberReference;
import com.sun.javacard.cap.ref.FieldReference;
import com.sun.javacard.cap.code.Attribute;
import com.sun.javacard.cap.code.ConstantRefAttribute;
import com.sun.javacard.cap.code.MethodRefAttribute;
import com.sun.javacard.cap.code.FieldRefAttribute;
import com.sun.javacard.cap.code.InterfaceRefAttribute;
import com.sun.javacard.classfile.ExportLoader;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.util.ByteUtil;
import com.sun.javacard.converter.util.Log;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Vector;

// =============  Class ClassLinker ========================
/** This class verifies the external references of a package
    and creates the constant pool for this package. */
public final class ClassLinker {

  /**
   * Package being linked; it supplies the classes that are searched by findClass and findField,
   * and it receives the finished constant pool.
   */
  private PackageInfo classPackage;
  /**
   * Cached once; comparing it with CardUtils.packageOf(name) decides whether a name is resolved
   * inside this package or through the export files.
   */
  private String packageName;
  /**
   * When true, only public classes and their public or protected fields and methods are checked,
   * and method code and handlers are skipped.
   */
  private boolean publicOnly;
  /**
   * Resolves names outside this package (findExportClass, findField, findOrLoad); its indices go
   * into the constant pool entries.
   */
  private ExportLoader registry;
  /**
   * Collects every cross-package class, method and field reference found while linking; it becomes
   * the package's constant pool at the end of link.
   */
  private ConstantPool dependencies;
  

  // ---------------------  Public methods -----------------------------

  /** Constructor. 
      <p>Initializes the data structures used for linking.
      @param classPackage the class package
      @param registry the export file registry
      @param publicOnly check only the public and protected members of this package
  */
  public ClassLinker(PackageInfo classPackage, ExportLoader registry, boolean publicOnly)
  {
    this.classPackage = classPackage;
    this.packageName = classPackage.getName();
    // A fresh pool per linker, so entries come only from this instance's link calls.
    this.dependencies = new ConstantPool();
    this.registry = registry;
    this.publicOnly = publicOnly;
  }

  /** 
      Perform the linking given in the constructor.
      <p>
      We must:

      <ul>
      <li>Check all class references in Code Attributes and Method Descriptors of 
      this package.
      Type and existence of the reference must match the referenced class 
      in the other package or the same package.
      <li>Compile the CONSTANT_POOL component for this package and all
      imported packages.
      </ul>
      <p>
      Sets the CONSTANT_POOL to this ClassPackage instance.
      
      @exception ConverterException if the program violates the linking constraints.
  */
  public final void link() throws ConverterException {
    // -------  Class cycle  --------------------
    ClassInfo[] classes = classPackage.getClasses();
    // Each class is checked on its own, but every class adds to the same dependencies pool.
    for (int c = 0; c<classes.length; c++) {
	
      ClassInfo classInfo = classes[c];

      // Check if public
      int refAcc = classInfo.getAccessFlags();
      // Under publicOnly a non-public class is skipped as a whole, including its fields, methods
      // and reference lists.
      if (publicOnly && !Modifier.isPublic( refAcc ))
        continue;
      
      // ---------  Superclass  ----------
      String superName =  classInfo.getSuperName();
      // A null super name skips the superclass check altogether.
      if (superName != null) {
        // The package part of the super name decides where to look: the package's own classes or
        // the export files.
        if (CardUtils.packageOf(superName).equals(packageName)) {
          // --------  superclass in same package ---------------
          if ( classPackage.findClass(superName) == null) {
            // A same-package superclass must exist; when it does, a class that is not an interface
            // may not name an interface as its superclass.
            Log.reportError("linking.3", new String[]{classInfo.getName().replace('/','.'),
		superName.replace('/','.')});
          }	
	  else if (!classInfo.isInterface() && classPackage.findClass(superName).isInterface())
	    Log.reportError("linking.23", new String[]{classInfo.getName().replace('/','.'),
	       superName.replace('/','.')});
        }
        else {
          // --------  Superclass is in a different package  ---------------
          // ------------- Find in the export files ------------------------
          com.sun.javacard.classfile.ClassInfo superClass = registry.findExportClass(superName);
          // Not found in any export file: the error carries a hint naming the expected package;
          // otherwise the superclass's package is recorded with its export index.
          if (superClass == null) {
            Log.reportError("linking.2", new String[]{classInfo.getName().replace('/','.'),
		superName.replace('/','.'), 
		CardUtils.packageHint(CardUtils.packageOf(superName))});
          }
          else 
            dependencies.addPackage(superName, superClass.getIndex());
        }
      }
      
      // If the log already holds any error, the rest of this class's checks are skipped, so
      // interfaces, members and code are not examined.
      if (Log.getErrorCount() > 0) 
        continue;
      
      // ---------------  Interfaces / referenced classes  ------------------------
      String[] referenced;
      // Under publicOnly only the implemented interfaces are checked; otherwise every name the
      // class refers to is checked the same way.
      if (publicOnly) {
	referenced = classInfo.getInterfaceNames();
      }
      else
	referenced = classInfo.getReferencedNames();
      
      for (int i = 0; i< referenced.length; i++) {
        String interfaceName= referenced[i];
        // Same split as for the superclass; in this package, an interface may only list interfaces
        // among these names.
        if (CardUtils.packageOf(interfaceName).equals(packageName)) {
          // -------- Interface in same package  ---------------
          if ( classPackage.findClass(interfaceName) == null)
            Log.reportError("linking.5", new String[]{classInfo.getName().replace('/','.'),
		interfaceName.replace('/','.')});
	  else if (classInfo.isInterface() &&
                   !classPackage.findClass(interfaceName).isInterface())
	    Log.reportError("linking.24", new String[]{classInfo.getName().replace('/','.'),
		interfaceName.replace('/','.')});
        }
        else {
          // -------- Interface is in a different package  ---------------
          // ------------- Find in the export files ------------------------
          com.sun.javacard.classfile.ClassInfo foundClass = registry.findExportClass(interfaceName);
          // A missing external name is reported with a package hint; a found one registers its
          // package in the pool.
          if (foundClass == null)
            Log.reportError("linking.4", new String[]{classInfo.getName().replace('/','.'),
		interfaceName.replace('/','.'), 
		CardUtils.packageHint(CardUtils.packageOf(interfaceName))});
          else
            dependencies.addPackage(interfaceName, foundClass.getIndex());
        }
      }
      
      // ---------------  Cycle over all Fields of this class ---------
      FieldInfo[] fields = classInfo.getFields();
      // Fields are checked only for the class named in their descriptor.
      for (int f = 0; f<fields.length; f++) {
        FieldInfo fieldInfo = fields[f];
	// Check if public
	refAcc = fieldInfo.getAccessFlags();
	// Package-private and private members are skipped under publicOnly; the method loop below
	// applies the same filter.
	if (publicOnly && !(Modifier.isPublic(refAcc) ||  Modifier.isProtected(refAcc)))
	  continue;
	
        // The line is -1 because a field declaration has no code line to report.
        linkDescriptorClass(classInfo,classInfo.getName(), fieldInfo.getName(), 
                            fieldInfo.getDescriptor(), -1);
      }
      
      
      // -------  Methods cycle  ---------------------------
      MethodInfo[] methods = classInfo.getMethods();
      // For each method, the descriptor is checked first; then, unless publicOnly is set, every
      // code attribute and exception handler.
      for (int m = 0; m<methods.length; m++) {
        MethodInfo methodInfo = methods[m];

	refAcc = methodInfo.getAccessFlags();
	if (publicOnly && !(Modifier.isPublic(refAcc) ||  Modifier.isProtected(refAcc)))
	  continue;

        // Checks the class named by each parameter and by the return type of the method's own
        // descriptor.
        linkMethodDescriptor(classInfo, classInfo.getName(), 
                             methodInfo.getName(), methodInfo.getDescriptor(), -1);
	// The public-only mode ends here for each method, before any bytecode reference is looked at.
	if (publicOnly)
	  continue;
	
	// Code -------------------
        for (Attribute attr = methodInfo.getCode(); attr != null; attr = attr.getNext()) {
	  // Source line of the attribute, passed to each error raised for it.
	  int line = attr.getLine();
          // A constant reference may name a class; field references get their own message keys,
          // selected by the FieldRefAttribute test.
          if (attr instanceof ConstantRefAttribute) {
	    ClassRef ref = ((ConstantRefAttribute)attr).getClassRef();
	    // An attribute without a class reference has nothing to check here.
	    if (ref != null) {
	      String classRef = ref.getName();
	      if (CardUtils.packageOf(classRef).equals(packageName)) {
		// -------- Class in same package  ---------------
		if (classPackage.findClass(classRef) == null) {
		  String[] params = new String[]{classInfo.getName().replace('/','.'), 
	 	    classRef.replace('/','.')};
		  // Same missing-class case, worded differently when the constant is a field reference.
		  if (attr instanceof FieldRefAttribute) 
		    Log.reportError(line, "linking.21", params);
		  else
		    Log.reportError(line, "linking.7", params);
		}
              }
              else {
		// -------- Class is in a different package  ---------------
		// ------------- Find in the export files ------------------------
		com.sun.javacard.classfile.ClassInfo refClass = registry.findExportClass(classRef);
		// Unresolved external class; when found, its package is recorded instead.
		if (refClass == null) {
		  String[] params = new String[]{classInfo.getName().replace('/','.'),
		      classRef.replace('/','.'), 
		      CardUtils.packageHint(CardUtils.packageOf(classRef))};
		  if (attr instanceof FieldRefAttribute) 
		    Log.reportError(line, "linking.20", params);
                  else
		    Log.reportError(line, "linking.6", params);
		}
		else 
		  dependencies.addPackage(classRef, refClass.getIndex());
	      }
	    }
	  }
	  // A member reference is checked by name and descriptor through findField, both in this
	  // package and in the export files.
	  if (attr instanceof MethodRefAttribute) {
	    MemberRef ref = ((MethodRefAttribute)attr).getMemberRef();
	    String classRef = ref.getClassName();
	    String methodRef = ref.getName();
	    String signature = ref.getDescriptor();
	    // class in which the member was actually found, if it is another one
	    String foundAt = null;
	    
	    // Same package: the member is searched in the named class, then up its superclass chain.
	    if (CardUtils.packageOf(classRef).equals(packageName)) {
	      // -------- Class in same package  ---------------
	      ClassInfo refClass = classPackage.findClass(classRef);
	      // A missing class is reported twice, once for the class and once for the member that
	      // could not be resolved in it.
	      if (refClass == null) {
		Log.reportError(line, "linking.7",
                   new String[]{classInfo.getName().replace('/','.'), 
                   classRef.replace('/','.')});
                Log.reportError(line,
                   "linking.13",  new String[]{classInfo.getName().replace('/','.'), 
                   methodRef, classRef.replace('/','.'), CardUtils.descriptorToString(signature)});
	      }
              else if (classPackage.findField(classRef, methodRef, signature) == null) {
                // --------- Member may be in superclass or interface ----
                boolean notFound= false;
                
                // --------  walk up the superclasses ---------
                String superclassName = refClass.getName();
                // Walks up from the named class while the ancestors stay in this package. For
                // example, A extends B (both here) extends x/C (exported): B has no match, so
                // x/C's export entry and its interfaces are searched, and a hit sets foundAt to
                // x/C.
                while (!notFound) {
                  // The current class left the package's class list, so the chain ends with no
                  // match.
                  if (classPackage.findClass(superclassName) == null) {
                    notFound = true;
                    break;
                  }
                  String parentName = classPackage.findClass(superclassName).getSuperName();
                  // The first ancestor outside the package ends the walk: only its export entry
                  // and its direct super names are searched.
                  if (classPackage.findClass(parentName) == null) {
                    // --------- Superclass is not in same package: look in its export file ---
                    superclassName = parentName;
                    com.sun.javacard.classfile.ClassInfo parentClass = registry.findExportClass(superclassName);
                    // A match in the export file adds a class-member entry using both export
                    // indices, and it names the ancestor as the declaring class.
                    if (parentClass.findField(methodRef, signature) != null) {
                      // ------  Found in the export file for the superclass ---
                      dependencies.addClassRef(superclassName, registry.findExportClass(superclassName).getIndex(), methodRef,
                            parentClass.findField(methodRef, signature).getIndex());
                      foundAt = superclassName;
                      break;
                    }
                    // -------- search interfaces of the parent class ----
                    String[] superInterfaceNames = parentClass.getSuperNames();
                    // Each direct super name of the external parent is searched in turn; the first
                    // match wins.
                    for (int jj=0; jj<superInterfaceNames.length; jj++) {
                      com.sun.javacard.classfile.ClassInfo supInt = registry.findExportClass(superInterfaceNames[jj]);
                      if (supInt.findField(methodRef, signature) != null) {
                        // -------  Found in one of the interfaces ---------
                        dependencies.addClassRef(superInterfaceNames[jj], registry.findExportClass(superInterfaceNames[jj]).getIndex(),
                             methodRef, supInt.findField(methodRef, signature).getIndex());
                        foundAt = superInterfaceNames[jj];
                        break;
                      }
                    }
                    if (foundAt == null)
                      notFound = true;
                    // The walk always stops after the external ancestor, whether or not the member
                    // was found there.
                    break;
                  }
                  superclassName = parentName;
                  // An in-package ancestor that declares the member ends the walk with foundAt set
                  // to it.
                  if (classPackage.findField(superclassName, methodRef, signature) != null) {
                    foundAt = superclassName;
                    break;
                  }
                }
                // The error key depends on whether the referenced class is an interface.
                if (notFound) {
                  int flags = refClass.getAccessFlags();
                  String[] params = new String[]{classInfo.getName().replace('/','.'), 
                      methodRef, classRef.replace('/','.'), CardUtils.descriptorToString(signature)};
                  
                  if (Modifier.isInterface(flags))
                    Log.reportError(line, "linking.19", params);
                  else
                    Log.reportError(line, "linking.13", params);
                }
	      }
	    } // end of classRef in same package
	    else {
	      // -------- Class is in a different package  ---------------
	      // ------------- Find in the export files ------------------------
	      com.sun.javacard.classfile.ClassInfo refClass = registry.findExportClass(classRef);
	      // Unlike the other branches, an unresolved external class here stops linking at once
	      // with an exception.
	      if (refClass == null) {
		Log.reportError(line,"linking.6",
		    new String[]{classInfo.getName().replace('/','.'), 
		    classRef.replace('/','.'), 
		    CardUtils.packageHint(CardUtils.packageOf(classRef))});
		throw new ConverterException();
	      }
	      
	      // Looks the member up directly in the referenced class's export data.
	      com.sun.javacard.classfile.FieldInfo otherMethod = registry.findField(classRef,
		 methodRef, signature);
						     
	      if (otherMethod == null) {
		// -------------- search superclasses of classRef ---------
		boolean foundSuperclass = false;
		// Only the export class's direct super names are searched; a match there clears the error
		// but adds no pool entry and leaves foundAt unset.
		String[] superNames = registry.findExportClass(classRef).getSuperNames();
		for (int i=0; i<superNames.length; i++) {
		  com.sun.javacard.classfile.FieldInfo fi = registry.findField(superNames[i], methodRef, signature);
		  if (fi != null) {
		    foundSuperclass = true;
		    break;
		  }
		}
		if (!foundSuperclass) {
		  Object[] params = new Object[]{classInfo.getName().replace('/','.'),
		   methodRef, classRef.replace('/','.'), 
		   CardUtils.packageHint(CardUtils.packageOf(classRef))};
		  int flags = refClass.getAccessFlags();
		  if (Modifier.isInterface(flags))
		    Log.reportError(line, "linking.18", params);
		  else
		    Log.reportError(line, "linking.12", params);
		}
	      }
	      else {
		// The member was found on the named class itself, so that class and the member's export
		// index are recorded.
		dependencies.addClassRef(classRef, refClass.getIndex(), methodRef, otherMethod.getIndex());
	      }
	    }  // end of class ref not in same package

	    // Rewrites the shared MemberRef so the code attribute names the class where the member was
	    // found, not the class that was written.
	    if (foundAt != null) {
	      classRef = foundAt;
	      ref.setClassName(classRef);
	    }
	    // The descriptor check runs against the class the reference now names.
	    linkDescriptorClass(classInfo, classRef, methodRef, signature, line);
	  }  // end of MethodRef_info
	  
	  // ----------  Interface reference ---------------------------
	  if (attr instanceof InterfaceRefAttribute) {
	    // Interface references carry methods or fields; only methods are linked below.
	    MemberReference ref =  ((InterfaceRefAttribute)attr).getMemberReference();
	    String classRef = ref.getClassName();
	    String methodRef = ref.getName();
	    String signature = ref.getDescriptor();
	    // The continue moves on to the next code attribute, so a field reference gets neither the
	    // checks nor the descriptor link.
	    if (ref instanceof FieldReference)
	      // these references are not linked here
	      continue;

	    // class in which the method was actually found, if it is another one
	    String foundAt = null;

	    // In this package, a method must be declared in the named class or reachable through its
	    // superclasses.
	    if (CardUtils.packageOf(classRef).equals(packageName)) {
	      // ------------  Class is defined in this package  ----------------------------
	      ClassInfo refClass = classPackage.findClass(classRef);
	      // As with member references, a missing class yields both a class error and a method
	      // error.
	      if (refClass == null) {
		Log.reportError(line, "linking.7", new String[]{classInfo.getName().replace('/','.'),
			  classRef.replace('/','.')});
		
		Log.reportError(line, "linking.9", 
				 new Object[]{classInfo.getName().replace('/','.'),
					      CardUtils.nameWithDescriptor(methodRef, signature), 
					      classRef.replace('/','.')});
	      }
	      else {
		//  Is this method declared in the referenced class ?
		MethodInfo otherMethod = null;
		ClassInfo declaringClass = classPackage.findClass(classRef);
		if (declaringClass != null) {
		  MethodInfo[] declared = declaringClass.getMethods();
		  // A declared method must match name and descriptor exactly; the first match ends the
		  // scan.
		  for (int j=0; j<declared.length; j++) {
		    if (declared[j].getName().equals(methodRef) &&
			declared[j].getDescriptor().equals(signature)) {
		      otherMethod = declared[j];
		      break;
		    }
		  }
		}
                
                if (otherMethod == null) {
		  // -------------- search the class and method references of classRef ---------
		  boolean foundSuperclass = false;
		  // When the method is not declared, it still counts as known if the class's recorded
		  // class or method references list the same name and descriptor; that case goes to the
		  // inherited-method walk below.
		  NameAndType[] ref2 = refClass.getClassRefs().toArray();
		  for (int j=0; j<ref2.length; j++) {
		    if (ref2[j].getName().equals(methodRef) && 
			ref2[j].getDescriptor().equals(signature)) {
		      foundSuperclass = true;
		      break;
		    }
		  }
		  
		  if (!foundSuperclass) {
		    NameAndType[] ref3 = refClass.getMethodRefs().toArray();
		    for (int j=0; j<ref3.length; j++) {
		      if (ref3[j].getName().equals(methodRef) && 
			  ref3[j].getDescriptor().equals(signature)) {
			foundSuperclass = true;
			break;
		      }
		    }
		  }
		
		  if (!foundSuperclass) {
		    Object[] params = new Object[]{classInfo.getName().replace('/','.'), 
			       CardUtils.nameWithDescriptor(methodRef, signature), 
			       classRef.replace('/','.')
			      };
		    // An unknown method on an interface is reported at once; for a class the superclass
		    // chain is searched.
		    if (Modifier.isInterface(refClass.getAccessFlags()))
		      Log.reportError(line, "linking.17", params);
		    else {
		      String superClassName = refClass.getName();
		      // Each step moves to the parent, through getSuperName inside this package or through
		      // resolveSuperName on the export entry outside it.
		      while (true) {
			if (CardUtils.packageOf(superClassName).equals(classPackage.getName())
			    && classPackage.findClass(superClassName) != null)
                          {
                            // ----------- Class is in same package ----------
                            superClassName = classPackage.findClass(superClassName).getSuperName();
                          }
			else {
                          // --------  Class is in a different package -----------
                          com.sun.javacard.classfile.ClassInfo cinfo = registry.findExportClass(superClassName);
                          superClassName = cinfo.resolveSuperName(registry);
                        }
                   
			// A null parent means the top of the chain was passed with no match.
			if (superClassName == null) {
			  Log.reportError(line, "linking.9", params);
			  break;
			}
			// An in-package ancestor is searched only through its own methods; an external one
			// also adds a method entry with its export index. For example, X extends
			// java/lang/Object with the method found there, so foundAt becomes that class.
			if (CardUtils.packageOf(superClassName).equals(classPackage.getName())
			    && classPackage.findClass(superClassName) != null) {
			  // --------- Parent Class is in same package as current package -------
			  MethodInfo parentMethod = classPackage.findClass(superClassName).findMethod(methodRef,signature);
			  if (parentMethod != null) {
			    foundAt = superClassName;
                            break;
                          }
                        }
			else {
			  // ---------- Superclass is in a different package -----------
			  com.sun.javacard.classfile.ClassInfo parentClassInfo = registry.findExportClass(superClassName);
			  com.sun.javacard.classfile.MethodInfo cmethod = parentClassInfo.findMethod(methodRef, signature);
			  if (cmethod != null) {
			    // -------  Method belongs to a parent class -----
			    int cindex = cmethod.getIndex();
			    dependencies.addMethodRef(superClassName, parentClassInfo.getIndex(), methodRef, signature, cindex);
                            
			    foundAt = superClassName;
                            break;
			  }
			}
                      }
		    }
		  }
		  else {
		    // ------ inherited method: find the superclass that declares it ----
		    String superClassName = refClass.getName();
		    // Same parent step as above, but the method is known to be inherited, so the walk
		    // looks for the declaring ancestor.
		    while (true) {
		      if (CardUtils.packageOf(superClassName).equals(classPackage.getName())
			  && classPackage.findClass(superClassName) != null)
			superClassName = classPackage.findClass(superClassName).getSuperName();
		      else
			superClassName = registry.findExportClass(superClassName).resolveSuperName(registry);
		      if (superClassName == null)
			break;
		      // The first ancestor outside this package is taken as the declaring class; its
		      // method's export index is read and recorded.
		      if (!CardUtils.packageOf(superClassName).equals(classPackage.getName())
			  || classPackage.findClass(superClassName) == null) {
			// -------  declared in a class of another package -----
			com.sun.javacard.classfile.ClassInfo exportClass = registry.findExportClass(superClassName);
			int midx = exportClass.findMethod(methodRef, signature).getIndex();
			dependencies.addMethodRef(superClassName, exportClass.getIndex(), methodRef, signature, midx);
			foundAt = superClassName;
			break;
		      }
		      // An in-package ancestor ends the walk only when it declares the method itself.
		      if (classPackage.findClass(superClassName).findMethod(methodRef, signature) != null) {
			foundAt = superClassName;
			break;
		      }
		    }
		  }
		}
	      }
	    }
	    else {	  
	      // --------------- Class not in same package ---------------
	      com.sun.javacard.classfile.ClassInfo refClass = registry.findExportClass(classRef);
	      // A missing external class reports the class and then the method that could not be
	      // resolved in it.
	      if (refClass == null) {
		Log.reportError(line, "linking.6", new String[]{classInfo.getName().replace('/','.') , 
			  classRef.replace('/','.'), 
			  CardUtils.packageHint(CardUtils.packageOf(classRef))});
		
		Log.reportError(line,"linking.8", 
				 new String[]{classInfo.getName().replace('/','.'),
					      CardUtils.nameWithDescriptor(methodRef, signature), 
					      classRef.replace('/','.'), 
					      CardUtils.packageHint(CardUtils.packageOf(classRef))});
	      }
	      else {   
		// The export class is looked up again, and the null test guards the method lookup.
		com.sun.javacard.classfile.ClassInfo exportClass = registry.findExportClass(classRef);
		com.sun.javacard.classfile.MethodInfo method =
		    exportClass == null ? null : exportClass.findMethod(methodRef, signature);
		if (method == null) {
		  String[] params = new String[]{classInfo.getName().replace('/','.'),
			     CardUtils.nameWithDescriptor(methodRef, signature), 
			     classRef.replace('/','.'), 
			     CardUtils.packageHint(CardUtils.packageOf(classRef))};
		  // The key depends on whether the external class is an interface.
		  if (Modifier.isInterface(refClass.getAccessFlags()))
		    Log.reportError(line, "linking.16", 
				   params);
		  else
		    Log.reportError(line,"linking.8", 
				   params);
		}
		else {
		  int midx = method.getIndex();
		  // Records the method with the class's and the method's export indices.
		  dependencies.addMethodRef(classRef, refClass.getIndex(), methodRef, signature, midx);
		}
	      }
	    }

	    // As with member references, the reference is redirected to the declaring ancestor before
	    // its descriptor is checked.
	    if (foundAt != null) {
	      classRef = foundAt;
	      ref.setClassName(foundAt);
	    }
	    // The descriptor is checked whether or not the method lookup above succeeded.
	    linkMethodDescriptor(classInfo, classRef, methodRef, signature, line);
	  }
        }
      
        // -------------------------------------------------------------------------------
        // ----------------Rules for exception handlers --------------------
        // -------------------------------------------------------------------------------
        ExceptionHandler[] handlers = methodInfo.getHandlers();
        // Each handler's catch type must be resolvable, just as a class reference in code must be.
        for (int h=0; h<handlers.length; h++) {
          // ------  rule for catch type -------------
          String type =handlers[h].getCatchType().getName();
          if (type.equals("finally"))
            continue; // ------------  This is a fake new class, no need to look for it
	  
	  // Handler errors carry line -1 because no code line is kept for them.
	  if (CardUtils.packageOf(type).equals(packageName)) {
            // --------  Exception type is in same package  -------
            if (classPackage.findClass(type) == null) {
              Log.reportError(-1, "linking.15",
                             new Object[]{classInfo.getName().replace('/','.'), type.replace('/','.')});
            }
          }
          else {
            // --------  Exception type is in a different package  -------
            com.sun.javacard.classfile.ClassInfo cInfo = registry.findExportClass(type);
            // A missing external exception type raises both the generic class error and the
            // handler error.
            if (cInfo == null) {
              Log.reportError( "linking.6", 
                             new String[]{classInfo.getName().replace('/','.'),type.replace('/','.'), 
                                  CardUtils.packageHint(CardUtils.packageOf(type))} );
              Log.reportError(-1, "linking.15",
                             new Object[]{classInfo.getName().replace('/','.'), type.replace('/','.')});
            }
            else
              dependencies.addPackage(type, cInfo.getIndex());
          }
        }
      }       // ----------  End of method cycle -----------------
      
      // -----  Cycle over all class references -----------
      NameAndType[] cr = classInfo.getClassRefs().toArray();
      // Each recorded class reference has its descriptor checked, reported against this class.
      for (int j=0; j<cr.length; j++) {
        NameAndType type = cr[j];
        linkMethodDescriptor(classInfo, classInfo.getName(), 
                             type.getName(),
                             type.getDescriptor(), -1);
      }
      
      // ----  Cycle over all method references -------------
      NameAndType[] methodRefs = classInfo.getMethodRefs().toArray();
      // Same descriptor check for the recorded method references.
      for (int j=0; j<methodRefs.length; j++) {
        NameAndType type = methodRefs[j];
        linkMethodDescriptor(classInfo, classInfo.getName(), 
                             type.getName(),
                             type.getDescriptor(), -1);
      }
    }  // ------------  End of class cycle -----------------------

    // Each selected pool entry is resolved to its component bytes by name through findOrLoad.
    ConstantEntry[] entries = dependencies.getEntries();
    Vector v = new Vector(20);
    for (int i=0; i<entries.length; i++) {
      // only entries with tag 0 are loaded as components
      if (entries[i].getTag() == 0)
	 v.addElement(registry.findOrLoad(entries[i].getText()));
    }

    // Copies the loaded components into an array, in pool-entry order.
    ClassBytes[] components = new ClassBytes[v.size()];
    v.copyInto(components);
    
    // More than 128 components is a fatal error.
    if (components.length>128) {
      Log.reportError("subset.52");
      throw new ConverterException();
    }

    // Duplicate component bytes also end linking with an exception.
    checkDuplicates(components);

    ConstantPool dep = dependencies;
    dep.setComponents(components);
    // The pool now holds both its entries and the components, and it becomes the package's
    // constant pool.
    classPackage.setConstantPool(dep);
  }

  
  // ---------  Auxiliary methods -----------
  
  private void linkDescriptorClass(ClassInfo classInfo,  String className, 
                             String methodRef, String signature, int line) throws ConverterException {
    // When the descriptor names no class, there is nothing to link.
    String refClass = CardUtils.classNameOf(signature);
    if (refClass == null)
      return;
    // Same-package classes must exist; external ones must be in an export file and are recorded in
    // the pool.
    if (CardUtils.packageOf(refClass).equals(packageName)) {
      // -------------------  Classref is in same package ---------------
      if (classPackage.findClass(refClass) == null) {
	// The message names the owner and member as className.member, for example a/B.count for field
	// count of class a/B.
	Log.reportError(line, "linking.14", new String[]{classInfo.getName().replace('/','.'),
                   refClass.replace('/','.'), className.replace('/','.')+"." + methodRef});
      }
    }
    else {
      // -------------------  Classref is in a different package ---------------
      com.sun.javacard.classfile.ClassInfo refClassInfo = registry.findExportClass(refClass);
      // An unresolved external class gives a generic class error plus a descriptor-specific one.
      if (refClassInfo == null) {
	Log.reportError(line,"linking.6", 
                       new String[]{classInfo.getName().replace('/','.'),
			  refClass.replace('/','.'), 
			  CardUtils.packageHint(CardUtils.packageOf(refClass))});
	Log.reportError(line, "linking.14", new String[]{classInfo.getName().replace('/','.'),
                   refClass.replace('/','.'), className.replace('/','.')+ "." + methodRef});
      }
      else 
	dependencies.addPackage(refClass, refClassInfo.getIndex());
    }
  }
  
  /**
   * Checks every class named in a method descriptor: each parameter first, then the return type,
   * each with the same in-package or export-file rule.
   */
  private void linkMethodDescriptor(ClassInfo classInfo,  String className, 
                                    String methodRef, String signature, int line) throws ConverterException {
    // Splits the signature into one descriptor per parameter; an empty result means only the
    // return type is checked.
    String[] descriptors = CardUtils.parameterClassNames(signature);
    for (int j=0; j<descriptors.length; j++) {
      String refClass = CardUtils.classNameOf(descriptors[j]);
      // A parameter that names no class is skipped.
      if (refClass == null)
        continue;
      if (CardUtils.packageOf(refClass).equals(packageName)) {
        // -------------------  Classref is in same package ---------------
        if (classPackage.findClass(refClass) == null) {
          // The member is shown as its name joined with its descriptor, so overloaded methods can
          // be told apart.
          Log.reportError( line, "linking.10", 
                         new String[]{classInfo.getName().replace('/','.'),
			    refClass.replace('/','.'), 
			    className.replace('/','.') + "." +CardUtils.nameWithDescriptor(methodRef, signature)});
        }
      }
      else {
        // -------------------  Classref is in a different package ---------------
        com.sun.javacard.classfile.ClassInfo refClassInfo = registry.findExportClass(refClass);
	// Reports the generic missing-class error and then the parameter error; a found class adds its
	// package to the pool.
	if (refClassInfo == null) {
	  Log.reportError(line, "linking.6", 
			 new String[]{classInfo.getName().replace('/','.'),
				      refClass.replace('/','.'), 
				      CardUtils.packageHint(CardUtils.packageOf(refClass))});
	  Log.reportError(line,"linking.10", 
			 new String[]{classInfo.getName().replace('/','.'),
				      refClass.replace('/','.'), 
				      className.replace('/','.') + "." +CardUtils.nameWithDescriptor(methodRef, signature)});
	}
	else 
	  dependencies.addPackage(refClass, refClassInfo.getIndex());
      }
    }
    
    // The return descriptor gets the same check, with its own message key.
    String retType = CardUtils.returnClassName(signature);
    String returnClass = CardUtils.classNameOf(retType);
    if (returnClass != null) {
      if (CardUtils.packageOf(returnClass).equals(packageName)) {
        // ------------------  Return class is in same package as current package
        if (classPackage.findClass(returnClass) == null){
	  Log.reportError( line, "linking.11",   new Object[]{classInfo.getName().replace('/','.'),
                   returnClass.replace('/','.'), 
                   className.replace('/','.')+"." +CardUtils.nameWithDescriptor(methodRef, signature)});
        }
      }
      else {
	com.sun.javacard.classfile.ClassInfo refClassInfo = registry.findExportClass(returnClass);
	// Same double report as for parameters, otherwise the package is recorded.
	if (refClassInfo == null)  {
	  Log.reportError( line, "linking.6", 
                       new String[]{classInfo.getName().replace('/','.'),
			returnClass.replace('/','.'), 
			CardUtils.packageHint(CardUtils.packageOf(returnClass))} );
	  Log.reportError( line, "linking.11",  new Object[]{classInfo.getName().replace('/','.'),
                   returnClass.replace('/','.'), 
                   className.replace('/','.')+ "." + CardUtils.nameWithDescriptor(methodRef, signature)});
	}
        else
          dependencies.addPackage(returnClass, refClassInfo.getIndex());
      }
    }
  }
  
  /**
   * Finds two components whose bytes are identical and throws on the first such pair after
   * reporting it.
   */
  private static void checkDuplicates(ClassBytes[] classes) throws ConverterException {
    HashSet set = new HashSet();
    for (int i=0; i<classes.length; i++) {
      byte[] clazz = classes[i].getBytes();
      // Joins the bytes as colon-separated hex, so equal byte arrays produce equal strings; the
      // string is also used in the message.
      String inspect = ByteUtil.joinHex(clazz, ":");
      // A repeated string means identical bytes; nothing is added to the set after that.
      if (set.contains(inspect)) {
	Log.reportError("binary.57", new Object[]{inspect});
	throw new ConverterException();
      }
      set.add(inspect);
    }
  }

}
