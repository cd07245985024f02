/*
 * Builds a 9-byte applet record and appends it to the shared CrefOutputFormatter.cof text. The
 * record is an object header followed by the AID reference and install method address, each high
 * byte first. It then registers the record's address with the object manager and moves the shared
 * ROM address past it.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Msg;

class AppletInfo {
    int AIDRef;
    int installMethodAddress;
    AppletInfo(int AIDRef, int installMethodAddress){
	this.AIDRef = AIDRef;
	this.installMethodAddress = installMethodAddress;
    }
    
    
    /**
     * Returns the location that addObject gives for the record's start address.
     */
    int addToMask(){
	int baseRomAddr = CrefOutputFormatter.cof.currentRomAddr;
	byte appletInfo[] = new byte[9];
	PackageTableManager.createSimpleObjectHeader(appletInfo,
				       PackageTableManager.appletEntryClassOffset,
				       (byte)0,
				       false,
				       PackageTableManager.appletEntryPkgId);
	appletInfo[5] = (byte)(AIDRef >> 8); // ref to AID 1st byte
	appletInfo[6] = (byte)(AIDRef);      // ref to AID 2nd byte
	appletInfo[7] = (byte)(installMethodAddress >> 8);// 1st byte of address 
	appletInfo[8] = (byte)(installMethodAddress);     // 2nd byte of address
	// add this to rom
	CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append
	    (Msg.eol + "/* Applet information @" + Msg.toAddressString(baseRomAddr) + "*/" + Msg.eol);
	  for(int i =0; i < appletInfo.length; i++){
		      CrefOutputFormatter.cof.
			  rom_AidAndPkgTblEntries.append(Msg.toHexString(appletInfo[i]) + ", ");
		      // Starts a new line every 12 bytes, which never happens for a 9-byte record.
		      if(i%12 == 11)
			  CrefOutputFormatter.cof.rom_AidAndPkgTblEntries.append(Msg.eol);		      
		  }
	  //update object manager and currentRomAddress
	  int pointerLocation = CrefOutputFormatter.objectManager.addObject(baseRomAddr);
	  CrefOutputFormatter.cof.currentRomAddr  += appletInfo.length; //9
	  return pointerLocation;
      }
}
