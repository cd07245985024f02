package com.sun.javacard.offcardverifier;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AppletComponent extends Safeptr {
    private Hashtable<ClassDescriptor, AppletInfo> appletsInCap = new Hashtable<ClassDescriptor,AppletInfo> ();
    /**
     * Counted during verifyApplet, so it is meaningful only after verify() has walked every
     * applet.
     */
    int multiSelectableAppletCount = 0;

    AppletComponent(byte[] buffer) {super(buffer, "Applet");}

    public int count() {return u1(0);}
    public AppletInfo appletInfo() {return new AppletInfo(offset(1));}

    void verify() {
	if (Verifier.verbose >= 2) Messages.println("AppletComponent.100");
	Vector<AppletInfo> aids = new Vector<AppletInfo>();
	AppletInfo ai = appletInfo();
	// Walks applet entries back to back; each entry's length comes from its own AID length byte.
	for (int i = count(); i > 0; i--) {
	    verifyApplet(ai, aids);
	    ai = ai.next();
	}

        // Verifies that if there is a multiselectable applet class, every
        // applet class is multiselectable.
        if ((multiSelectableAppletCount != 0) && (multiSelectableAppletCount != count())) {
             throw new VerifierError("AppletComponent.8");
        }
	// After count() entries the pointer must sit exactly at the component end; leftover bytes are
	// rejected.
	if (!ai.atComponentEnd())
	    throw new VerifierError("AppletComponent.1");
    }

    /**
     * install takes (byte[], short, byte) and returns void.
     */
    static private TypeMethod installMethodType =
	new TypeMethod(Type.ByteArray, Type.Short, Type.Byte, Type.Void);
    private void verifyApplet(AppletInfo ai, Vector<AppletInfo>aids) {
	// Validity is checked first so that the 5-byte RID comparison below stays within the AID.
	if (!AID.isValid(ai))
	    throw new VerifierError("AppletComponent.3", ai.AID_length());
	if (!AID.sameRID(ai, Cap.headerComp.thisPackage()))
	    throw new VerifierError("AppletComponent.4");
	// An applet AID must share the package RID yet differ from the package AID itself.
	if (AID.same(ai, Cap.headerComp.thisPackage()))
	    throw new VerifierError("AppletComponent.6");
	// Rejects duplicate applet AIDs within this CAP file; aids holds those already verified.
	for (AppletInfo ai2 : aids) {
	    if (AID.same(ai, ai2))
		throw new VerifierError("AppletComponent.7",
			     AID.pretty(ai));
	}
	aids.add(ai);

	ClassAndMethodDescriptor install_method_cmd =
	    Methodref.checkInternalStaticRef(ai.installMethod());
	TypeMethod t =
	    TypeMethod.parseCap(
		        Cap.typeDescr.at(install_method_cmd.methodDescr.type()));
	if (!t.equals(installMethodType))
	    throw new VerifierError("AppletComponent.2", t);
	if (!Classref.isSubclass(install_method_cmd.classDescr.thisClass(),
                                 Classref.refForName("javacard/framework/Applet")))
	    throw new VerifierError("AppletComponent.5");
	if (Classref.isMultiSelectable(install_method_cmd.classDescr.thisClass()))
            multiSelectableAppletCount++;
	// Keyed by descriptor object; lookups below compare thisClass() rather than relying on
	// descriptor identity.
	appletsInCap.put(install_method_cmd.classDescr, ai);
    }

    /** Returns true if cd describes one of the applet classes
     * of the CAP file.
     */
    public boolean isAppletClass(ClassDescriptor cd) {
	Enumeration en = appletsInCap.keys();
	while (en.hasMoreElements()) {
	    ClassDescriptor k = (ClassDescriptor) en.nextElement();
	    // Linear scan matching on class offset, so two distinct descriptors for the same class
	    // still match.
	    if (k.thisClass() == cd.thisClass()) {
		return true;
	    }
	}
	return false;
    }

    /** If cd is the descriptor of an applet class, this
     * function returns its applet info so that we may get
     * access to the applet AID.
     * Otherwise, we return null.
     */
    public AppletInfo getAppletInfoForClass (ClassDescriptor cd) {
        Enumeration en = appletsInCap.keys();
        while (en.hasMoreElements()) {
            ClassDescriptor k = (ClassDescriptor) en.nextElement();
            if (k.thisClass() == cd.thisClass()) {
                return appletsInCap.get(k);
            }
        }
        return null;
    }

    /* This function returns true IFF the method mdesc is the
     * install method of some applet in the package being verified.
     */
    public boolean isInstallMethod(MethodDescriptor mdesc) {
	// Matches by method offset against every applet's install method reference.
	int method_off = mdesc.methodOffset();
	int n = count();
	AppletInfo ai = appletInfo();
	for (int i = 0; i < n; i++) {
	    if (ai.installMethod() == method_off)
		return true;
	    ai = ai.next();
	}
	return false;
    }

}
