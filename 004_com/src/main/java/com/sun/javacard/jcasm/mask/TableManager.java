package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.Member;
import com.sun.javacard.jcasm.Msg;

import java.util.Enumeration;
import java.util.Hashtable;

public class TableManager {

	/*
	 * If the reference is an external reference then the first bit is set to
	 * one.
	 */
	public static final short EXTERNAL_REFERENCE_MASK = (short) 0x8000;
	
	/*
	 * Maximum supported references at each level.
	 */
	public static final int FIRST_TABLE_MAX = 64;

	/*
	 * Maximum supported references at each level.
	 */
	public static final int SECOND_TABLE_MAX = 128;

	/**
	 * A reference id holds the slot in its low 7 bits and the sub table index above them; the
	 * shift of 6 is not used here.
	 */
	public static final int FIRST_LEVEL_BIT_SHIFT = 6;

	public static final int SECOND_LEVEL_BIT_SHIFT = 7;

	public static final int GLOBAL_REFERENCE_TABLE = 0;
	public static final int OBJECT_TABLE = 1;

	Hashtable<Object, Integer> references;
	
	SubRef[] sr;
	
	int tableIdentifier = GLOBAL_REFERENCE_TABLE;
	
	int tableLocation = 0;
	/*
	 * First level reference table entry size, set by the constructor.
	 */
	public static int FIRST_TABLE_ENTRY_SIZE;

	/* Reference entry size, set by the constructor. */
	public static int REF_SIZE;
	
	// Indicates whether first Level Table has been resolved.
	private boolean isGRTResolved;
	
	/**
	 * TableManager Constructor
	 * 
	 * @param tableId
	 *            can be global reference table or object table
	 */
	TableManager(int tableId) {
		if(Main.FLAG_32_BIT) {
			/*
			 *  32 bit support: a first level entry consists of a four byte
			 *  address of the sub table and one byte for its available slot.
			 */
			FIRST_TABLE_ENTRY_SIZE = 2 + 3;
	
			/*
			 * 32 bit support: a reference entry is a 24 bit address.
			 */
			REF_SIZE = 3;
		} else {
			/*
			 * A first level entry is a two byte address and one byte for the
			 * available slot of the sub table.
			 */
			FIRST_TABLE_ENTRY_SIZE = 3;

			/* Reference entry size consists of two bytes. */
			REF_SIZE = 2;
		}
		references = new Hashtable<Object, Integer>();
		sr = new SubRef[FIRST_TABLE_MAX];
		tableIdentifier = tableId;
		
		if(tableId == GLOBAL_REFERENCE_TABLE) {
			isGRTResolved = false;
		}
	}

	/**
	 * The addExportedReference has to be used for Class, Method and Field
	 * references, otherwise the resolveExportAddresses function does not work!!
	 * Adds an exported reference to the table manager
	 * 
	 * @param exported
	 *            field, method or class object
	 * @param address
	 *            position in the input stream where refence is made
	 * @param pkgIndex
	 *            index of package target class, method or field belongs to
	 * @return id of the reference: the slot in the low 7 bits, the sub table
	 *         index above it and the external reference bits set
	 */
	int addExportedReference(Object exported, int address, int pkgIndex) {
		int i;
		int returnValue = 0;

		// Takes the first sub table with a free slot, creating sub tables as needed; when all 64
		// are full the loop ends and 0 is stored.
		for (i = 0; i < TableManager.FIRST_TABLE_MAX; i++) {
			if (sr[i] == null) {
				sr[i] = new SubRef();
			}
			if (sr[i].availableSlot != -1) {
				returnValue = sr[i]
						.addTargetReference(address, pkgIndex);
				// Example: sub table 2, slot 5 gives (2 << 7) | 5 | 0x8000, which as an int is
				// sign extended because the mask is a negative short.
				returnValue = (i << SECOND_LEVEL_BIT_SHIFT)
						| (returnValue & 0x7F) | EXTERNAL_REFERENCE_MASK;
				break;
			}
		}

		references.put(exported, new Integer(returnValue));
		return returnValue;
	}
	
	/**
	 * Retreives the reference id stored for a member (class, method or field).
	 * 
	 * @param member
	 *            exported, class, field or method object
	 * @return the reference id corresponding to this Object
	 */
	public int getExportedReference(Object member) {
		// Throws NullPointerException when the member was never added.
		return references.get(member).intValue();
	}
	
	/**
	 * Retreives a TargetReference for a reference. This will return the
	 * TargetReference for a given reference. The references are generated from
	 * GRT, if the file is not resolved from outside, it cannot be returned
	 * right.
	 * 
	 * @param ref
	 *            reference to the targetreference
	 * @return the Target reference corresponding to this refrence, or null if
	 *         the reference is not available
	 */
	TargetReference getExportedReference(int ref) {
		// Bits 7 to 12 pick the sub table (0 to 63) and bits 0 to 6 the slot, so the external bit
		// is ignored.
		return sr[(ref & 0x1F80) >> SECOND_LEVEL_BIT_SHIFT].tr[ref & 0x7F];
	}
	
	/**
	 * This reolves the addresses which are exported in a code to real addresses.
	 * GRT resolution has to be done once
	 */
	void resolveExportAddresses() {

		// Addresses are made absolute in place by adding the component base, so a second pass
		// would add the base twice.
		if(isGRTResolved == true)
			return;
		
		Enumeration enm = references.keys();
		Member referreSource;
		int type;
		int base = 0;

		while (enm.hasMoreElements()) {

			// Every key must be a Member; fields are assumed for anything that is neither class
			// nor method.
			referreSource = (Member) enm.nextElement();
			Integer referenced = references.get(referreSource);
			//Compute base address of each component parent package 

			if (referreSource instanceof JCClass) {
				type = 0;
				base = (PackageTableManager.getCompBaseAddress(
						((JCClass) referreSource).getParentPackage(),
						type));
			}

			else if (referreSource instanceof JCMethod) {
				if (referenced.intValue() == 0xFFFF8034) {
					System.out.println("");
				}
				type = 1;
				base = (PackageTableManager.getCompBaseAddress(
						((JCMethod) referreSource).getParentClass()
								.getParentPackage(), type));
			}

			else {
				//Note .. if not method and not class then it is field
				type = 2;

				base = (PackageTableManager.getCompBaseAddress(
						((Field) referreSource).getParentClass()
								.getParentPackage(), type));
			}

			//Get target reference 
			TargetReference tf = getExportedReference(referenced
					.intValue());

			// Stored addresses are offsets inside the package component until this point.
			tf.address = base + tf.address;
		}

		isGRTResolved = true;
	}
	
	/**
	 * Adds an object to the table and generates its reference
	 * 
	 * @param address
	 *            address of the object
	 * @return reference of the object in this table
	 */
	int addObject(int address) {
		int j;
		int returnValue = 0;

		for (j = 0; j < TableManager.FIRST_TABLE_MAX; j++) {
			if (sr[j] == null) {
				sr[j] = new SubRef();

			}
			if (sr[j].availableSlot != -1) {
				returnValue = sr[j].addObjectLevel1(address);

				// No external bit here; slots start at 1, so sub table 0 slot 0 yields 1.
				returnValue = ((j << SECOND_LEVEL_BIT_SHIFT) | returnValue);
				break;
			}
		}

		return returnValue;
	}
	
	int addToMask(StringBuffer maskStringBufferGRT) {
		int tempRomAddr = CrefOutputFormatter.cof.getCurrentEEPROMAddr();
		int tempCurrentRomAddr = CrefOutputFormatter.cof.currentRomAddr;
		
		int grtStartLocation = tempRomAddr;
		// Sub tables come first; the main table follows them
		int currentLocation = grtStartLocation;
		int i;

		if (tableIdentifier == GLOBAL_REFERENCE_TABLE) {
			CrefOutputFormatter.cof.rom_GrtObjectPkgFilledTable
			.append("/* Global reference table */" + Msg.eol);
			for (i = 0; i < TableManager.FIRST_TABLE_MAX; i++) {
				if (sr[i] == null)
					continue;
				// Full sub tables are written to the ROM buffer at the ROM address, partly filled
				// ones to the given buffer at the EEPROM address.
				if (sr[i].availableSlot == -1) {
					tempCurrentRomAddr += (sr[i].addGRTToMask(
							CrefOutputFormatter.cof.rom_GrtObjectPkgFilledTable, tempCurrentRomAddr,
							i));
				} else
					currentLocation += (sr[i].addGRTToMask(
							maskStringBufferGRT, currentLocation, i));

			}
			maskStringBufferGRT.append("/* Global Reference Table: Main Table @"
					+ Msg.toAddressString(currentLocation) + "*/" + Msg.eol);
		} else {
			maskStringBufferGRT.append("/* Object Table */" + Msg.eol);
			for (i = 0; i < TableManager.FIRST_TABLE_MAX; i++) {
				if (sr[i] == null)
					continue;
				if (sr[i].availableSlot == -1) {
					tempCurrentRomAddr += (sr[i].addObjectTableToMask(
							CrefOutputFormatter.cof.rom_GrtObjectPkgFilledTable, tempCurrentRomAddr,
							i));
				} else
					currentLocation += (sr[i].addObjectTableToMask(
							maskStringBufferGRT, currentLocation, i));

			}
			maskStringBufferGRT.append(Msg.eol + "/* Object Table: Main Table @"
					+ Msg.toAddressString(currentLocation) + "*/" + Msg.eol);
		}

		String zero24Bits = "0x00, 0x00, 0x00, ";
		// The main table is placed after the sub tables that were written at the EEPROM address.
		tableLocation = currentLocation;
		if(Main.FLAG_32_BIT) {
			/*
			 *  32 bit support: the entry size is 2 byte + 3 bytes. Therefor 5 zeroes.
			 */
			zero24Bits = "0x00, 0x00, 0x00, 0x00, 0x00, ";
		}

		for (i = 0; i < TableManager.FIRST_TABLE_MAX; i++) {
			if (sr[i] != null) {
				if(Main.FLAG_32_BIT) {
					maskStringBufferGRT.append(Msg.to32BitHexString(sr[i].location));
					// The available slot is cast to a byte, so a full table's -1 is written as
					// 0xFF.
					maskStringBufferGRT.append(Msg.toHexString((byte) sr[i].availableSlot) + ", ");
				} else {
					maskStringBufferGRT.append(Msg.to16BitHexString(sr[i].location));
					maskStringBufferGRT.append(Msg.toHexString((byte) sr[i].availableSlot) + ", ");
				}
			} else
				maskStringBufferGRT.append(zero24Bits);
			if (i % 8 == 7)
				maskStringBufferGRT.append(Msg.eol);
		}

		// Example in 16 bit mode: 3 bytes times 64 entries adds 192 bytes after the sub tables.
		int endLocation = currentLocation + FIRST_TABLE_ENTRY_SIZE
				* FIRST_TABLE_MAX;

		CrefOutputFormatter.cof.setCurrentEEPROMAddr(endLocation);
		CrefOutputFormatter.cof.currentRomAddr = tempCurrentRomAddr;
		// Returns the EEPROM bytes used; ROM growth is reported only through currentRomAddr.
		return (endLocation - grtStartLocation);
	}
}
