/*
 * Checks the Header component and keeps what later checks need from it. verify reads the fixed
 * fields at offsets 0 to 6 and cross-checks the flag byte against the components VerifierTables
 * already holds. It then walks the sized package entry at offset 7 and, when the component count
 * is 2, the remote name after it. It sets shareable and hasRemote. Other checks call
 * markShareable, and checkShareable then compares that mark with the header flag, so verify must
 * run before checkShareable.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.classfile.DescriptorUtil;

/** Represents the Header component. */
final class ClassInfo extends SafePointer
{
	// fields
	private SafePointer remoteInfo;
	boolean hasRemote;
	private boolean shareableSet = false;
	boolean shareable;

	// compared with the package AID in the Header component
	private static byte[] headerSignature = {
	    (byte)0xa0, (byte)0x00, (byte)0x00, (byte)0x00,
	    0x62, 0x00, 0x01
	};

	ClassInfo(byte[] image)
	{
	    super(image, "Header");
	}

	final SizedComponent getBody()
	{
	    return new SizedComponent(slice(7));
	}

	final void verify()
	{
	    if (Verifier.verboseLevel >= 2) {
		Messages.println("Header.100");
	    }
	    if (readInt(0) != 0xdecaffed) {
		throw new VerifierException("HeaderComponent.1",
		    readInt(0));
	    }
	    if (readUnsignedByte(5) != 2) {
		throw new VerifierException("HeaderComponent.2",
		    readUnsignedByte(5));
	    }
	    // Byte 4 is stored in the shared VerifierTables.capCount before it is range-checked. Only
	    // 1 or 2 pass, and 2 means a remote part follows the package entry.
	    if ((VerifierTables.capCount = readUnsignedByte(4)) > 2 ||
		VerifierTables.capCount <= 0) {
		throw new VerifierException("HeaderComponent.3",
		    readUnsignedByte(4));
	    }
	    // Only the three low flag bits may be set: bit 1 gives shareable, bit 2 must match an
	    // export component being present and bit 4 an applet component.
	    if ((readUnsignedByte(6) & ~7) != 0) {
		throw new VerifierException("HeaderComponent.4",
		    readUnsignedByte(6));
	    }
	    if (((readUnsignedByte(6) & 2) == 0) !=
		(VerifierTables.exportComponent == null)) {
		// Export component must be present if and only if
		// the header has the export flag set.
		throw new VerifierException("HeaderComponent.5");
	    }
	    if (((readUnsignedByte(6) & 4) == 0) !=
		(VerifierTables.applet == null)) {
		// Applet component must be present if and only if
		// the header has the applet flag set.
		throw new VerifierException("HeaderComponent.6");
	    }
	    shareable = (readUnsignedByte(6) & 1) != 0;
	    SizedComponent body = getBody();
	    // A package entry that differs from headerSignature is accepted only when an import
	    // component exists.
	    if (!CodeChecker.matchesBytes(body, headerSignature) &&
		(VerifierTables.importComponent == null)) {
		throw new VerifierException("HeaderComponent.7");
	    }
	    int packageName;
	    if ((packageName = body.readUnsignedByte(2)) < 5 || packageName > 16) {
		throw new VerifierException("HeaderComponent.8",
		    packageName);
	    }
	    // Example: with a 7-byte AID the package entry spans offsets 7 to 16, so the remote part
	    // starts at 7 + 3 + 7 = 17. Its first byte is the name length and the name bytes follow.
	    if (VerifierTables.capCount == 2) {
		// There should be a remote part.
		remoteInfo = slice(7 + 3 + body.readUnsignedByte(2));
		int remotePackageName;
		if ((remotePackageName = readRemoteLength()) > 0) {
		    // Verify remote package name.
		    if (!DescriptorUtil.isValidPackage(readRemoteName())) {
			throw new VerifierException("RemoteInfoError.1",
			    readRemoteName());
		    }
		    hasRemote = true;
		}
		if (!remoteInfo.slice(readRemoteLength() + 1).atEnd()) {
		    throw new VerifierException("HeaderComponent.9");
		}
	    }
	    else {
		// Should be the end of component.
		if (!body.slice(3 + body.readUnsignedByte(2)).atEnd()) {
		    throw new VerifierException("HeaderComponent.9");
		}
	    }
	}

	private int readRemoteLength()
	{
	    return remoteInfo.readUnsignedByte(0);
	}

	public final String readRemoteName()
	{
	    // Copies the length-prefixed name bytes and decodes them with the platform default
	    // charset.
	    byte[] image = new byte[readRemoteLength()];
	    for (int i = 0; i < image.length; i++) {
		image[i] = (byte)remoteInfo.readUnsignedByte(i + 1);
	    }
	    return new String(image);
	}

	final void markShareable()
	{
	    shareableSet = true;
	}

	final void checkShareable()
	{
	    // Only a mismatch matters: marked but not flagged throws, while flagged but never marked
	    // only goes to VerifierException.report.
	    if (shareableSet != shareable) {
		if (shareableSet) {
		    throw new VerifierException("HeaderComponent.10");
		}
		else {
		    VerifierException.report("HeaderComponent.11");
		}
	    }
	}
}
