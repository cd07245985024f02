/*
 * Reads a ConstantValue attribute, which holds only the constant-pool index of a constant value.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

/** Represents ConstantValue attribute */
public class JConstantValueAttr extends JAttribute{
    /** ResourceBundle (contains localized Messages) */
    protected static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");

    /** Creates a new instance of JConstantValueAttr */
    public JConstantValueAttr(JConstantPool constant_pool){
        super(constant_pool);
    }

    /**
     * Kept as a raw constant-pool index, since this class does not override resolve.
     */
    private int valueIndex;

    public int getValueIndex(){
    	return valueIndex;
    }


    public void parse(DataInputStream dis)throws IOException{
    	int real_length = dis.readInt();
        // The body must be exactly one 2-byte index. Any other length stops parsing with a
        // ClassFormatError whose message ends with the length that was read.
        if(2 != real_length)
            throw new ClassFormatError(messages.getString("ConstantValueAttr.incorrect.length") + real_length);
    	
        valueIndex = dis.readUnsignedShort();
    }
}
