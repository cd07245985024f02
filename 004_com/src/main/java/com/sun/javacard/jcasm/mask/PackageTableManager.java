/*
 * Builds the runtime package tables of a mask image as C-style hex text. Packages are registered
 * with addPackage into a static table of up to 33 entries. createAndAddPackageTableInfo then
 * resolves the needed class offsets, emits AID objects for each package and its applets into ROM,
 * and writes the applet package context table and the main package table into EEPROM.
 * createAndAddPackageLocTable writes each package's component location structure and an index of
 * their addresses. The static header builders encode simple objects, byte arrays and reference
 * arrays from class offsets that setClassAddrresses must have recorded beforehand.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.util.Enumeration;

/**
 * Mask 'internal'  package table manager
 */

class PackageTableManager {

    // Constants
    private static final byte TYPE_SIMPLE_OBJECT = 32;
    // MSB is array indicator. 0 = Not an ArrayType object
    private static final byte TYPE_BYTE_ARRAY = (byte) (128);
    /**
     * Top three bits set (224), which reads as a negative byte.
     */
    private static final byte TYPE_REFERENCE_ARRAY = (byte) (128 + 64 + 32);
    protected static final byte JCRE_CONTEXT = 0; // JCRE Context

    public static final int MAX_AID_SIZE = 16;
    /**
     * Fixed slot count of the package table and of the location table; unused slots are written as
     * zeros.
     */
    public static final int PACKAGE_MAX = 33; 
    /**
     * Slot count of the applet package context table.
     */
    public static final int APPLET_PACKAGE_MAX = 16;
    public static final String SINGLE_BYTE_FILLER = "0x00, "; // byte value
    // Component Ids
    public static final int CLASS_COMPONENT = 0;
    public static final int METHOD_COMPONENT = 1;
    public static final int STATIC_FIELD_COMPONENT = 2;
    public static final int EXPORT_COMPONENT = 3;
    /**
     * 5-byte simple object header plus a 2-byte reference to the AID byte array.
     */
    private static final int AID_OBJECT_SIZE = 7;	// # of bytes in an AID object

    /**
     * Also used halved as the 5-byte simple object header size.
     */
    protected static final int REF_ARRAY_HEADER_SIZE = 10;	// # of bytes in a reference array header

    protected static final int REF_SIZE = 2;


    // Class References, Offsets
    static int byteClassOffset;
    static int refClassOffset;

    static int VMArrayImplementationPkg;  // package conteining array types
				     // e.g. byte[], short[], Object[] etc.

    static int AIDClassOffset;
    static int AIDClassPkgId;

    protected static int packageEntryClassRef;
    static int pkgEntryPkgId;

    // AppletEntry Class References
    protected static int appletEntryClassOffset;
    protected static int appletEntryPkgId;

    // Package Table
    static int packageTableReference;
    // Package context table
    static int packageContextTableReference;
    
    RomMask rommask;

    // Package list
    static PackageTableEntry[] packages;

    /**
     * Number of filled slots; entries are stored densely from slot 0.
     */
    int packageCount = 0;
    int currentPackageEntryCount = 0;

    int packageLocTableAddress;
    
    // package index of each applet package context
    static byte []appletPkgContextTable;
    /**
     * Main package table bytes: a reference array header plus 33 references.
     */
    private static byte[] targetPackageMgrTable;

    /**
     * Collects EEPROM table text; createPackageTable copies all of it into the initialized arrays,
     * so anything appended afterwards is not included.
     */
    protected static StringBuffer packageTableManagerBuffer;


    /**
     * Construct the object and initialze internal variables
     */
    PackageTableManager() {
	// Constructing resets the shared static tables, so a new manager discards packages registered
	// through an earlier one.
	this.packageEntryClassRef = 0;
	appletPkgContextTable = new byte[APPLET_PACKAGE_MAX];
	packages = new PackageTableEntry[PACKAGE_MAX];
	packageTableManagerBuffer = new StringBuffer();
	for (int i = 0; i < APPLET_PACKAGE_MAX; i++) {
	    // -1 marks an empty slot, and unused slots are emitted with this value.
	    appletPkgContextTable[i] = -1; // empty slot
	}
    }

    PackageTableEntry addPackage(JCPackage packageInfo) {
	PackageTableEntry pte = new PackageTableEntry(packageInfo);
	// Reports error cref.5 once all 33 slots are in use.
	if (packageCount >= PACKAGE_MAX) {
	    Msg.error("cref.5", null);
	    Main.printStatus();
	}
	packages[packageCount] = pte;
	packageCount++;
	return pte;
    }

    PackageTableEntry getPackageEntry(JCPackage packageInfo) {
	// Matches by JCPackage.equals; returns null when no entry matches.
	for (int i = 0; i < PACKAGE_MAX; i++) {
	    if (packages[i] != null) {
		if (packages[i].packageInfo.equals(packageInfo)) {
		    return packages[i];
		}
	    }
	}
	return null;
    }

    void addAppletPackageContext(int pkgIndex) {
	int i;
	// Uses the first empty slot; the package index is stored as a byte.
	for (i = 0; i < APPLET_PACKAGE_MAX; i++) {
	    if (appletPkgContextTable[i] == -1) {
		appletPkgContextTable[i] = (byte) pkgIndex;
		break;
	    }
	}
	// The loop ended without finding a free slot, so error cref.6 is reported.
	if (i >= APPLET_PACKAGE_MAX) {
	    Msg.error("cref.6", null);
	    Main.printStatus();
	}
    }

    /**
     * Returns the slot index holding packageId, or -1 when it is absent.
     */
    byte getPkgContextForIndex(int packageId) {
	for (byte i = 0; i < appletPkgContextTable.length; i++) {
	    if (appletPkgContextTable[i] == packageId) {
		return i;
	    }
	}
	return -1;
    }


    /**
     * Returns the ROM location recorded for one component of a package, or 0 when the package is
     * not registered.
     */
    static int getCompBaseAddress(JCPackage _package, int componentId) {
	for (int i = 0; i < PACKAGE_MAX; i++) {
	    PackageTableEntry pte = packages[i];
	    if (pte != null && pte.packageInfo.equals(_package)) {
		return pte.componentInfoReference[componentId].compLocation;
	    }
	}
	return 0;
    }


    /**
     * Emits an AID as two ROM objects, a byte array of the AID bytes and a 7-byte AID object
     * pointing to it, and returns the AID object's reference. For a 5-byte AID at address A, the
     * array takes 7 + 5 = 12 bytes, the object sits at A + 12 and the ROM address ends at A + 19.
     */
    protected static int createAIDObject(byte []aid, boolean canMove) {
	int startAddr = CrefOutputFormatter.cof.currentRomAddr;
	byte[] aidArray = createByteArrayObject((short) aid.length, aid, JCRE_CONTEXT, false);

	int aidArrayRef = CrefOutputFormatter.objectManager.addObject(startAddr); 
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/* AID Array @" 
			+ Msg.toAddressString(startAddr) +  " */");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(aidArray, ", ") + "," + Msg.eol);

	startAddr += aidArray.length; // update startAddr
	byte[] aidObject = new byte[AID_OBJECT_SIZE];
	PackageTableManager.createSimpleObjectHeader(aidObject, AIDClassOffset,
						     JCRE_CONTEXT, 
						     canMove, 
						     AIDClassPkgId);
	// add AID array reference
	aidObject[5] = (byte) (aidArrayRef >> 8); 
	aidObject[6] = (byte) aidArrayRef; 
	
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/* AID Object @" 
					 + Msg.toAddressString(startAddr) +  " */");
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.toHexString(aidObject, ", ") + "," + Msg.eol);
	int ref = CrefOutputFormatter.objectManager.addObject(startAddr); 
	startAddr += AID_OBJECT_SIZE; // update startAddr
	CrefOutputFormatter.cof.currentRomAddr = startAddr;

	return ref;
    }

    /**
     * Looks up the class symbols the headers need and records their relocation addresses and
     * package ids; a package id is the package's index in the package directory.
     */
    void setClassAddrresses() {

        // Byte Array
	JCClass byteClass = rommask.classSymbolTable.get("[B");
	byteClassOffset = byteClass.getRelocAddr();
	
	VMArrayImplementationPkg =
	    CrefOutputFormatter.cof.packageDirectory.indexOf(byteClass.getParentPackage().getIdentifier());	

        // Reference Array
	refClassOffset = rommask.classSymbolTable.get("[L;").getRelocAddr();

        // AID
	JCClass clazz = rommask.classSymbolTable.get("javacard/framework/AID");
	// A missing AID class only warns, leaving offset 0 and the package id unchanged; the other
	// lookups assume their class exists.
	if (clazz != null) {
	    AIDClassOffset = clazz.getRelocAddr();	    
	    AIDClassPkgId = 
		CrefOutputFormatter.cof.packageDirectory.indexOf(clazz.getParentPackage().getIdentifier());
	    
	} else {
	    Msg.warn("cref.7", null);
	    AIDClassOffset = 0;
	}

        // AppletInfo
	clazz = rommask.classSymbolTable.get("com/sun/javacard/impl/AppletInfo");
	appletEntryClassOffset = clazz.getRelocAddr();
	appletEntryPkgId = CrefOutputFormatter.cof.packageDirectory.indexOf(clazz.getParentPackage().getIdentifier());

	// PackageEntry Class
	clazz = rommask.classSymbolTable.get("com/sun/javacard/impl/PackageEntry");
	packageEntryClassRef = clazz.getRelocAddr();
	pkgEntryPkgId =  CrefOutputFormatter.cof.packageDirectory.indexOf(clazz.getParentPackage().getIdentifier());
    }    

    
    /**
     * The table holds 10 + 33 × 2 = 76 bytes; entries are emitted into ROM first so their
     * references can fill the table, which is then placed in EEPROM.
     */
    private void  createPackageTable() {

	int packageTableSize = REF_ARRAY_HEADER_SIZE + PACKAGE_MAX * REF_SIZE;	
	targetPackageMgrTable = new byte[packageTableSize];
        //Add object header
        PackageTableManager.createRefArrayObjectHeader(targetPackageMgrTable,
						 PACKAGE_MAX,
						 PackageTableManager.JCRE_CONTEXT,
						 packageEntryClassRef, 
						 pkgEntryPkgId);

        //Create Package Table entries
        createPackageTableEntries();

	int startAddr = CrefOutputFormatter.cof.getCurrentEEPROMAddr();
	// append to Package table Manager Buffer
        packageTableManagerBuffer.append("/* Main Package Table @" 
			 + Msg.toAddressString(startAddr) + "*/" + Msg.eol);
	for (int i = 0; i < targetPackageMgrTable.length; i++) {
	    packageTableManagerBuffer.append(Msg.toHexString(targetPackageMgrTable[i]) +", ");
	    if (i % 12 == 11) {
		packageTableManagerBuffer.append(Msg.eol);
	    }
	}	
	packageTableManagerBuffer.append(Msg.eol);
	packageTableReference = CrefOutputFormatter.objectManager.addObject(startAddr); 
	// update the addr counter in cof
	CrefOutputFormatter.cof.setCurrentEEPROMAddr(startAddr + packageTableSize);
        // Copies the whole buffer, including the context table appended to it earlier.
        CrefOutputFormatter.initializedArrays.append(packageTableManagerBuffer.toString());
    }

    private void  createPackageTableEntries() {
        // References are packed from offset 10 in package order, high byte first; slots past the
        // last package stay zero.
        int index = REF_ARRAY_HEADER_SIZE;

	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol +"/*Package Table start*/" + Msg.eol);
        for (int i = 0; i < packages.length; i++) {
            PackageTableEntry packageInfo = packages[i];
            if (packageInfo != null) {
                // Add the entry to the mask and store its reference
                int ref = packageInfo.addToMask();
                targetPackageMgrTable[index] = (byte) (ref >> 8);
                index++;
                targetPackageMgrTable[index] = (byte) ref;
                index++;
            }
        }
    }


    void createAndAddPackageContextTable() {
	// The context table is a 7 + 16 = 23 byte array in EEPROM; its text is only buffered here and
	// reaches the initialized arrays when createPackageTable copies the buffer.
	int startAddr = CrefOutputFormatter.cof.getCurrentEEPROMAddr();
	byte[] contextTable =
	    createByteArrayObject((short)APPLET_PACKAGE_MAX, appletPkgContextTable, JCRE_CONTEXT, false);
	
	packageTableManagerBuffer.append(Msg.eol + "/* Package Context Table @" 
			 + Msg.toAddressString(startAddr) + " */" + Msg.eol);

	for (int i = 0; i < contextTable.length; i++) {
	    packageTableManagerBuffer.append(Msg.toHexString(contextTable[i]) +", ");
	    if (i % 12 == 11) {
		packageTableManagerBuffer.append(Msg.eol);
	    }
	}	
	packageTableManagerBuffer.append(Msg.eol);
	packageContextTableReference = CrefOutputFormatter.objectManager.addObject(startAddr);
	CrefOutputFormatter.cof.setCurrentEEPROMAddr(startAddr + contextTable.length);
  
    }

    /**
     * Creates the AID objects and applet information of every package,
     * then the package context table and the package table.
     */
    void createAndAddPackageTableInfo(RomMask rommask) {

	this.rommask = rommask;
	// Must precede every object built below, since the headers read the class offsets it sets.
	setClassAddrresses();
	// Add sequential ordered list of packages
	for (PackageTableEntry packageInfo : packages) {
	    if (packageInfo != null) {
		CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append("/* AID for " + packageInfo.packageInfo.getName() +  " */" + Msg.eol);
		// The package AID object is not movable, unlike the applet AID objects.
		packageInfo.pkgAID = 
		    createAIDObject(packageInfo.packageInfo.getIdentifier().getAid().toByteArray(), false);
		
		Enumeration appletEnum = packageInfo.packageInfo.appletElements();
		while (appletEnum.hasMoreElements()) {
		    AppletDeclarator ad = (AppletDeclarator) appletEnum.nextElement();
		    packageInfo.setAppletInformation(ad);
		}
	    } 
	}	// end for
	// The context table goes before the package table so its buffered text is included when
	// createPackageTable copies the buffer, and its EEPROM space comes first.
	createAndAddPackageContextTable();
	this.createPackageTable();

    }


    /**
     * Returns the EEPROM bytes used by the main table: 33 × 2 = 66, or 33 × 4 = 132 with 32-bit
     * addresses.
     */
    int createAndAddPackageLocTable(StringBuffer sb) {	
	// current ROM and EEPROM addresses
	int eepromAddr = CrefOutputFormatter.cof.getCurrentEEPROMAddr();
	int romAddr = CrefOutputFormatter.cof.currentRomAddr;
	int startAddr = eepromAddr;
	// Fill up all the Component info structures
	CrefOutputFormatter.cof.rom_GrtObjectPkgFilledTable.append("/* Package Location Table @" 
						   + Msg.toAddressString(romAddr)
						   +  "*/" + Msg.eol);
	// This first loop places each package's component structure in ROM and records its address in
	// the entry; the second loop below reads those addresses.
	for (PackageTableEntry packageInfo : packages) {
	    if (packageInfo != null) {
		int spaceUsed = packageInfo.addPackageLocInfoToMask(CrefOutputFormatter.cof.
								    rom_GrtObjectPkgFilledTable,
								    romAddr);
		romAddr += spaceUsed;
	    }
	}
	// update ROM address CREF works with
	CrefOutputFormatter.cof.currentRomAddr =  romAddr;

	sb.append("/* Package Location Table: Main Table @" + 
		  Msg.toAddressString(eepromAddr) +  "*/" + 
		  Msg.eol);
	this.packageLocTableAddress = eepromAddr;

	// Unused package slots are written as zero bytes of the address width.
	String emptyPackage = SINGLE_BYTE_FILLER+SINGLE_BYTE_FILLER;
	if (Main.FLAG_32_BIT) { 
	    emptyPackage = SINGLE_BYTE_FILLER+ SINGLE_BYTE_FILLER +  SINGLE_BYTE_FILLER+SINGLE_BYTE_FILLER;
	}
	for (int i = 0; i < packages.length; i++) {
	    if (packages[i] != null) {
		if (Main.FLAG_32_BIT) { 
		    sb.append(Msg.to32BitHexString(packages[i].comInfoTableAddress));
		} else {
		    sb.append(Msg.to16BitHexString(packages[i].comInfoTableAddress));
		}
	    } else {
		sb.append(emptyPackage);
	    }
	    // Eight entries per line.
	    if (i % 8 == 7) {
		sb.append(Msg.eol);
	    }
	}	// end for
	if (Main.FLAG_32_BIT) {
	    eepromAddr += (PACKAGE_MAX *4);
	} else {
	    eepromAddr += (PACKAGE_MAX * 2);
	}
	CrefOutputFormatter.cof.setCurrentEEPROMAddr(eepromAddr);
	return (eepromAddr - startAddr);
    }

    /**
     * SimpleObject Header is
     * Byte 0: SimpleObject Type
     * Byte 1: Object context info
     * Byte 2-3: Class Offset
     * Byte 4: Class Package Id
     *
     * Total Size = 5 Bytes 
     */
    protected static void createSimpleObjectHeader(byte [] buff, int classOffset,
					    byte ownerContext, 
					    boolean canMove,
					    int classPackageId) { 
	// Movable objects get type 32 + 12 = 44.
	if (canMove) {
	    buff[0] = (byte) (TYPE_SIMPLE_OBJECT + 12);
	} else {
	    buff[0] = TYPE_SIMPLE_OBJECT;
	}
	buff[1] = ownerContext;
	buff[2] = (byte) (classOffset >> 8);
	buff[3] = (byte) classOffset;
	buff[4] = (byte) classPackageId;
    }


    /**
     *
     * typedef struct {
     *  byte type;
     *  byte ownerContext;
     *  short classReference;
     *  byte packageId;
     *  short count;
     *  byte elements[count1] // count1 bytes
     *  }[]    
     */
    protected static byte [] createByteArrayObject(short count, byte []  buff, 
						   byte ownerContext,
						   boolean canMove) {
	// The header holds type, context, two class offset bytes, package id and two count bytes. The
	// first count bytes of buff are copied, so buff needs at least that many; for count 16 the
	// result is 23 bytes.
	int headerSize = 7;
	byte [] byteArray = new byte[headerSize + (count)];
	byteArray[0] = TYPE_BYTE_ARRAY;
	byteArray[1] = ownerContext;
	byteArray[2] = (byte) (byteClassOffset >> 8);
	byteArray[3] = (byte) byteClassOffset;
	
        //package id for VM array implementation e.g. byte[] in 
	//framework or international byte[]
	byteArray[4] = (byte) VMArrayImplementationPkg;

	byteArray[5] = (byte) (count >> 8);
	byteArray[6] = (byte) count;
	for (int i = 0; i < count; i++) {
	    byteArray[headerSize + i] = buff[i];
	}
	return byteArray; 
    }

    /**
     * ReferenceArray Header is
     * Byte 0: Reference Array Type
     * Byte 1: Context info
     * Byte 2-3: Class Offset
     * Byte 4: Class package Id
     * Short 5: Amount of references in array
     * Short 7: Reference class offset
     * Byte 9: Reference class package id
     *
     * Total size = 10 Bytes
     */
    protected static void createRefArrayObjectHeader(byte[] buffer, int arrayCount,
					      byte context, 
					      int appletEntryClassOffset,
					      int pkgId) { 
	// The element class and its package are passed in, so the same header serves both the applet
	// arrays and the package table.
	int arrayHeaderOffset = 0;
	buffer[arrayHeaderOffset] = TYPE_REFERENCE_ARRAY;
	arrayHeaderOffset++;
	
	buffer[arrayHeaderOffset] = context;
	arrayHeaderOffset++;
	
	buffer[arrayHeaderOffset] = (byte) (refClassOffset >> 8);
	arrayHeaderOffset++;
	buffer[arrayHeaderOffset] = (byte) refClassOffset;
	arrayHeaderOffset++;

        // package id for VM array implementation e.g. byte[] in framework
	// or java.lang
	buffer[arrayHeaderOffset] = (byte) VMArrayImplementationPkg;
	arrayHeaderOffset++;

	buffer[arrayHeaderOffset] = (byte) (arrayCount >> 8);
	arrayHeaderOffset++;
	buffer[arrayHeaderOffset] = (byte) arrayCount;
	arrayHeaderOffset++;

	buffer[arrayHeaderOffset] = (byte) (appletEntryClassOffset >> 8);
	arrayHeaderOffset++;
	buffer[arrayHeaderOffset] = (byte) appletEntryClassOffset;
	arrayHeaderOffset++;
	buffer[arrayHeaderOffset] = (byte) pkgId;
    }

}
