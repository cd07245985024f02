/*
 * Holds the card memory layout and writes it as the mask image header. The layout has fixed
 * default sizes for EEPROM and the other regions, a ROM size chosen by the caller, and the next
 * free EEPROM address.
 */
package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.Msg;

import java.io.DataOutputStream;
import java.io.IOException;

class MemoryMap{

    final static int MAX_MEM_SIZE = 0x10000;
    final static int DEFAULT_ROM_SIZE = 0x8000;
    final static short MAX_CONTENTS = 0x20;

    int memSize;
    int ROMSize;
    int EEPROMSize;
    short CORSize;
    short CODSize;
    short TBSize;
    short stackSize;
    short EENextAddress;
    short CORNextAddress;
    byte[] CODNextAddress;

    public MemoryMap(int size) {
        CODNextAddress = new byte[MAX_CONTENTS];
        setMemDefaults();
        if(size != 0){
            ROMSize = size;
            // The stack and TB sizes count toward the 64K limit even though the header does not
            // write them. Example: the defaults total 0x6500, so a ROM size of 0xA000 gives
            // 0x10500, which is above 0x10000, and falls back to 0x8000 with a warning.
            if(ROMSize + EEPROMSize + CODSize + CORSize + TBSize + stackSize > MAX_MEM_SIZE){
                Msg.warn("jref.6", null);
		ROMSize = DEFAULT_ROM_SIZE;
            }
        } else{
            ROMSize = DEFAULT_ROM_SIZE;
        }
    }

    /**
     * Set the available memory for a MaskImage.  Total size is limited to
     * 64k long
     */
    private void setMemDefaults(){
        EEPROMSize = (short) 0x6000;
        CORSize = (short) 0x200;
        CODSize = (short) 0x100;
        stackSize = (short) 0x100;
        TBSize = (short) 0x100;
    }

    public int getROMSize(){
        return ROMSize;
    }

    public int getE2Size(){
        return EEPROMSize;
    }

    public void setNextE2Address(short nextAddress){
        EENextAddress = nextAddress;
    }

    /**
     * Write mask image header to output stream
     */
    void write(DataOutputStream dos) throws IOException {
       // The header is six u2 values, the last one reserved as zero, followed by the
       // MAX_CONTENTS-byte array, for 44 bytes in all.
       dos.writeShort(ROMSize);
       dos.writeShort(EEPROMSize);
       dos.writeShort(CORSize);
       dos.writeShort(CODSize);
       dos.writeShort(EENextAddress);
       dos.writeShort(0x00); // reserved
       dos.write(CODNextAddress);
   }
}
