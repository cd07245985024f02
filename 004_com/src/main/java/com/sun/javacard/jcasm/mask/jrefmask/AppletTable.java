/*
 * Accumulates applet data records in memory and counts them. It later emits the count as one byte,
 * followed by the records concatenated in insertion order.
 */
package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class AppletTable {
    byte numEntries = 0;
    ByteArrayOutputStream bos;
    DataOutputStream dos;

   public AppletTable(){
      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
   }

   public void addAppletData(byte[] appData){
	 try{
	    dos.write(appData);
	    dos.flush();
	    // The record is counted only after the write succeeds; an IOException ends the program
	    // instead.
	    numEntries++;
	 }catch(IOException e){
	   Msg.error("jref.2",null);
	   e.printStackTrace();
	   System.exit(1);
	 }
   }

   public void write(DataOutputStream dos)throws IOException{
	   dos.writeByte(numEntries);
	   dos.write(bos.toByteArray());
   }
}
