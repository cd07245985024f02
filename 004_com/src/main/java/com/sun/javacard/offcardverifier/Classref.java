package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

/**
 * A class reference is a 16-bit value: bit 15 set means external, packed as package token in bits
 * 8..14 and class token in bits 0..7; clear means an offset into the Class component.
 */
public class Classref {
    public static boolean isExternal(int cr) {
        return (cr & 0x8000) != 0;
    }
    
    // Postcondition: 0 <= result < 128
    public static int packageToken(int cr) {
        // Masking with 0x7F drops the external flag, so 0x8305 gives package token 3.
        return (cr >> 8) & 0x7F;
    }
    
    public static int classToken(int cr) {
        // For 0x8305 this yields class token 5.
        return cr & 0xFF;
    }
    
    /**
     * Return the local ClassDescriptor corresponding to cr.
     * Throws VerifierError if cr does not designate
     * a ClassDescriptor of this package.
     */
    public static ClassDescriptor checkInternal(int cr) {
        // Linear scan over every class descriptor; cr must equal a descriptor's own class offset
        // exactly.
        ClassDescriptor cd = Cap.descriptorComp.firstClassDescriptor();
        int n = Cap.descriptorComp.classCount();

        for (; n > 0; n--, cd.next()) {
            if (cr == cd.thisClass()) {
                return cd;
            }
        }
        throw new VerifierError("Classref.1", cr);
    }
    
    /**
     * Return the export file class for cr.
     * Throws VerifierError if cr is not the class reference of an
     * imported class.
     */
    public static EfClass checkExternal(int cr) {
        int ptoken = packageToken(cr);
        int ctoken = classToken(cr);
        // importPackage and exportfileForPackageToken are separate lookups; the shown code relies
        // on both only returning null for an unknown token.
        ExportFile ef = Cap.importComp.importPackage(ptoken);
        
        if (ef == null) {
            throw new VerifierError("Classref.2", cr, ptoken);
        }
        for (EfClass cee : ef.classes) {
            if (cee.token == ctoken) {
                return cee;
            }
        }
        throw new VerifierError("Classref.3", cr, ctoken);
    }
    
    /**
     * Return the export file class for cr.
     * Throws VerifierError if cr is not the class reference of an
     * imported class.
     */
    public static EfClass exportclassForExternal(int cr) {
        int ptoken = packageToken(cr);
        int ctoken = classToken(cr);
        ExportFile ef = Cap.importComp.exportfileForPackageToken(ptoken);
        
        if (ef == null) {
            throw new VerifierError("Classref.4", cr, ptoken);
        }
        for(EfClass cee : ef.classes) {
            if (cee.token == ctoken) {
                return cee;
            }
        }
        throw new VerifierError("Classref.5", cr, ctoken);
    }
    
    /**
     * Check the validity of the class reference cr.
     * Postcondition: cr designates either an interface or a class defined
     * in this package or an imported class or interface.
     */
    static void check(int cr) {
        if (isExternal(cr)) {
            checkExternal(cr);
        } else {
            checkInternal(cr);
        }
    }
    
    /**
     * Return the class access flags for cr, encoded as in
     * ClassDescriptor.flags.
     * Postcondition: cr is a valid class reference.
     */
    static int checkAndGetAccessFlags(int cr) {
        // Internal descriptors already use ClassDescriptor flag encoding, so only export file
        // flags need translation.
        if (! isExternal(cr)) {
	    return checkInternal(cr).flags();
        } else {
            // Map the export file access flags to ClassDescriptor flags.
	    EfClass cee = checkExternal(cr);
            int acc = 0;

            if ((cee.accessFlag & 0x1) != 0) {
		acc |= 0x1;
	    }
            if ((cee.accessFlag & 0x10) != 0) {
		acc |= 0x10;
	    }
            // Export file bit 0x200 is mapped to descriptor bit 0x40 and 0x400 to 0x80; 0x1 and
            // 0x10 keep their positions.
            if ((cee.accessFlag & 0x200) != 0) {
		acc |= 0x40;
	    }
            if ((cee.accessFlag & 0x400) != 0) {
		acc |= 0x80;
	    }
            return acc;
	}
    }
    
    /**
     * Check if cr is a subclass (or the same as) superclass sup.
     * Postcondition: cr and superclass are valid class references for classes.
     */
    static boolean isSubclass(int cr, int sup) {
        // Walk up the internal superclasses until an external class is reached.
        while (!isExternal(cr)) {
            // Checked before stepping up, so cr equal to sup counts as a subclass.
            if (cr == sup) {
                return true;
            }
            // Assumes every internal chain ends in an external class; a superclass value of 65535
            // here would not stop the walk.
            cr = Cap.classComp.infoOfs(cr).superclass();
        }
        if (cr == sup) {
            return true;
        }
        // Once cr is external, an internal sup can never be above it.
        if (!isExternal(sup)) {
            return false;
        }
        
        EfClass cexe   = exportclassForExternal(cr);
        EfClass supexe = exportclassForExternal(sup);
        
        for (int i = 0; i < cexe.supers.length; i++) {
            // Export file super lists are flattened, so one name comparison covers the whole
            // external chain.
            if (cexe.superName(i).equals(supexe.thisName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Return the index of a class that is the lub of a and b.
     */
    static int lub(int a, int b) {
        // Advance both internal chains one step at a time until either reaches an external class.
        while ((!isExternal(a)) && (!isExternal(b))) {
            if (a == b) {
		return a;
	    }
            if (isSubclass(a, b)) {
		return b;
	    }
            if (isSubclass(b, a)) {
		return a;
	    }
            a = Cap.classComp.infoOfs(a).superclass();
            b = Cap.classComp.infoOfs(b).superclass();
        }
        
        // Finish lifting whichever side is still internal so both are external before comparing
        // export names.
        while (!isExternal(a)) {
	    a = Cap.classComp.infoOfs(a).superclass();
	}
        while (!isExternal(b)) {
	    b = Cap.classComp.infoOfs(b).superclass();
	}
        if (a == b) {
	    return a;
	}
        
        // a and b are different external names.
        //
        EfClass aexe = exportclassForExternal(a);
        String   aname = aexe.thisName();
        EfClass bexe = exportclassForExternal(b);
        String   bname = bexe.thisName();

        // Check if one is supertype of the other one.
        if (aname.equals(bname)) {
	    // Two different references can name the same class, so names are compared as well as
	    // references.
	    return a;
	}
        for (int i = 0; i < aexe.supers.length; i++) {
            if (aexe.superName(i).equals(bname)) {
                return b;
	    }
        }
        for (int i = 0; i < bexe.supers.length; i++) {
            if (bexe.superName(i).equals(aname)) {
                return a;
	    }
        }
        
        // Build the set of common superclasses.
        int[] cr = new int[aexe.supers.length + bexe.supers.length];
        int n = 0;
        
        for (int i = 0; i < aexe.supers.length; i++) {
            String iname = aexe.superName(i);
            for (int j = 0; j < bexe.supers.length; j++) {
                if (iname.equals(bexe.superName(j))) {
                    // Converted back to references so isSubclass can test the candidates against
                    // each other.
                    cr[n++] = refForName(iname);
                    break;
                }
            }
        }
        // Check the members of the set for the lowest nominal class.
        for (int i = 0; i < n; i++) {
            int ri = cr[i];
            int j = 0;
            
            for (; j < n; j++) {
                if (!isSubclass(ri, cr[j])) {
                    break;
                }
            }
            if (j == n) { // We've found the lowest member of cr.
                return ri;
            }
        }
        // Reached only if no candidate sits below all the others, including when the common set is
        // empty.
        throw new VerifierError("Classref.9",
           aexe.thisName(), bexe.thisName());
    }
    
    /**
     * Return true if cr is a subclass (or same as) sup, directly.
     * Postcondition: cr and superclass are valid class references
     * for classes.
     */
    static boolean isSameOrSuper(int cr, int sup) {
        if (cr == sup) {
	    return true;
	}
        if (! isExternal(cr)) {
	    // Only the immediate superclass is accepted for an internal cr, unlike isSubclass.
	    return
                sup == Cap.classComp.infoOfs(cr).superclass();
	}
        if (! isExternal(sup)) {
	    return // cr is external and sup is internal. Fail.
                false;
	}
        EfClass cexe   = exportclassForExternal(cr);
        EfClass supexe = exportclassForExternal(sup);
        
        for (int i = 0; i < cexe.supers.length; i++) {
            if (cexe.superName(i).equals(supexe.thisName())) {
		return true;
	    }
        }
        return false;
    }
    
    // Look up the export file class for a fully qualified class name;
    // null if the package does not declare it.
    static EfClass exportclassForName(String name) {
        int n = name.lastIndexOf('/');
        if (n == -1) {
	    throw new VerifierError("Classref.6",
                                           name);
	}
        String pname = name.substring(0, n);
        int ptoken = Cap.importComp.tokenForPackage(pname);
        
        // Lookup assumes the package token has an export file; the result is dereferenced without
        // a null check.
        for (EfClass cee : Cap.importComp.exportfileForPackageToken(ptoken).classes) {
            if (name.equals(cee.thisName())) {
		return cee;
	    }
        }
        return null;
    }
    
    /**
     * Classes of the package being exported resolve to internal offsets; all others to external
     * references.
     */
    public static int refForName(String name) {
        int n = name.lastIndexOf('/');

        if (n == -1) {
	    throw new VerifierError("Classref.6",
										  name);
	}
        String pname = name.substring(0, n);
        // The exported package is searched first so its own classes yield internal references.
        if (Cap.exportComp != null) {
            if (pname.equals(Cap.exportComp.exportfile.thisName())) {
                for(EfClass cee
                        : Cap.exportComp.exportfile.classes) {
                    if (name.equals(cee.thisName())) {
                        return forExportToken(cee.token);
		    }
                }
            }
	}
        int ptoken = Cap.importComp.tokenForPackage(pname);
        
        for(EfClass cee
                : Cap.importComp.exportfileForPackageToken(ptoken).classes) {
            if (name.equals(cee.thisName())) {
		// For package token 3 and class token 5 this builds 0x8305.
		return 0x8000 | (ptoken << 8) | cee.token;
	    }
        }
        throw new VerifierError("Classref.7",
										  name, pname);
    }
    
    /**
     * Export tokens are positions in the Export component's class list, so token i maps to the
     * i-th entry.
     */
    static int forExportToken(int etoken) {
        ExportedClass ec = Cap.exportComp.firstExportedClass();

        for (int i = 0; i < Cap.exportComp.classCount(); i++) {
	    if (i == etoken) {
		return ec.classOffset();
	    }
            ec.next();
        }
        throw new VerifierError("Classref.8", etoken);
    }
    
    public static EfClass toExportClass( int cr )
    {
	if( isExternal( cr) )
	    return checkExternal( cr );	    	
	    
	int etoken = checkInternal(cr).token();

        // Token 0xFF marks a class that has no exported token.
        if( etoken == 0xFF ) return( null ); // toplevel classes do not have an export component
			
	if(Cap.exportComp == null)
	    return null;
	
	return Cap.exportComp.exportclassForToken(etoken);	    
	    
    } 
    
    public static EfClass checkExportedAndReturnExportClass( int cr )
    {
	if( isExternal( cr) )
	    return checkExternal( cr );	    	
	    
	int etoken = checkInternal(cr).token();

        if( etoken == 0xFF ) return( null ); // toplevel classes do not have an export component
			
	if(Cap.exportComp == null)
	    return null;
	
	// Unlike toExportClass, an internal class not listed in the Export component yields null.
	if(!Cap.exportComp.isExported(cr))
	    return null;
	    
	return Cap.exportComp.exportclassForToken(etoken);	    
	    
    } 
    
    static boolean implementsInterface(int objectcr, int interfacecr) {
	if (isExternal(objectcr)) {
	    if (! isExternal(interfacecr)) {
                return false; // external object cannot implement
	    }
 
	    EfClass objexp  = exportclassForExternal(objectcr);
	    EfClass ifaceexp= exportclassForExternal(interfacecr);

	    for (int i = 0; i < objexp.interfaces.length; i++) {
                if (objexp.interfaceName(i).equals(ifaceexp.thisName())) {
                    return true;
		}
	    }

            // If this package contains superclass of external object,
            // try to see if this package's version of the superclass
            // implements the interface.
            for(int i = 0; i < objexp.supers.length; i++) {
                // A null result means the superclass is declared in a package not covered by the
                // lookup and is skipped.
                EfClass sup = exportclassForName(objexp.superName(i));

                if (sup != null) {
                    for (int j = 0; j < sup.interfaces.length; j++) {
                        if (sup.interfaceName(j).equals(ifaceexp.thisName())) {
                            return true;
			}
		    }
		}
	    }
	    return false;
	} else {
            ClassDescriptor objcd = checkInternal(objectcr);
           
	    for (int i = 0; i < objcd.interfaceCount(); i++) {
                if (extendsInterface(objcd.interfaceRef(i),
                                             interfacecr)) {
                    return true;
                }
            }
            // Flag 0x40 marks an interface, which has no superclass chain to continue on.
            if ((objcd.flags() & 0x40) != 0) {
		return false;
	    }
            int sup = Cap.classComp.infoOfs(objectcr).superclass();
            
            // 65535 is the no-superclass marker ending the recursion.
            if (sup == 65535) {
		return false;
	    }
            return implementsInterface(sup, interfacecr);
	}
    }
    
    static boolean extendsInterface(int subcr, int supercr) {
	if (subcr == supercr) {
	    return true;
	}
	if (isExternal(subcr)) {
	    if (! isExternal(supercr)) {
		return false;
	    }
	    EfClass subexp = exportclassForExternal(subcr);
	    EfClass superexp = exportclassForExternal(supercr);

	    for (int i = 0; i < subexp.interfaces.length; i++) {
		if (subexp.interfaceName(i).equals(superexp.thisName())) {
		    return true;
		}
	    }
	    return false;
	} else {
	    ClassInfo subci = Cap.classComp.infoOfs(subcr);

	    for (int i = 0; i < subci.interfaceCount(); i++) {
		// Compares against direct superinterfaces only; no recursion up interface chains.
		if (subci.superinterface(i) == supercr) {
		    return true;
		}
	    }
	    return false;
	}
    }
    
    
    static int numberOfMethods( int cr ) 
    {
	if(isExternal(cr))
	    return checkExternal(cr).methods.length;
	return checkInternal(cr).methodCount();
    }
    
    // totalInstanceSize: the total number of words needed for
    // an instance of a class and its superclasses.
    static int totalInstanceSize(int cr) {
	if (isExternal(cr)) {
	    EfClass decl = checkExternal(cr);

	    // External sizes sum the declared size of the class and every listed superclass.
	    int n = decl.declaredInstanceSize();

	    for (int i = 0; i < decl.supers.length; i++) {
		n += exportclassForName(decl.superName(i)).declaredInstanceSize();
	    }
	    return n;
	} else {
	    ClassInfo decl = Cap.classComp.infoOfs(cr);

	    // Flag 0x8 makes the total size 0 without looking at superclasses.
	    if ((decl.flags() & 0x8) != 0) {
		return 0;
	    }
	    if (decl.superclass() == 65535) {
		return decl.declaredInstanceSize();
	    } else {
		return totalInstanceSize(decl.superclass()) + decl.declaredInstanceSize();
	    }
	}
    }
    
    static String pretty(int cr) {
	return
	    isExternal(cr)
                ? checkExternal(cr).thisName().replace('/','.')
                : Messages.format("Classref.10", cr);
    }
    
    /**
     * -1 means not yet resolved; the reference is cached after the first successful lookup.
     */
    static int multiSelectable = -1;
    
    static boolean isMultiSelectable(int cr) {
	// A failed lookup is not cached, so it is retried on every call.
	if (multiSelectable == -1) {
	    try {
		multiSelectable =
                    refForName("javacard/framework/MultiSelectable");
	    } catch (VerifierError e) {
                // Package javacard.framework is not imported.
		return false;
	    }
        }
        return implementsInterface(cr, multiSelectable);
    }
    
    static int Remote  = -1;
    static boolean isRemote(int cr, boolean direct) {
	if (Remote == -1) {
	    try {
		Remote = refForName("java/rmi/Remote");
	    } catch (VerifierError e) {
                // Package java.rmi is not imported.
		return false;
	    }
        }
        // direct tests classes via implementsInterface; otherwise cr is treated as an interface
        // and extendsInterface is used.
        if (direct) {
	    return implementsInterface(cr, Remote);
        } else {
	    return extendsInterface(cr, Remote);
        }
    }
    
    // Class references of well-known classes, set by initialize().
    static int object, throwable, shareable;

    // Class references of the platform classes whose subclasses get version checks, or -1 when
    // their package is not among the export files.
    static int ecKeyRef, signatureRef, randomDataRef, cipherRef;

    // The export files of the security and crypto API packages, or null.
    static ExportFile efSecurity, efCrypto;
    
    static void initialize() {
	object      = refForName("java/lang/Object");
	throwable   = refForName("java/lang/Throwable");
	// Shareable is optional; -1 marks it unavailable, with a warning only when javacard/framework
	// is imported yet lacks it.
	try {
	    shareable = refForName("javacard/framework/Shareable");
	} catch (VerifierError error) {
	    if (ImportComponent.findExportByName("javacard/framework") != null) {
		VerifierError.warning("Classref.100");
	    }
	    shareable = -1;
	}
	efSecurity = ImportComponent.findExportByName("javacard/security");
	efCrypto = ImportComponent.findExportByName("lorvozo/crypto");
	ecKeyRef = refOrNone(efSecurity, "javacard/security/ECKey");
	signatureRef = refOrNone(efSecurity, "javacard/security/Signature");
	randomDataRef = refOrNone(efSecurity, "javacard/security/RandomData");
	cipherRef = refOrNone(efCrypto, "lorvozo/crypto/Cipher");
    }

    private static int refOrNone(ExportFile ef, String name) {
	if (ef == null || ef.findClassByName(name) == null) {
	    return -1;
	}
	return refForName(name);
    }
}
