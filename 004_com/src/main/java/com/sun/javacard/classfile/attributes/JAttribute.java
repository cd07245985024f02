/*
 * Base type for class-file attributes. create reads the attribute's name from the constant pool
 * and picks a matching subclass. The caller then runs parse on the stream, placed just after the
 * name index, to read that attribute's body, and runs resolve later to turn stored constant-pool
 * indices into names. Each subclass shares the pool through cp for that second step.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class JAttribute{
    protected JConstantPool cp = null;

    JAttribute(JConstantPool constant_pool){
    	cp = constant_pool;
    }
    
    /**
     * Names must match exactly, including case. Any other name goes to JUnknownAttribute, which
     * skips the body by its length, so reading can go on past attributes this code does not model.
     */
    public static final JAttribute create(JConstantPool constant_pool, int attrib_name_index){
        String attrib_name = constant_pool.getConstantUtf8(attrib_name_index).getString();
            
    	if(attrib_name.equals("ConstantValue"))
    		return new JConstantValueAttr(constant_pool);
    	else if(attrib_name.equals("SourceFile"))
    		return new JSourceFileAttr(constant_pool);
    	else if(attrib_name.equals("Code"))
    		return new JCodeAttr(constant_pool);
    	else if(attrib_name.equals("LineNumberTable"))
    		return new JLineNumberTableAttr(constant_pool);
    	else if(attrib_name.equals("LocalVariableTable"))
    		return new JLocalVarTableAttr(constant_pool);
    	else if(attrib_name.equals("Exceptions"))
    		return new JExceptionsAttr(constant_pool);
        else if(attrib_name.equals("RuntimeVisibleAnnotations"))
    		return new JRuntimeVisibleAnnotationsAttribute(constant_pool, attrib_name_index);
    	else
    		return new JUnknownAttribute(constant_pool, attrib_name_index);
    }


    public abstract void parse(DataInputStream dis) throws IOException;


    /**
     * Does nothing by default. Subclasses that store constant-pool indices override it to look
     * those indices up.
     */
    public void resolve(){
    }

}
