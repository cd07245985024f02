/*
 * Collects object addresses and serializes them in insertion order as a u2 count followed by one
 * u2 per address.
 */
package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class ObjectTable {

    short numEntries = 0;
    Vector<Short> objectAddresses;
    public ObjectTable(){
       objectAddresses = new Vector<>();
    }

    public void addObjectAddresses(short address){
        // The counter and the vector grow together here, so the written count always matches the
        // number of addresses that follow.
        numEntries++;
        objectAddresses.add(new Short(address));
    }

    byte[] toByteArray(){
      ByteArrayOutputStream bos;
      DataOutputStream dos;
      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
      try{
       dos.writeShort(numEntries);
       for(int j= 0; j < objectAddresses.size();j++){
          dos.writeShort(objectAddresses.elementAt(j).shortValue());
       }
       dos.flush();
     }catch(IOException e){
	       Msg.error("jref.2",null);
	       e.printStackTrace();
	       System.exit(1);
     }
     return bos.toByteArray();

    }

    public void write(DataOutputStream dos)throws IOException {
	    // Example output for addresses 0x0100 and 0x0200: 00 00 (this leading u2), then 00 02, 01
	    // 00, 02 00.
	    dos.writeShort(0x0000);
        if(toByteArray() != null)
           dos.write(toByteArray());
    }
}
