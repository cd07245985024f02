package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/** Represents LineNumberTable attribute */
public class JLineNumberTableAttr extends JAttribute{
    /** Creates a new instance of JLineNumberTableAttr */
    JLineNumberTableAttr(JConstantPool constant_pool){
        super(constant_pool);
    }

    private JLineNumberRecord[] records;

    JLineNumberRecord[] getJLineNumberRecords(){
    	return records;
    }

    /**
     * The record count and entries are read directly, since the length is implied by them as 2 + 4
     * × count bytes.
     */
    public void parse(DataInputStream dis)throws IOException{
        // Important! Length neglected, but unuseful for future processing
    	dis.readInt();

        int num_rec = dis.readUnsignedShort();  // Number of Line Number Table records
        records = new JLineNumberRecord[num_rec];
        for(int i = 0; i < num_rec; i++){
            int start_pc = dis.readUnsignedShort();
    	    int line_no = dis.readUnsignedShort();
            records[i] = new JLineNumberRecord(start_pc, line_no);
        }
    }

    /** Returns the source line number for bytecode offset 'pc', or -1 if none is found. */
    public int getLineNumber(int pc){
        // Picks the record with the largest start pc that is still at or below pc. For example,
        // with records (0 → 10) and (5 → 12), pc 7 gives 12 and pc 3 gives 10. When two records
        // share a start pc, the first one wins. If no record applies, -1 is returned.
        int line_num = -1;
        // Look for the closest entry whose start pc is less than or equal to pc
        int delta = -1;
        for(JLineNumberRecord record : records){
            if(record.getStartPc() <= pc) {
                if(delta == -1){
                    delta = pc - record.getStartPc();
                    line_num = record.getSourceLineNumber();
                }
                else{
                    if(pc - record.getStartPc() < delta){
                        delta = pc - record.getStartPc();
                        line_num = record.getSourceLineNumber();
                    }
                }
            }
        }

        return line_num;
    }

}
