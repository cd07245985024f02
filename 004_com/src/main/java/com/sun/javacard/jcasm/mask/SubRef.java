/*
 * One second-level table of 128 slots, used either for target references (an address plus package
 * id) or for plain object addresses. Both add methods share availableSlot, which fills slots in
 * order and becomes -1 once the last slot is taken; callers must check for -1 before adding. The
 * addTo methods record the table's location and write all 128 slots as hex text.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Msg;

class SubRef {

	TargetReference[] tr;
	int location;
	int[] objectReferences;
	//sub referece Table Entry Size 
	int GRT_SUBREF_ENTRY_SIZE = 3;
	
	int availableSlot = 0;

	SubRef() {
		tr = new TargetReference[128];
		objectReferences = new int[128];
	}

	/**
	 * Returns the slot index 0 to 127; the 128th call returns 127 and marks the table full.
	 */
	int addTargetReference(int address, int pkgIdx) {
		int returnVal = availableSlot;
		tr[availableSlot] = new TargetReference(address, pkgIdx);
		availableSlot++;

		if (availableSlot == 128)
			availableSlot = -1;

		return returnVal;
	}

	/**
	 * Returns the slot index plus one, so the first object gets 1 and the last gets 128.
	 */
	int addObjectLevel1(int obj) {
		int returnVal = availableSlot;
		objectReferences[availableSlot] = obj;
		availableSlot++;

		if (availableSlot == 128)
			availableSlot = -1;

		return (returnVal + 1);
	}

	/**
	 * Eight entries go on each text line; an empty slot is written as zero bytes of the entry
	 * size. In 16 bit mode the result is 3 * 128 = 384 bytes.
	 */
	int addGRTToMask(StringBuffer grtStringBuffer, int currentLocation,
			int refNumber) {
		
		location = currentLocation;

		String zero24Bits = "0x00, 0x00, 0x00, ";
		
		if(Main.FLAG_32_BIT) {
			/*
			 *  32 bit support: each entry holds a 24 bit address and a
			 *  target package Id, so an empty entry is four zero bytes.
			 */
			zero24Bits = "0x00, 0x00, 0x00, 0x00, ";
			// This change stays on the instance, and it sets the size this call returns.
			GRT_SUBREF_ENTRY_SIZE = 4;
		}
		
		grtStringBuffer.append("/* Sub referece table Number " + refNumber
				+ " @" + Msg.toAddressString(location) + " */" + Msg.eol);
		for (int i = 0; i < 128; i++) {
			if (tr[i] != null) {
				if(Main.FLAG_32_BIT) {
					grtStringBuffer.append(Msg.to24BitHexString(tr[i].address));
					grtStringBuffer.append(Msg.toHexString((byte) tr[i].pkgId) + ", ");
				} else {
					grtStringBuffer.append(Msg.to16BitHexString(tr[i].address));
					grtStringBuffer.append(Msg.toHexString((byte) tr[i].pkgId) + ", ");
				}

			} else
				grtStringBuffer.append(zero24Bits);
			if (i % 8 == 7)
				grtStringBuffer.append(Msg.eol);
		}

		return (GRT_SUBREF_ENTRY_SIZE) * 128;
	}

	/**
	 * All 128 slots are written, unused ones as zero. The size uses REF_SIZE, which the
	 * TableManager constructor sets (2 gives 256 bytes).
	 */
	int addObjectTableToMask(StringBuffer objTableStringBuffer,
			int currentLocation, int refNumber) {

		location = currentLocation;
		objTableStringBuffer.append("/* Sub referece Object Table Number "
				+ refNumber + " @" + Msg.toAddressString(location) + " */"
				+ Msg.eol);
		for (int index = 0; index < 128; index++) {
			if(Main.FLAG_32_BIT)
				objTableStringBuffer.append(Msg.to24BitHexString(objectReferences[index]));
			else
				objTableStringBuffer.append(Msg.to16BitHexString(objectReferences[index]));
			if (index % 8 == (8 - 2))
				objTableStringBuffer.append(Msg.eol);
		}
		return (TableManager.REF_SIZE) * 128;
	}
}
