/*
 * Collects string symbols, such as class, field and method addresses or native tokens, in a
 * hashtable and serializes them. addField replaces any earlier value stored under the same key.
 * toByteArray writes a two-byte entry count, then for each entry a zero short and the key in
 * modified UTF-8, followed by a zero short and the value, in hashtable enumeration order. count
 * and numEntries are static, so creating a table resets them for every instance.
 */
package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class SymbolTable {
    private static int numEntries;
    private static short count;
 
    // Hashtable used for symbol table used in debugging and tracing
    private Hashtable<String, String> table;

    public SymbolTable(int size) { 
        count = 0;
        numEntries = size;
        table = new Hashtable<String, String>(numEntries);
    }

    public void addField(String key, String id) {
        count++;
        if (count > numEntries) {
        }
        table.put(key, id); 
    }

    public Hashtable<String, String> getTable() {
        return table;
    }

    public byte[] toByteArray() {
        // format the hashtable into an array of bytes 
        byte[] returnByteArray = new byte[2];  // 2 bytes for keeping the total
        returnByteArray[0] = 0;
        returnByteArray[1] = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The count comes from the hashtable, so keys added more than once are counted once.
            dos.writeShort((short)table.size());
            String key;
            String value;
            for(Enumeration<String> e = table.keys(); e.hasMoreElements(); ) {
                key = e.nextElement();
                value = table.get(key);
                dos.writeShort((short)0);
                dos.writeUTF(key);
                dos.writeShort((short)0);
                dos.writeUTF(value);
            }
            dos.flush();
        } catch (IOException ioe) {
        // Any IOException from the UTF writes ends the whole process after logging jref.2 and the
        // stack trace.
        Msg.error("jref.2", null);
        ioe.printStackTrace();
        System.exit(1);
        }
        return(baos.toByteArray());
    }

    public void write(DataOutputStream dos) throws IOException {
        byte[] read_bytes = toByteArray();
        if (read_bytes == null)
            return;
        dos.write(read_bytes);
    }
}
