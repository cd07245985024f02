/*
 * Reads a method's Exceptions attribute. parse stores the constant-pool class index of each
 * declared exception, and resolve maps each index to a class name at the same position.
 * getExcNames returns null until resolve has run.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JExceptionsAttr extends JAttribute{
    public JExceptionsAttr(JConstantPool constant_pool){
        super(constant_pool);
    }

    private int[] index_table;// array of exception indices

    private String[] excList;// array of exception names

    public int[] getIndexTable(){
        return index_table;
    }

    public String[] getExcNames(){
        return excList;
    }

    public void parse(DataInputStream dis)throws IOException{
        // The attribute length is skipped. The count that follows sets the table size, so a count
        // of zero gives empty arrays.
        dis.readInt();
        index_table = new int[dis.readUnsignedShort()];
        for(int i = 0; i < index_table.length; i++) {
            index_table[i] = dis.readUnsignedShort();
        }
        
    }

    public void resolve(){
        // Names line up with indices: excList[i] is the class named at index_table[i].
        excList = new String[index_table.length];
        for(int i = 0; i < index_table.length; i++){
            int ix = index_table[i];
            String excName = cp.getConstantClass(ix).getClassName();
            excList[i] = excName;
        }
    }
}
