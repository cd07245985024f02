package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Gathers exception table entries of EXCEPTION_ENTRY_SIZE bytes and lays them out in ROM behind a
 * pointer.
 */
class ExceptionInfo {
   ByteArrayOutputStream bos;
   DataOutputStream dos;
   /**
    * Never changed in this class, so the header always announces one table.
    */
   byte numEntries = 1;
   short totalEntries = 0;
   short excHeaderAddress;
   /** Size of one exception table entry.
    */
   final static short EXCEPTION_ENTRY_SIZE = 8;

   public ExceptionInfo(){
      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
   }

   public void addmethodExceptionInfo(byte[] element){
       try{
         dos.write(element);
         dos.flush();
       }catch(IOException e){
	 Msg.error("jref.2",null);
	 e.printStackTrace();
	 System.exit(1);
       }

   }

   /**
    * Must run before write(), which emits the excHeaderAddress set here. In ROM a pointer at
    * 0x0100 holds 0x0104, then the count byte, then the entries.
    */
   void addExcTableToROM(CardMemory cRAM){
	short excEntryCount, tmp;
	byte[] ref = new byte[4];
       //Figure out where we have to put the pointer to the exception table
       excHeaderAddress = cRAM.getNextRomAddr();
       // The table starts right after this 4-byte pointer
       tmp = (short) (excHeaderAddress + 4);
       ref[0] = 0;
       ref[1] = 0;
       ref[2] = (byte) (tmp >> 8);
       ref[3] = (byte) tmp;
       cRAM.addToRom(ref);

       // One byte holding the entry count, then the entries themselves
       excEntryCount = (short) (bos.size() / EXCEPTION_ENTRY_SIZE);
       // The count is the byte total divided by 8, truncated, and only its low byte is stored.
       byte[] c = new byte[1];
       c[0] = (byte) excEntryCount;

       cRAM.addToRom(c);
       cRAM.addToRom(bos.toByteArray());
   }

   void write(DataOutputStream dos)throws IOException {
	  //Write Exception Table Header
	  dos.writeByte(numEntries);
	  dos.writeShort(excHeaderAddress);
   }
}
