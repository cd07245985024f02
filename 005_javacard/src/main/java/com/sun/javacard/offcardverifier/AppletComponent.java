package com.sun.javacard.offcardverifier;

import java.util.Enumeration;
import java.util.Vector;

final class AppletComponent extends SafePointer {

    /**
     * Construct an AppletComponent from a component.
     *
     * @param component byte[]. Underlying array of Applet component.
     */
    AppletComponent(byte[] component) {
        super(component, "Applet");
    }

    /* Expected type of install(): (byte[], short, byte)void. */
    private static MethodSignature appletSignature =
	new MethodSignature(VerifierType.BYTE_ARRAY, VerifierType.SHORT,
			    VerifierType.BYTE, VerifierType.VOID);

    /**
     * Holds number of multi-selectable applets.
     */
    private int appletCount = 0;

    /**
     * Check top-level Applet component structure.
     */
    final void verifyApplets() {
        /* Report progress. */
	if (Verifier.verboseLevel >= 2)
            Messages.println("AppletComponent.100");

	/* 'first' walks the Applet table entry by entry.
	   Store already encountered Applets for quick checks. */
        Vector seenApplets = new Vector();
	// Entries start after the count byte at offset 0.
	ConstantPoolComponent first = new ConstantPoolComponent(slice(1));
	int entryCnt = readUnsignedByte(0); // number of Applets.
	while (entryCnt > 0) {
	    verifyAppletEntry(first, seenApplets);
	    // Each entry is one AID length byte, that many AID bytes, then a two-byte install
	    // reference, so the next entry starts 3 + length bytes on. For example, a 7-byte AID moves
	    // the next entry to offset 10.
	    first = new ConstantPoolComponent
		(first.slice(3 + first.readUnsignedByte(0)));
	    entryCnt--;
	}

	// A zero count means no applet class is multi-selectable. Otherwise every applet class must be
	// multi-selectable, so the count must equal the entry count in byte 0.
	if (appletCount != 0)
	    if (appletCount != readUnsignedByte(0))
		throw new VerifierException("AppletComponent.8");

	// After the last entry the pointer must sit exactly at the end. Trailing bytes are rejected.
	if (!first.atEnd())
	    throw new VerifierException("AppletComponent.1");
    }

    /**
     * Check single Applet entry.
     *
     * @param first ConstantPoolComponent. Applet entry to check.
     * @param seenApplets Vector. Applets seen in component.
     */
    private void verifyAppletEntry(ConstantPoolComponent first,
				   Vector seenApplets) {
	int index;		// new Applet to look at.
	boolean cmp;		// two AID prefixes equality.

	if (!CodeChecker.isValidLength(first))
	    throw new VerifierException("AppletComponent.3",
					first.readUnsignedByte(0));

	/* Applet AID must share its first five bytes with the package AID. */
	ComponentProvider packageAid = VerifierTables.header.getBody();
	SafePointer appletBytes = first.getComponent();
	SafePointer packageBytes = packageAid.getComponent();
	cmp = true;
	for (int i = 0; i < 5; i++)
	    if (appletBytes.readByte(i) != packageBytes.readByte(i)) {
		cmp = false;
		break;
	    }
	if (!cmp)
	    throw new VerifierException("AppletComponent.4");

	/* Applet AID must differ from the package AID. */
	if (CodeChecker.sameSignature(first, VerifierTables.header.getBody()))
	    throw new VerifierException("AppletComponent.6");

	/* Check duplicates. */
	for (Enumeration e = seenApplets.elements(); e.hasMoreElements();)
	    if (CodeChecker.sameSignature
		(first, (ConstantPoolComponent) e.nextElement()))
		throw new VerifierException("AppletComponent.7",
					    CodeChecker.formatHex(first));
	// The entry is added only after the duplicate scan, so it is never compared with itself.
	seenApplets.add(first);

	/* Look at install method. */
	index = first.readUnsignedShort(1
					+ first.readUnsignedByte(0));

        /* Get the MethodInfo of install() and check access flags. */
	ResolvedRef install = CodeChecker.findMethod(index);
	// Bit 8 of the access flags is the bit the constant pool check treats as static. An install()
	// without it is rejected.
	if ((install.memberInfo.readUnsignedByte(1)
	     & 8) == 0)
	    throw new VerifierException ("Methodref.2", index);

	/* Check install signature. */
	MethodSignature signature = MethodSignature.fromTypeComponent
	    (VerifierTables.constantTags.slice
	     (install.memberInfo.readUnsignedShort(4)));
	if (!signature.equals(appletSignature))
	    throw new VerifierException("AppletComponent.2",
					signature);

	/* Check install is defined, directly or indirectly, in a
	   subclass of Applet. */
	if (!ClassRegistry.isSubclassOf(install.ownerRef.readUnsignedShort(2),
					ClassRegistry.lookupClassToken("javacard/framework/Applet")))
	    throw new VerifierException("AppletComponent.5");

	/* Count applets whose class is multi-selectable. */
	if (ClassRegistry.isMultiSelectable
	    (install.ownerRef.readUnsignedShort(2)))
	    appletCount++;
    }
}
