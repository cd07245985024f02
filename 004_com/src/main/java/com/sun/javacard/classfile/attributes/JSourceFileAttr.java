/*
 * Reads a SourceFile attribute. parse checks the fixed length and stores a constant-pool index,
 * and resolve reads the Utf8 entry at that index to get the file name. getFileName returns null
 * until resolve has run.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

/** Represents SourceFile attribute */
public class JSourceFileAttr extends JAttribute{
    /** ResourceBundle (contains localized Messages) */
    protected static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");

    /** Creates a new instance of JSourceFileAttr */
    JSourceFileAttr(JConstantPool constant_pool){
        super(constant_pool);
    }

    private int filename_index;
    private String filename;

    public int getFilenameIndex(){
    	return filename_index;
    }

    public String getFileName(){
    	return filename;
    }


    public void parse(DataInputStream dis)throws IOException{
    	int real_length = dis.readInt();
    	// The body is a single 2-byte index, so any other length is rejected with a
    	// ClassFormatError carrying the length that was read.
    	if(2 != real_length)
            throw new ClassFormatError(messages.getString("SourceFileAttr.incorrect.length") + real_length);

    	filename_index = dis.readUnsignedShort();
    }

    public void resolve(){
        // Relies on parse having already set filename_index from the stream.
        filename = cp.getConstantUtf8(filename_index).getString();
    }
}
