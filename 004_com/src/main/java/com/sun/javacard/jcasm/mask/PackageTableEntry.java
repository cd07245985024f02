/*
 * Collects what the mask needs about one package and turns it into ROM objects written as hex
 * text. Callers set the package's AID reference, applets, name, static reference field count and
 * four component locations. addToMask then emits the applet reference array, the package name byte
 * array and finally the package entry object. Each of these advances the shared ROM address and is
 * registered with the object manager for a reference. addPackageLocInfoToMask later writes the
 * component location structure into a buffer the caller supplies.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;

class PackageTableEntry {
    /**
     * Byte size of the component location structure this entry writes: four components, each a
     * 32-bit location plus a 16-bit size (4 × 6 = 24), or a 16-bit location and size (4 × 4 = 16).
     */
    int PACKAGE_LOCATION_INFORMATION_SIZE;
    /**
     * Next free slot in applets; setAppletInformation advances it, so it may be called at most
     * appletCount times.
     */
    int appletIndex = 0;
    PackageTableEntry(JCPackage packageInfo) {
	if (Main.FLAG_32_BIT) {
	    PACKAGE_LOCATION_INFORMATION_SIZE = 24;
	} else {
	    PACKAGE_LOCATION_INFORMATION_SIZE = 16;
	}
	this.packageInfo = packageInfo;
	PackageIdentifier pid = packageInfo.getIdentifier();
	this.pkgMinor = pid.getMinorVersion();
	this.pkgMajor = pid.getMajorVersion();
	appletCount = packageInfo.appletCount();
	// With no applets the array stays null and addAppletInfoArrayToMask writes nothing.
	if (appletCount > 0)
	    applets = new AppletInfo[appletCount];
	// One slot per component id 0 to 3 (class, method, static field, export);
	// addPackageLocInfoToMask reads all four, so each must be set before it runs.
	componentInfoReference = new ComponentLocInfo[4];
    }

    void setStaticRefFieldCount(int staticRefFieldCount) {
	this.staticRefFieldCount = staticRefFieldCount;
    }

    void setAppletInformation(AppletDeclarator ad) {
	byte[] aid = ad.getAid().toByteArray();
	JCMethod method = ad.resolve();
	int relocAddr = method.getRelocAddr();
	// Addresses above 0x7fff do not fit a positive 16-bit value, so the method's exported
	// reference is used instead.
	if (relocAddr > 0x7fff) {
	    relocAddr = CrefOutputFormatter.exportedRefManager.getExportedReference(method);
	}
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/* AID for Applet in package "
				+ packageInfo.getName() + " */" + Msg.eol);
	// Emits the applet AID as a byte array plus a movable AID object and keeps the reference to
	// the object.
	int aidReference = PackageTableManager.createAIDObject(aid, true);
	applets[appletIndex] = new AppletInfo(aidReference, relocAddr);
	appletIndex++;
    }

    void setPkgNameInfo(byte[] packageName) {
	pkgNameLength = packageName.length;
	pkgName = packageName;
    }

    void setPackageComponentLocation (int componentId, int compLocRef, 
				      int compSize) {
	componentInfoReference[componentId] =  new ComponentLocInfo(compLocRef, compSize);
    }

    void addAppletInfoArrayToMask() {
	if (appletCount > 0) {
	    // Reference array layout is a 10-byte header then one 2-byte reference per applet; for
	    // example, 3 applets give 10 + 3 × 2 = 16 bytes.
	    byte[] dataArray = new byte[PackageTableManager.REF_ARRAY_HEADER_SIZE + appletCount * PackageTableManager.REF_SIZE];
	    for (int i = 0, j = 0; i < appletCount; i++, j += PackageTableManager.REF_SIZE) {
		// Each applet's own object is added here, before the array's address is read below, so
		// those objects lie ahead of the array in ROM; the returned reference is stored high byte
		// first.
		int val =  applets[i].addToMask();
		dataArray[j + PackageTableManager.REF_ARRAY_HEADER_SIZE] = (byte)(val >> 8);
		dataArray[j + PackageTableManager.REF_ARRAY_HEADER_SIZE + 1] = (byte) val;
	    }
	    // The header fills bytes 0 to 9 only, so it leaves the references written from offset 10
	    // intact.
	    PackageTableManager.createRefArrayObjectHeader(dataArray, appletCount,
						      PackageTableManager.JCRE_CONTEXT,
						      PackageTableManager.appletEntryClassOffset,
						      PackageTableManager.appletEntryPkgId);
	    int currentRomAddr =  CrefOutputFormatter.cof.currentRomAddr;
	    CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol + "/* Applet Table Information for " + packageInfo.getName() +  "@" + Msg.toAddressString(currentRomAddr) + " */" + Msg.eol);
	    for (int i = 0; i < dataArray.length; i++) {
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(dataArray[i]) +", ");
		// Breaks the hex dump after every twelfth byte.
		if (i % 12 == 11) {
		    CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol);
		}
	    }
	    // Registers the array at the address captured before its bytes were emitted, then moves
	    // the ROM address past it.
	    appTableRef = CrefOutputFormatter.objectManager.addObject(currentRomAddr);	    

	    CrefOutputFormatter.cof.currentRomAddr += dataArray.length;
	}
    }

    void addNameArrayToMask() {
	// An empty or unset name emits nothing and leaves nameArrayRef at 0 in the package entry.
	if (pkgNameLength > 0) {
	    int currentRomAddr =  CrefOutputFormatter.cof.currentRomAddr;
	    // Byte array object made of a 7-byte header plus the name bytes.
	    byte[] dataArray =
		PackageTableManager.createByteArrayObject((short)pkgNameLength, pkgName, 
					   PackageTableManager.JCRE_CONTEXT,
					   false);
	    CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol + "/* Package name array object for " + packageInfo.getName() +  "@" + Msg.toAddressString(currentRomAddr) + " */" + Msg.eol);
	    for (int i = 0; i < dataArray.length; i++) {
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(dataArray[i]) +", ");
		if (i % 12 == 11) {
		    CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol);
		}
	    }
	    nameArrayRef =  CrefOutputFormatter.objectManager.addObject(currentRomAddr);
	    CrefOutputFormatter.cof.currentRomAddr += dataArray.length;
	}
    }
    
    int addToMask() {
	// Both arrays are emitted first so that appTableRef and nameArrayRef already hold their
	// references when the entry fields are written.
	addAppletInfoArrayToMask();

	addNameArrayToMask();
	// size totals the entry: 5 header bytes, 2 each for AID, imported packages, applet table, name
	// array, static reference count, import count, applet count and name length, plus 4 for the
	// versions, 25 bytes in all.
	int size = 0;
	// Five bytes, exactly the simple object header size.
	byte []dataArray = new byte[PackageTableManager.REF_ARRAY_HEADER_SIZE/2];
	PackageTableManager.createSimpleObjectHeader(dataArray,  
						     PackageTableManager.packageEntryClassRef, 
						     PackageTableManager.JCRE_CONTEXT,
						     false, 
						     PackageTableManager.pkgEntryPkgId);
	int currentRomAddr =  CrefOutputFormatter.cof.currentRomAddr;
	size = dataArray.length;
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol + "/* Package Table entry for "
				+ packageInfo.getName() +  "@" + Msg.toAddressString(currentRomAddr) 
				+ " */ " + Msg.eol);
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(dataArray, ", ") +",/*Header*/" + Msg.eol);

	// References are written high byte first.
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)(pkgAID>> 8)) + " ,") ;
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)(pkgAID)) + " , /*AID reference*/") ;
	   
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol );

	size += 2;
	// Imported package info is always written as two zero bytes.
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) 0x00) + " ,");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) 0x00) + " , /*imported packages info*/")	; 
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol);

	size += 2;
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) (appTableRef >> 8)) + " , ");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) appTableRef) + " , /*applet table ref*/");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol );

	size += 2;
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)(nameArrayRef >> 8)) + " ,");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) nameArrayRef) + " , /*Package Name Object Ref*/");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol );
	
	size += 2;

	// Each version, and below it the import count, applet count and name length, is written as its
	// low byte followed by a zero byte, so only values up to 255 are kept.
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)pkgMinor) + ", " + "0x00, ");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)pkgMajor) + ", " + "0x00, ");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(" /*Minor and Major versions*/" + Msg.eol);

	size += 4;

	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte)(staticRefFieldCount >> 8)) + " ,");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) staticRefFieldCount) + " , /*Static ref field count*/");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol );

	size += 2;

	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) importCount) + ", " + "0x00, ");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(" /*import count*/" + Msg.eol);

	size += 2;

	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) appletCount) + ", " + "0x00, ");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/*applet count*/" + Msg.eol);
	size += 2;
    
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString((byte) pkgNameLength) + ", " + "0x00, ");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/*Package Name Length*/" + Msg.eol);
	size += 2;
    // The entry is registered at the address where its header text begins, which is unchanged
    // since it was captured above.
    int ref =  CrefOutputFormatter.objectManager.addObject(CrefOutputFormatter.cof.currentRomAddr);
	CrefOutputFormatter.cof.currentRomAddr += size;
	return ref;		
    }

    /**
     * Records the given address as this package's component table location, which
     * createAndAddPackageLocTable later lists in the main location table, and returns the bytes
     * written so the caller can advance its address.
     */
    int addPackageLocInfoToMask (StringBuffer sb, int compInfoTableAddress) {
		this.comInfoTableAddress = compInfoTableAddress;
		sb.append("/* Component Location Structure for " + packageInfo.getName() + " @" + Msg.toAddressString(comInfoTableAddress) + " */"+ Msg.eol);
		if (Main.FLAG_32_BIT) { 
	    	for (int i = 0; i < 4; i++) {
				sb.append(Msg.to32BitHexString(componentInfoReference[i].compLocation));
				sb.append(Msg.to16BitHexString(componentInfoReference[i].compSize));
				sb.append(Msg.eol);
	    	}
		} else {
	    	for (int i = 0; i < 4; i++) {
				sb.append(Msg.to16BitHexString(componentInfoReference[i].compLocation));
				sb.append(Msg.to16BitHexString(componentInfoReference[i].compSize));
				sb.append(Msg.eol);
	    	}
		}
	return PACKAGE_LOCATION_INFORMATION_SIZE;		
    }

   // Data
    static final int importedPkgsArrayRef = 0;
    /**
     * Written into every package entry as the import count.
     */
    static final int importCount = 0;


    int staticRefFieldCount;	// count of static reference fields in the package


    // applet info
    int appletCount;
    int pkgNameLength;
    /**
     * Raw name bytes; pkgNameLength mirrors their length.
     */
    byte[] pkgName;

    /**
     * References to the emitted applet and name arrays; they stay 0 when those arrays are skipped.
     */
    int appTableRef = 0;
    int nameArrayRef = 0;

    JCPackage packageInfo;	// package for which this info to be put
				// into target mask

    
    int pkgAID;
    // Component Info reference
    int	comInfoTableAddress;

    ComponentLocInfo [] componentInfoReference;
    AppletInfo[] applets;

    // Version info
    int pkgMinor;
    int pkgMajor;
}
