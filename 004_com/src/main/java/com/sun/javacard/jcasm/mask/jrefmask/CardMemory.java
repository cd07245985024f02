/*
 * Builds ROM and EEPROM images in memory, rejects additions beyond the sizes held in its
 * MemoryMap, and serializes both images after the map's header. Each EEPROM addition also records
 * the new EEPROM length in the map as its next free address.
 */
package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class CardMemory {
   MemoryMap memoryConfig;
   private ByteArrayOutputStream ROMBos;
   private ByteArrayOutputStream E2Bos;
   private DataOutputStream ROMDos;
   private DataOutputStream E2Dos;
   byte isVirginMask;

   public CardMemory(int ROMSize){
      memoryConfig = new MemoryMap(ROMSize);
      isVirginMask = -1;
      ROMBos = new ByteArrayOutputStream();
      ROMDos = new DataOutputStream(ROMBos);
      E2Bos = new ByteArrayOutputStream();
      E2Dos = new DataOutputStream(E2Bos);
   }

   /**
    * EEPROM addresses start right after ROM, so the EEPROM base equals the configured ROM size.
    */
   int getE2Base(){
      return memoryConfig.getROMSize();
   }


   void addToRom(byte[] toAdd){
     try{
       // Example: with a ROM size of 0x8000 and 0x7FF0 bytes already stored, adding 0x20 bytes
       // makes 0x8010, which is over the limit, so an error is reported and the program exits.
       if(ROMDos.size() + toAdd.length > memoryConfig.getROMSize()){
          Msg.error("jref.4",null);
          System.exit(1);
       }
       ROMDos.write(toAdd,0,toAdd.length);
       ROMDos.flush();
     }catch(IOException e){
	   Msg.error("jref.2",null);
	   e.printStackTrace();
	   System.exit(1);
     }

   }

   void addToE2(byte[] toAdd){
     try{
       if(E2Dos.size() + toAdd.length > memoryConfig.getE2Size()){
          Msg.error("jref.5",null);
          System.exit(1);
       }
       E2Dos.write(toAdd,0,toAdd.length);
       E2Dos.flush();
       memoryConfig.setNextE2Address((short)E2Bos.size());
     }catch(IOException e){
	   Msg.error("jref.2",null);
	   e.printStackTrace();
	   System.exit(1);
     }

   }

   public short getNextRomAddr(){
      return (short) ROMBos.size();
   }

   public short getNextE2Address(){
       return (short) E2Bos.size();
   }

   /**
    * The layout is the virgin-mask byte (-1 as set in the constructor), then the memory map
    * header, then the ROM and EEPROM images, each written as a u2 length followed by its bytes.
    */
   public void write(DataOutputStream dos)throws IOException {
	   dos.writeByte(isVirginMask);
       memoryConfig.write(dos);
	   dos.writeShort(ROMBos.size());
	   dos.write(ROMBos.toByteArray());
	   dos.writeShort(E2Bos.size());
       dos.write(E2Bos.toByteArray());
	   ROMDos.close();
	   ROMBos.close();
	   E2Dos.close();
	   E2Bos.close();
   }
}
