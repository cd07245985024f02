/*
 * Links an assembled package by resolving its symbolic references against declarations in the same
 * package, reporting each problem through Msg instead of throwing. It first merges every class's
 * method and field symbol tables into package-wide tables. It then resolves, in order, super
 * classes, applet install methods, interface and method tables, and finally the package-internal
 * constant pool entries. Each pass reads the links set up before it, and the whole process stops
 * early if errors were already counted.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.ClassIdentifier;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.InterfaceTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Member;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.SuperInterface;
import com.sun.javacard.jcasm.SuperMethodRefInfo;
import com.sun.javacard.jcasm.SymbolTable;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;

/** Links a package. */
public class CapLinker {

    public static void link(JCPackage jcp) {
	Hashtable pctab = jcp.symbolTable;
	// Merged tables let a lookup by full name find a member declared in any class of the package.
	SymbolTable<Object,JCMethod> methodTable = new SymbolTable<Object,JCMethod>();
	SymbolTable<Object,Field> fieldTable = new SymbolTable<Object,Field>();
	Enumeration e;
	for (e = jcp.classElements();
	     e.hasMoreElements();) { 
	    JCClass jcc = (JCClass)e.nextElement();
	    methodTable.merge(jcc.methodSymbolTable);
	    fieldTable.merge(jcc.fieldSymbolTable);
	}
	// Checked after merging, so no resolution pass runs if earlier stages or the merge itself
	// recorded errors.
	if (Globals.errors != 0)
	    return; // do not proceed if errors have already been detected

	// resolve super class
	for (e = jcp.classElements();
	     e.hasMoreElements();) {
	    JCClass jcc = (JCClass)e.nextElement();
	    String className = jcc.getSuperClassName();
	    ClassIdentifier classIdentifier =
		jcc.getSuperClassIdentifier();
	    // A super class name takes precedence over a class identifier; if neither matches a
	    // package class the super class is left unset and no error is raised here.
	    if (className != null) {
		JCClass superClass = (JCClass)pctab.get(className);
		if (superClass != null)
		    jcc.setSuperClass(superClass);
	    } else if (classIdentifier != null) {
		JCClass superClass = (JCClass)pctab.get(classIdentifier);
		if (superClass != null)
		    jcc.setSuperClass(superClass);
	    }
	    
	    // do not allow native methods in a CAP file
	    for (Enumeration n = jcc.methodElements(); n.hasMoreElements();) {
		JCMethod method = (JCMethod) n.nextElement();
		if (Modifier.isNative(method.getAttributes())) {
		    Msg.error("cap.1", new Object[] { method.getName() });
		}
	    }
	}
	
	// resolve installers
	for (e = jcp.appletElements();
	     e.hasMoreElements();) {
	    AppletDeclarator ad = (AppletDeclarator)e.nextElement();
	    String mName = ad.getInstallMethodName();
	    // The install method must exist in the merged table and be static; otherwise an error is
	    // reported and the applet is left unresolved.
	    JCMethod m = methodTable.get(mName);
	    if (m == null) {
		Msg.error("mlink.13", new Object[] {
		    mName,
		    ad.toString()
		});
	    } else if (!Modifier.isStatic(m.getAttributes())) {
		Msg.error("mlink.14", new Object[] { mName } );
	    } else {
		ad.resolve(m);
	    }
	}

	// resolve super interfaces, interface tables
	for (e = jcp.classElements(); e.hasMoreElements();) {
	    JCClass jcc = (JCClass)e.nextElement();
	    // Interfaces only resolve their super interfaces; other classes resolve their method
	    // tables, implemented interfaces and, if remote, their remote interfaces.
	    if (Modifier.isInterface(jcc.getAttributes())) {
		// resolve superInterfaces
		Enumeration n = jcc.superInterfaceElements();
		while (n.hasMoreElements()) {
		    SuperInterface si = (SuperInterface)n.nextElement();
		    String iName = si.getName();
		    ClassIdentifier iId = si.getClassIdentifier();
		    if (iName != null) {
			JCClass iface = (JCClass)pctab.get(iName);
			if (iface != null)
			    si.resolve(iface);
		    } else if (iId != null) {
			JCClass iface = (JCClass)pctab.get(iId);
			if (iface != null)
			    si.resolve(iface);
		    }
	        }
	    } else {
		// Public method tables
		jcc.publicMethodTable.resolve(methodTable, true);
		jcc.packageMethodTable.resolve(methodTable, true);
		// resolve interfaces
		for (Enumeration n = jcc.interfaceElements();
		     n.hasMoreElements();) {
		    InterfaceTable it =
			(InterfaceTable)n.nextElement();
		    String iName = it.getName();
		    ClassIdentifier iId = it.getClassIdentifier();
		    if (iName != null) {
			JCClass iface = (JCClass)pctab.get(iName);
			if (iface != null)
			    it.resolve(iface);
		    } else if (iId != null) {
			JCClass iface = (JCClass)pctab.get(iId);
			if (iface != null)
			    it.resolve(iface);
		    }
		}
		// resolve remote interfaces, if any
		if (jcc.isRemote()) {
		    for (Enumeration n = jcc.remoteInterfaceElements();
			 n.hasMoreElements();) {
			InterfaceTable it =
			    (InterfaceTable)n.nextElement();
			String iName = it.getName();
			ClassIdentifier iId = it.getClassIdentifier();
			if (iName != null) {
			    JCClass riface = (JCClass)pctab.get(iName);
			    if (riface != null)
				it.resolve(riface);
			} else if (iId != null) {
			    JCClass riface = (JCClass)pctab.get(iId);
			    if (riface != null)
				it.resolve(riface);
			}
		    }
		}
	    }
	}

	// resolve other references
	refs:
	for (e = jcp.constantPoolElements();
	     e.hasMoreElements();) {
	    Info fi = (Info)e.nextElement();
	    // Entries that are not package-internal are skipped and left unresolved.
	    if (!fi.isPackageInternal())
		continue;
	    switch (fi.getType()) {
	    case 1:
	    {
		// Type 1 entries are looked up directly in the package symbol table rather than in the
		// merged member tables.
		Member m = (Member)pctab.get(fi.getName());
		fi.resolve(m);
	    }
	    break;
	    case 2:
	    {
		Field f = fieldTable.get(fi.getName());
		fi.resolve(f);
		// Type 2 entries must name a non-static field; type 5 entries below require the opposite.
		if (Modifier.isStatic(f.getAttributes()))
		    Msg.error("mlink.32", new Object[] { 
			f.getName().replace('/', '.'),
			fi.getName().replace('/', '.')});
	    }
	    break;
	    case 3:
	    {
		JCMethod m = methodTable.get(fi.getName());
		fi.resolve(m);
		if (fi.isPackageInternal()) {
		    // A type 3 method must carry a method identifier and must not be static.
		    if (m.getMethodIdentifier() == null) // this method is not in any interface!
			Msg.error("mlink.47", new Object[] { m.getName() });
		}
		if (Modifier.isStatic(m.getAttributes()))
		    Msg.error("mlink.33", new Object[] { m.getName(),
						 fi.getName() } );
		break;
	    }
	    case 4:
	    {
		JCMethod m = methodTable.get(fi.getName());
		// When found in this package, a type 4 target must be neither private nor static.
		if (m != null) { // a method in the current package
		    fi.resolve(m);
		    if (Modifier.isPrivate(m.getAttributes())) {
			Msg.error("mlink.44", new Object[] { fi.toString(),
							   m.getName(),
							   new Integer (fi.getLineNumber()) });
		    }
		    if (Modifier.isStatic(m.getAttributes())) {
			Msg.error("mlink.34", new Object[] { m.getName(),
							 fi.getName() } );
		    }
		    break;
		}
		// Must be a package external invocation. Get the superclass
		// name
		String methodName = fi.getName();
		// For a name such as "p/K/m(S)V", className becomes "p/K/m", packageAndClassName becomes
		// "p/K", and the reassignment below yields "m(S)V".
		String className = 
		    methodName.substring(0, methodName.indexOf('('));
		String packageAndClassName = className.substring
		    (0, className.lastIndexOf('/'));
		JCClass clas = 
		    (JCClass)pctab.get(packageAndClassName);
		if (clas == null) {
		    // an unknown super class
		    Msg.error("cap.3", new Object[] { methodName,
						jcp.getName() } );
		    break;
		}
		// Found the super class, get the method token
		packageAndClassName = methodName.substring
		    (packageAndClassName.length() + 1);
		// The token is the zero-based position of the matching name in the public table's
		// enumeration; a match at the third name gives token 2.
		int counter = 0;
		int token = 0;
		for (Enumeration n = clas.publicMethodTable.nameElements();
		     n.hasMoreElements();) {
		    String s = (String)n.nextElement();
		    if (s.equals(packageAndClassName)) {
			token = counter;
			((SuperMethodRefInfo)fi).resolve(clas, token);
			// Jumps to the next constant pool entry, skipping the not-found error after the loops.
			continue refs;
		    }
		    counter++;
		}
		// could be package visible
		counter = 128; // package visible tokens start at 128.
		for (Enumeration n =
			 clas.packageMethodTable.nameElements();
		     n.hasMoreElements();) {
		    String s = (String)n.nextElement();
		    if (s.equals(packageAndClassName)) {
			token = counter;
			((SuperMethodRefInfo)fi).resolve(clas,
							 token);
			continue refs;
		    }
		    counter++;
		    
		}
		// The method was not found in the public or package
		// method tables of the super class.
		Msg.error("cap.3", new Object[] { methodName,
					    jcp.getName() } );
	    }
	    break;
	    case 5:
	    {
		Field f = fieldTable.get(fi.getName());
		fi.resolve(f);
		if (!Modifier.isStatic(f.getAttributes()))
		    Msg.error("mlink.35", new Object[] { f.getName(),
						 fi.getName() } );
	    }
	    break;
	    case 6:
	    {
		JCMethod m = methodTable.get(fi.getName());
		fi.resolve(m);
		// A type 6 target must be static, private, or a constructor, recognised by "/<init>(" in
		// its name; otherwise the return ends linking and all later entries stay unresolved.
		if ((!Modifier.isStatic(m.getAttributes())) &&
		    (!Modifier.isPrivate(m.getAttributes())) &&
		    (m.getName().indexOf("/<init>(") == -1)) {
		    // log error - invalid CAP file
		    Msg.error("mlink.36", new Object[] { m.getName(),
						 fi.getName() } );
		    return;
		}

	    }
	    break;
	    default:
		// Any type outside 1 to 6 aborts linking with an InternalError instead of a reported
		// message.
		throw new InternalError();
	    } // end of switch
	}
    }
}
