package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfNames;

/*
  header_info {
  u4 magic
  u1 minor_version
  u1 major_version
  u1 flags
  package_info this_package
  }
*/

/**
 * This class functions in the Verifier system
 * as the container for member functions that
 * verify the Header component and responds
 * to requests for information for members
 * of that component.
 */
public class HeaderComponent extends Safeptr {
	
	/**
	 * MINOR_VERSION and MIN_MINOR_VERSION bound the accepted minor versions to 1 through 2.
	 */
	static final int MAGIC_NUMBER = 0xdecaffed;
	static final int MINOR_VERSION = 2;
	static final int MIN_MINOR_VERSION = 1;
	static final int MAJOR_VERSION = 2;
	Safeptr packageNameInfo;
	boolean hasName;
	private boolean useInts = false;
	boolean supportInts;
	
	private static byte[] AID_java_lang = {(byte) 0xa0, 0x00, 0x00, 0x00, 0x62, 0x00, 0x01};
	
	HeaderComponent(byte[] contents) {
		super(contents, "Header");
	}
	
	// information in the Header component of the cap file
	int magic() {
		return s4(0);
	}
	
	int minorVersion() {
		return u1(4);
	}
	
	int majorVersion() {
		return u1(5);
	}
	
	int flags() {
		return u1(6);
	}
	
	public PackageInfo thisPackage() {
		return new PackageInfo(offset(7));
	}
	
	void verify() {
		if (Verifier.verbose >= 2) {
			Messages.println("Header.100");
		}
		
		if (magic() != MAGIC_NUMBER)
			throw new VerifierError("HeaderComponent.1", magic());
		
		if (majorVersion() != MAJOR_VERSION)
			throw new VerifierError("HeaderComponent.2", majorVersion());
		
		// Stored before the range check because the Descriptor and Export logic elsewhere reads
		// this version.
		Cap.capMinorVersion = minorVersion();
		
		if (Cap.capMinorVersion > MINOR_VERSION || Cap.capMinorVersion < MIN_MINOR_VERSION)
			throw new VerifierError("HeaderComponent.3", minorVersion());
		
		// Only the three low flag bits are defined: 0x1 ints, 0x2 exports, 0x4 applets.
		if ( (flags() & 0xf8) != 0)
			throw new VerifierError("HeaderComponent.4", flags());
		
		// consistency of exports with export flag
		if (((flags() & 0x2) == 0) != (Cap.exportComp == null))
			throw new VerifierError("HeaderComponent.5");
		
		// consistency of applets with applet flag
		if (((flags() & 0x4) == 0) != (Cap.appletComp == null))
			throw new VerifierError("HeaderComponent.6");
		
		supportInts = (flags() & 1) != 0;
		
		PackageInfo pi = thisPackage();
		// Every package except java.lang must import something, at least java.lang.
		if (!AID.same(pi, AID_java_lang)) {
			if (Cap.importComp == null)
				throw new VerifierError("HeaderComponent.7");
		}
		
		int aid_len = pi.AID_length();
		
		// An AID must be between 5 and 16 bytes long.
		if (aid_len < 5 || aid_len > 16)
			throw new VerifierError("HeaderComponent.8", aid_len);

        // Only minor version 2 carries a package name after package_info: a length byte followed
        // by that many name bytes. The component must end right after it.
        if (Cap.capMinorVersion == 2) {		
			packageNameInfo = offset(7 + pi.length());
			int namesize = getPackageNameLength();
			if (namesize > 0) {
			   if (! EfNames.validPackageName(getPackageName())) {
					throw new VerifierError("RemoteInfoError.1",
					                       getPackageName());
			   } 
			   hasName = true;
			}
			
			if (! packageNameInfo.offset(nameDataSize()).atComponentEnd())
				throw new VerifierError("HeaderComponent.9");

		} else {
			if (! pi.offset(pi.length()).atComponentEnd())
				throw new VerifierError("HeaderComponent.9");
		}
	}

	public int getPackageNameLength() {	
		return packageNameInfo.u1(0);
	}
	
	public String getPackageName()
	{
		byte[] b = new byte[getPackageNameLength()];
		
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) packageNameInfo.u1(1 + i);
		
		// Decoded with the platform default charset.
		return new String(b);
	}
	
	public boolean isHasName() {
		return hasName;
	}

	/**
	 * The public packages of the CAP file: in the compact format, the one package of the
	 * header.
	 */
	public PackageInfo[] getPublicBundlePackages() {
		return new PackageInfo[] {thisPackage()};
	}

	public int getPublicPackageNumber() {
		return getPublicBundlePackages().length;
	}

	/** The name of the public package at index, which the compact format holds for index 0. */
	public String getPublicBundlePackageName(int index) {
		return (index == 0 && hasName) ? getPackageName() : "";
	}

	public int getPublicBundlePackageNameLength(int index) {
		return getPublicBundlePackageName(index).length();
	}

	public int nameDataSize() {
		return getPackageNameLength() + 1;
	}
	
	void useInts() {
		useInts = true;
	}
	
	/**
	 * Call only after every int use has been recorded through useInts, otherwise an undeclared use
	 * can go undetected.
	 */
	void checkIntFlag() {
		if (useInts != supportInts) {
			if (useInts) {
				throw new VerifierError("HeaderComponent.10");
			} else {
				// int support declared but unused: only a warning
				VerifierError.warning("HeaderComponent.11");
			}
		}
	}
}
