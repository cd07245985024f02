/*
 * Reads a LocalVariableTable attribute into one JLocalVariable per entry. Each entry parses its
 * own fields from the stream and later resolves against the shared constant pool. parse must run
 * before resolve, because resolve iterates the records array that parse creates.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JLocalVarTableAttr extends JAttribute{

    public JLocalVarTableAttr(JConstantPool constant_pool){
        super(constant_pool);
    }

    private JLocalVariable[] records;

    public JLocalVariable[] getLocalVars() {
        return records;
    }
    
    public void resolve(){
        for(JLocalVariable var : records){
            var.resolve();
        }
    }

    public void parse(DataInputStream dis)throws IOException{
        // N.B.! 4-byte length neglected, might be used for error detection
        dis.readInt();

        // The count is unsigned, so 0 to 65535 entries. Each record must use exactly its own bytes
        // for the next one to start in the right place.
        int num_rec = dis.readUnsignedShort();  // Number of Local Variable Table records
        records = new JLocalVariable[num_rec];
        for(int i = 0; i < num_rec; i++){
            records[i] = new JLocalVariable(cp);
            records[i].parse(dis);
        }
    }

}
