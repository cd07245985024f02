package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.ClassIdentifier;
import com.sun.javacard.jcasm.ClassRefInfo;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.FieldIdentifier;
import com.sun.javacard.jcasm.Globals;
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
import com.sun.javacard.jcasm.StaticFieldRefInfo;
import com.sun.javacard.jcasm.StaticMethodRefInfo;
import com.sun.javacard.jcasm.SuperInterface;
import com.sun.javacard.jcasm.SuperMethodRefInfo;
import com.sun.javacard.jcasm.SymbolTable;
import com.sun.javacard.jcasm.VirtualMethodRefInfo;

import java.lang.reflect.Modifier;
import java.util.Enumeration;

/**
 * Once a ROM (shell) Mask is filled up with all the necessary
 * information from all the input export files, next step is to
 * establish all the cross and internal references between various
 * Classes, methods and fields that are referred to in the ROM Mask.
 * This class takes care of this so-called linking step that has to be
 * performed on the complete ROM Mask.
 */
class MaskLinker {
    
    /**
     * Establish all references in the ROM Mask.
     * @param mask the ROM Mask with all information from exp files.
     */
    static void link(final RomMask mask) {
        // Resolve all references
        
        final SymbolTable classSymbolTable  = mask.classSymbolTable;
        final SymbolTable methodSymbolTable = mask.methodSymbolTable;
        final SymbolTable fieldSymbolTable  = mask.fieldSymbolTable;
        
        // Before trying to resolve any references let us make sure
        // that all the imported packages exist in the ROM.
        
        
        for (Enumeration packages = mask.packageElements();
        packages.hasMoreElements(); ) {
            final JCPackage jcp = (JCPackage)packages.nextElement();
            
            for (Enumeration ie = jcp.importElements(); ie.hasMoreElements();) {
                final PackageIdentifier imp = (PackageIdentifier)ie.nextElement();
                
                // Every package imported by a package in the mask must itself be in the mask. All
                // missing ones are reported before linking stops.
                if (!mask.containsPackage(imp) ) {                    
                    Msg.error("mlink.0", new Object[]{imp.toString(),jcp.getName()});
                    
                }
            }
        }
        
        // Missing imports stop linking here, since every later lookup into those packages would
        // fail as well.
        if (Globals.errors != 0)
            return;
        
        // Look up "java/lang/Object"; the array classes derive from it.
        JCClass jcc = (JCClass)classSymbolTable.get("java/lang/Object");
        
        // The array classes cannot be built without java/lang/Object as their superclass and
        // method-table source, so linking stops.
        if (jcc == null) {
            Msg.error("mlink.1", null);
            return;
        }
        
        // Since java/lang/Object has been found, Add virtual arrays.
        // Create a Package for arrays.
        final byte[] aidBytes = {(byte) 0xA0, 0, 0, 0, 0x62, 0x03, 0x01, 0x01, 0x01};
        PackageIdentifier pi = new PackageIdentifier(new Aid(aidBytes), 1, 0);
        // This package holds only the array classes built below. Its name and identifier come from
        // the values here, not from an export file.
        JCPackage jcp = new JCPackage("VM Array Implementation", pi, 0);
        
        final String[] arrayDescriptors
                = {"[B", "[S", "[Z", "[L;", "[I"};
        
        // The class token of each array class is its index in this list, so "[B" gets token 0 and
        // "[I" gets token 4. Reordering the list changes the tokens.
        for (int i = 0; i < arrayDescriptors.length; i++) {
            final ClassIdentifier ci = new ClassIdentifier(pi, i);
            final JCClass jcc2
                    = new JCClass(jcp, 16,
                    arrayDescriptors[i], ci, 0);
            jcc2.setSuperClassIdentifier(jcc.getClassIdentifier());
            
            // Create method tables copied from the super class java/lang/Object.
            jcc2.publicMethodTable = new MethodTable(jcc2,
                    jcc.publicMethodTable.getBase() +
                    jcc.publicMethodTable.getCount(), true);
            // The table base is Object's base plus its count, so base 0 with 1 entry gives 1. The
            // names are copied from Object in the same order.
            for (Enumeration e2 = jcc.publicMethodTable.nameElements();
            e2.hasMoreElements(); ) {
                jcc2.publicMethodTable.addMethod((String)e2.nextElement());
            }
            jcc2.packageMethodTable = new MethodTable(jcc2,
                    jcc.packageMethodTable.getBase() +
                    jcc.packageMethodTable.getCount(), false);
            for (Enumeration e2 = jcc.packageMethodTable.nameElements();
            e2.hasMoreElements(); ) {
                jcc2.packageMethodTable.addMethod((String)e2.nextElement());
            }
            jcp.addClass(jcc2);
        }
        
        // The array package is added before the superclass pass below, so its classes get Object
        // as their superclass through the identifier set above.
        mask.addPackage(jcp);
        
        // Set superclass for all the user classes. For classes
        // in internal packages, name is used. For classes in external
        // packages, class identifier is used to resolve the reference.
        
        for (Enumeration packages1 = mask.packageElements();
        packages1.hasMoreElements(); ) {
            final JCPackage p = (JCPackage)packages1.nextElement();
            
            for (Enumeration classes = p.classElements();
            classes.hasMoreElements(); ) {
                final JCClass clazz = (JCClass)classes.nextElement();
                final String cname = clazz.getName();
                
                final String supername = clazz.getSuperClassName();
                final ClassIdentifier superid
                        = clazz.getSuperClassIdentifier();
                
                // A superclass name takes precedence over an identifier; with neither, no
                // superclass is set.
                if (supername != null) {
                    final JCClass sc
                            = (JCClass)classSymbolTable.get(supername);
                    if (sc == null) {
                        Msg.error("mlink.2", new Object[]{cname});
                        // Continuing rather than returning lets every class with an unknown
                        // superclass be reported.
                        continue;
                    }
                    clazz.setSuperClass(sc);
                } else if (superid != null) {
                    final JCClass sc
                            = (JCClass)classSymbolTable.get(superid);
                    if (sc == null) {
                        Msg.error("mlink.2", new Object[]{cname});
                        continue;
                    }
                    clazz.setSuperClass(sc);
                }
            }
        }
        
        // make sure shareable interface exists.
        
        if ((JCClass)classSymbolTable.get("javacard/framework/Shareable")
        == null) {
            // This is only a warning; linking goes on without the Shareable interface.
            Msg.warn("mlink.7", null);
        }
        
        // Go through all classes once again.  For classes that
        // are interfaces, resolve all super interfaces. For
        // other classes resolve method tables and inherited
        // interfaces. Resolve all remote interfaces if the
        // class is remote.
        for (Enumeration packages1 = mask.packageElements();
        packages1.hasMoreElements(); ) {
            // This pass must come after the superclass pass above, because inherited method tables
            // and super method lookups walk the superclass links it sets. Errors from that pass do
            // not stop this one, so every unresolved reference is reported in one run.
            final JCPackage p = (JCPackage)packages1.nextElement();
            
            // For all applets declared in the package, link the
            // install method reference to the corresponding method.
            for (Enumeration applets = p.appletElements();
            applets.hasMoreElements(); ) {
                final AppletDeclarator ad
                        = (AppletDeclarator)applets.nextElement();
                final String mname = ad.getInstallMethodName();
                final JCMethod jcm = (JCMethod)methodSymbolTable.get(mname);
                
                if (jcm == null) {
                    Msg.error("mlink.13", new Object[]{mname,
                    ad.toString()});
                    continue;
                }
                // An applet's install method must be static; otherwise it is reported and left
                // unresolved.
                if (!Modifier.isStatic(jcm.getAttributes())) {
                    Msg.error("mlink.14", new Object[]{mname});
                    continue;
                }
                ad.resolve(jcm);
            }
            
            for (Enumeration classes = p.classElements();
            classes.hasMoreElements(); ) {
                final JCClass clazz = (JCClass)classes.nextElement();
                
                // Interfaces only get their super interfaces resolved. Method tables and
                // implemented interfaces are resolved for other classes alone.
                if (Modifier.isInterface(clazz.getAttributes())) {
                    for (Enumeration si
                            = clazz.superInterfaceElements();
                    si.hasMoreElements(); ) {
                        final SuperInterface superInterface
                                = (SuperInterface)si.nextElement();
                        final String name = superInterface.getName();
                        final ClassIdentifier ci
                                = superInterface.getClassIdentifier();
                        // The name is used when present, else the class identifier. An entry with
                        // neither is left unresolved without an error.
                        if (name != null) {
                            final JCClass ic = (JCClass)classSymbolTable.get(name);
                            if (ic == null) {
                                Msg.error("mlink.16", new Object[] {
                                    name, clazz.getName()
                                });
                                continue;
                            }
                            superInterface.resolve(ic);
                        } else if (ci != null) {
                            final JCClass ic = (JCClass)classSymbolTable.get(ci);
                            if (ic == null) {
                                Msg.error("mlink.16", new Object[] {
                                    ci.toString(), clazz.getName()
                                });
                                continue;
                            }
                            superInterface.resolve(ic);
                        }
                    }
                } else {
                    // resolve inherited method tables.
                    clazz.publicMethodTable.resolve(methodSymbolTable, false);
                    clazz.packageMethodTable.resolve(methodSymbolTable, false);
                    
                    // resolve inherited interfaces.
                    linkInterfaceInfo(classSymbolTable, clazz,
                            clazz.interfaceElements());
                    
                    // Remote interfaces are resolved only for remote classes, with the same
                    // name-or-identifier lookup.
                    if (clazz.isRemote())
                        linkInterfaceInfo(classSymbolTable, clazz,
                                clazz.remoteInterfaceElements());
                }
            }
            
            for (Enumeration infos = p.constantPoolElements();
            infos.hasMoreElements(); ) {
                final Info info = (Info)infos.nextElement();
                // Type codes 1 to 6 must match the Info subclass cast in each case. Any other code
                // fails only when assertions are enabled and is otherwise skipped.
                switch (info.getType()) {
                    case 1:
                        linkClassRefInfo((ClassRefInfo)info,
                                classSymbolTable
                                );
                        break;
                    
                    case 2:
                        linkInstanceFieldRefInfo((InstanceFieldRefInfo)info,
                                fieldSymbolTable
                                );
                        break;
                    
                    case 3:
                        linkVirtualMethodRefInfo((VirtualMethodRefInfo)info,
                                methodSymbolTable, classSymbolTable);
                        break;
                    
                    case 4:
                        linkSuperMethodRefInfo((SuperMethodRefInfo)info,
                                methodSymbolTable, classSymbolTable);
                        break;
                    
                    case 5:
                        linkStaticFieldRefInfo((StaticFieldRefInfo)info,
                                fieldSymbolTable
                                );
                        break;
                    
                    case 6:
                        linkStaticMethodRefInfo((StaticMethodRefInfo)info,
                                methodSymbolTable);
                        break;
                    
                    default:
                        assert false : "info.getType()";
                }
            }
        }
    }
    
    /**
     * Resolve the interface specification in a Class.
     * @param classSymbolTable the symbol table containing all the classes.
     * @param owner the Class in which the interface specification is made.
     * @param ite the enumeration of the interfaces of the class.
     */
    private static void
    linkInterfaceInfo(final SymbolTable        classSymbolTable,
            final JCClass            owner,
            final Enumeration ite) {
        while (ite.hasMoreElements()) {
            final InterfaceTable it = (InterfaceTable)ite.nextElement();
            final String name =  it.getName();
            final ClassIdentifier ci = it.getClassIdentifier() ;
            // Lookup is by name first, else by class identifier. An entry with neither is skipped
            // silently, and one that is not found is reported while the loop goes on.
            if (name != null) {
                final JCClass clazz = (JCClass)classSymbolTable.get(name);
                if (clazz == null) {
                    Msg.error("mlink.12", new Object[]{ name, owner.getName()});
                    continue;
                }
                it.resolve(clazz);
            } else if (ci != null) {
                final JCClass clazz = (JCClass)classSymbolTable.get(ci);
                if (clazz == null) {
                    Msg.error("mlink.12", new Object[]{ ci.toString(), owner.getName()});
                    continue;
                }
                it.resolve(clazz);
            }
        }
    }
    
    
    /**
     * Resolve Class reference in a ClassRefInfo.
     * @param ri the ClassRefInfo whose Class reference has to be resolved.
     * @param classSymbolTable the symbol table containing all the classes.
     */
    private static void linkClassRefInfo(final ClassRefInfo ri,
            final SymbolTable classSymbolTable
            ) {
        assert ri != null : "info != null";
        JCClass clazz = null;
        
        // References within the same package are looked up by name, others by package identifier
        // plus class token.
        if (ri.isPackageInternal()) {
            clazz = (JCClass)classSymbolTable.get(ri.getName());
        } else {
            final ClassIdentifier ci
                    = new ClassIdentifier(ri.getPackageIdentifier(),
                    ri.getClassToken());
            
            clazz = (JCClass)classSymbolTable.get(ci);
        }
        
        if (clazz == null) {
            Msg.error("mlink.21", new Object[]{ri.toString(), new Integer(ri.getLineNumber())});
            return;
        }
        
        ri.resolve(clazz);
    }
    
    
    /**
     * Resolve Field reference in a InstanceFieldRefInfo.
     * @param ri the InstanceFieldRefInfo whose reference has to be resolved.
     * @param fieldSymbolTable the symbol table containing all the Fields.
     */
    private static void linkInstanceFieldRefInfo(final InstanceFieldRefInfo ri,
            final SymbolTable fieldSymbolTable
            ) {
        assert ri != null : "info != null";
        
        Field field;
        
        if (ri.isPackageInternal()) {
            field = (Field)fieldSymbolTable.get(ri.getName());
        } else {
            final ClassIdentifier ci
                    = new ClassIdentifier(ri.getPackageIdentifier(),
                    ri.getClassToken());
            
            final FieldIdentifier fi = new FieldIdentifier(ci,
                    ri.getInstanceFieldToken(),
                    false);
            
            field = (Field)fieldSymbolTable.get(fi);
        }
        
        // Checks run in this order: existence, then public or protected access for references from
        // other packages only, then that the field is an instance field.
        if (field == null) {
            Msg.error("mlink.22", new Object[]{ri.toString(), new Integer(ri.getLineNumber())});
            return;
        }
        
        // Check for accessibility
        if ((!ri.isPackageInternal())
        && (!Modifier.isPublic(field.getAttributes()))
        && (!Modifier.isProtected(field.getAttributes()))
        ) {
            Msg.error("mlink.42", new Object[]{ri.toString(),
            field.getName(), new Integer(ri.getLineNumber())});
            return;
        }
        
        // Check for static nature
        if (Modifier.isStatic(field.getAttributes())) {
            Msg.error("mlink.32", new Object[]{field.getName(),
            ri.getName()});
            return;
        }
        
        ri.resolve(field);
    }
    
    
    /**
     * Resolve Method reference in a VirtualMethodRefInfo.
     * @param ri the VirtualMethodRefInfo whose reference has to be resolved.
     * @param methodSymbolTable the symbol table containing all the Methods.
     * @param classSymbolTable the symbol table containing all the classes.
     */
    private static void
    linkVirtualMethodRefInfo(final VirtualMethodRefInfo ri,
            final SymbolTable methodSymbolTable,
            final SymbolTable classSymbolTable) {
        assert ri != null : "info != null";
        
        JCMethod method;
        
        // An internal reference is looked up by name, an external one by class token and virtual
        // method token.
        if (ri.isPackageInternal()) {
            method = (JCMethod)methodSymbolTable.get(ri.getName());
        } else {
            ClassIdentifier ci
                    = new ClassIdentifier(ri.getPackageIdentifier(),
                    ri.getClassToken());
            // Walk up the superclass chain until the method token is found.
            do {
                // A virtual method token that the named class does not define is looked for in
                // each superclass in turn. The loop ends at a match, at a class not in the
                // class table, or at a class with no superclass identifier.
                final MethodIdentifier mi
                        = new MethodIdentifier(ci, ri.getVirtualMethodToken(), false);
                
                method = (JCMethod)methodSymbolTable.get(mi);
                if (method == null) {
                    final JCClass owner = (JCClass)classSymbolTable.get(ci);
                    ci = (owner == null) ? null : owner.getSuperClassIdentifier();
                }
            } while ((method == null) && (ci != null));
        }
        
        if (method == null) {
            Msg.error("mlink.23", new Object[]{ri.toString(), new Integer(ri.getLineNumber())});
            return;
        }
        
        // Check for accessibility
        if ((!ri.isPackageInternal())
        && (!Modifier.isPublic(method.getAttributes()))
        && (!Modifier.isProtected(method.getAttributes()))
        ) {
            Msg.error("mlink.43", new Object[]{ri.toString(),
            method.getName(), new Integer(ri.getLineNumber())});
            return;
        }
        
        // Check for static nature
        if (Modifier.isStatic(method.getAttributes())) {
            Msg.error("mlink.33", new Object[]{method.getName(),
            ri.getName()});
            return;
        }
        
        ri.resolve(method);
    }
    
    
    /**
     * Resolve Method reference in a SuperMethodRefInfo.
     * @param ri the SuperMethodRefInfo whose reference has to be resolved.
     * @param methodSymbolTable the symbol table containing all the Methods.
     * @param classSymbolTable the symbol table containing all the classes.
     */
    private static void
    linkSuperMethodRefInfo(final SuperMethodRefInfo ri,
            final SymbolTable methodSymbolTable,
            final SymbolTable classSymbolTable) {
        assert ri != null : "info != null";
        
        final JCMethod method
                = (JCMethod)methodSymbolTable.get(ri.getName());
        JCMethod superMethod = null;
        JCClass jcc = null;
        int mtoken = -1;
        
        // With no symbol table entry under the full name, the token is recovered from the named
        // class's method tables by position.
        if (method == null) {
            final String mname = ri.getName();
            
            // The full name is split at the last '/' before '(': for "a/B/m(I)V" the class name is
            // "a/B", and the table entry searched for below is "m(I)V".
            String cname
                    = mname.substring(0, mname.indexOf('('));
            cname = cname.substring(0,
                    cname.lastIndexOf('/'));
            
            jcc = (JCClass)classSymbolTable.get(cname);
            if (jcc == null) {
                Msg.error("mlink.24", new Object[]{ri.toString(), new Integer(ri.getLineNumber())});
                return;
            }
            final String mtname = mname.substring(cname.length() + 1);
            
            boolean found = false;
            // Public tokens are the position in the public table counting from 0; the increment
            // runs only for names that do not match, so the third name gets token 2.
            mtoken = 0;
            for (Enumeration e = jcc.publicMethodTable.nameElements();
            e.hasMoreElements(); mtoken++) {
                if (((String)e.nextElement()).equals(mtname)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // package-visible method tokens start at 128
                mtoken = 128;
                // The token is 128 plus the position in the package table, so the second entry
                // gets 129.
                for (Enumeration e = jcc.packageMethodTable.nameElements();
                e.hasMoreElements(); mtoken++) {
                    if (((String)e.nextElement()).equals(mtname)) {
                        found = true;
                        break;
                    }
                }
                
                if (!found) {
                    Msg.error("mlink.24", new Object[]{ri.toString(), new Integer(ri.getLineNumber())});
                    return;
                }
            }
        } else {
            // When the method is found by name, its own token and parent class are used directly.
            mtoken = method.getMethodIdentifier().getMethodToken();
            jcc = method.getParentClass();
        }
        
        // The search starts at the superclass, never at jcc itself, and relies on the superclass
        // links set in the first pass over the classes. Each ancestor is probed with the same
        // token until one defines it; running off the top of the chain is reported.
        do {
            jcc = jcc.getSuperClass();
            if (jcc == null) {
                Msg.error("mlink.24", new Object[]{ri.toString(), new Integer(ri.getLineNumber())});
                return;
            }
            
            
            final ClassIdentifier ci = jcc.getClassIdentifier();
            
            final MethodIdentifier mi
                    = new MethodIdentifier(ci, mtoken, false);
            
            superMethod = (JCMethod)methodSymbolTable.get(mi);
            
        } while (superMethod == null);
        
        // Check for Static Nature
        if (Modifier.isStatic(superMethod.getAttributes())) {
            Msg.error("mlink.34", new Object[]{superMethod.getName(),
            ri.getName()});
            return;
        }
        
        ri.resolve(superMethod);
    }
    
    /**
     * Resolve Field reference in a StaticFieldRefInfo.
     * @param ri the StaticFieldRefInfo whose reference has to be resolved.
     * @param fieldSymbolTable the symbol table containing all the Fields.
     */
    private static void
    linkStaticFieldRefInfo(final StaticFieldRefInfo ri,
            final SymbolTable fieldSymbolTable) {
        assert ri != null : "info != null";
        
        Field field;
        
        if (ri.isPackageInternal()) {
            field = (Field)fieldSymbolTable.get(ri.getName());
        } else {
            final ClassIdentifier ci
                    = new ClassIdentifier(ri.getPackageIdentifier(),
                    ri.getClassToken());
            
            final FieldIdentifier fi = new FieldIdentifier(ci,
                    ri.getStaticFieldToken(),
                    true);
            
            field = (Field)fieldSymbolTable.get(fi);
        }
        
        // The checks run in the same order as for instance fields, but here the field must be
        // static.
        if (field == null) {
            Msg.error("mlink.25", new Object[]{ri.toString(), new Integer(ri.getLineNumber())});
            return;
        }
        
        // Check for accessibility
        if ((!ri.isPackageInternal())
        && (!Modifier.isPublic(field.getAttributes()))
        && (!Modifier.isProtected(field.getAttributes()))
        ) {
            Msg.error("mlink.45", new Object[]{ri.toString(),
            field.getName(), new Integer(ri.getLineNumber())});
            return;
        }
        
        // Check for static nature
        if (!Modifier.isStatic(field.getAttributes())) {
            Msg.error("mlink.35", new Object[]{field.getName(),
            ri.getName()});
            return;
        }
        
        ri.resolve(field);
    }
    
    
    /**
     * Resolve Method reference in a StaticMethodRefInfo.
     * @param ri the StaticMethodRefInfo whose reference has to be resolved.
     * @param methodSymbolTable the symbol table containing all the Methods.
     */
    private static void
    linkStaticMethodRefInfo(final StaticMethodRefInfo ri,
            final SymbolTable methodSymbolTable) {
        assert ri != null : "info != null";
        
        JCMethod method;
        
        if (ri.isPackageInternal()) {
            method = (JCMethod)methodSymbolTable.get(ri.getName());
        } else {
            final ClassIdentifier ci
                    = new ClassIdentifier(ri.getPackageIdentifier(),
                    ri.getClassToken());
            
            final MethodIdentifier mi
                    = new MethodIdentifier(ci, ri.getStaticMethodToken(), true);
            
            method = (JCMethod)methodSymbolTable.get(mi);
        }
        
        if (method == null) {
            Msg.error("mlink.26", new Object[]{ri.toString(), new Integer(ri.getLineNumber())});
            return;
        }
        
        // Check for accessibility
        if ((!ri.isPackageInternal())
        && (!Modifier.isPublic(method.getAttributes()))
        && (!Modifier.isProtected(method.getAttributes()))
        ) {
            Msg.error("mlink.46", new Object[]{ri.toString(),
            method.getName(), new Integer(ri.getLineNumber())});
            return;
        }
        
        // Check for static nature (constructors are <init> methods)
        if ((!Modifier.isStatic(method.getAttributes()))
        && (!Modifier.isPrivate(method.getAttributes()))
        && (method.getName().indexOf("/<init>(") == -1)
        ) {
            // Reached only for a method that is not static, not private and not a constructor.
            // Private methods and constructors are also invoked through static method references,
            // so they are accepted.
            Msg.error("mlink.36", new Object[]{method.getName(),
            ri.getName()});
            return;
        }
        
        ri.resolve(method);
    }
}
