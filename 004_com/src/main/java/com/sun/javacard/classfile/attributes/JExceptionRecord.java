/*
 * Holds one exception-table entry of a Code attribute. The pc range, handler pc and catch-type
 * index are set at construction, and resolve later turns the index into a class name that
 * getCatchTypeClass returns.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

/** Represents Exception Record in Code attribute (helper class) */
public class JExceptionRecord{
    public int getStartPc(){
        return start;
    }

    public int getEndPc(){
        return end;
    }

    public int getHandlerPc(){
        return handler;
    }

    public int getCatchTypeIndex(){
        return catch_type_index;
    }

    /**
     * Returns null until resolve has run.
     */
    public String getCatchTypeClass(){
        return catch_type_class;
    }


    public JExceptionRecord(int start, int end, int handler, int catch_type_index, JConstantPool constant_pool){
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.catch_type_index = catch_type_index;
        this.cp = constant_pool;
    }

    /**
     * An index of 0 marks a handler that catches every exception. It is recorded under the name
     * finally instead of being looked up in the constant pool.
     */
    public void resolve(){
        // Resolve catch types
        if(catch_type_index == 0)
            catch_type_class = new String("finally");
        else
            catch_type_class = cp.getConstantClass(catch_type_index).getClassName();
    }

    private JConstantPool cp;
    private int start;
    private int end;
    private int handler;
    private int catch_type_index;
    private String catch_type_class;
}
