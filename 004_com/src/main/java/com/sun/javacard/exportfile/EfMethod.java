package com.sun.javacard.exportfile;

import com.sun.javacard.basicstructure.MethodDefinition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;

public class EfMethod extends MethodDefinition {
    
    private int name_index;

    private int descriptor_index; 

    EfConstantPool constant_pool;
    
    public EfMethod (EfConstantPool cp) {
        constant_pool = cp;
    }

    /**
     * Create a new method element and add it to the constant_pool.
     * @param m method definition
     * @param cp constant pool
     */
    public EfMethod (MethodDefinition m, EfConstantPool cp) {
        super(m);
        // The native and strictfp bits are cleared before the flags are stored, so neither is
        // written to the file.
        access_flags &= ~Modifier.NATIVE;
        access_flags &= ~Modifier.STRICT;
        constant_pool = cp;
        name_index = constant_pool.addConstantUtf8(method_name);
        descriptor_index = constant_pool.addConstantUtf8(descriptor);
    }

    /**
     * Read the method element
     */
    public void parse(DataInputStream stream) throws IOException {
        token = stream.readUnsignedByte();
        // readShort sign-extends the value, so flags with the top bit set become a negative int;
        // writeShort still writes back the same 16 bits.
        access_flags = stream.readShort();
        name_index = stream.readUnsignedShort();
        descriptor_index = stream.readUnsignedShort();
    }
    
    /**
     * Resolves all references for the method element. 
     */
    public void resolve() {
        method_name = constant_pool.getConstantUtf8(name_index).getUtf8String();
        descriptor = constant_pool.getConstantUtf8(descriptor_index).getUtf8String();
    }
    
    /**
     * Print the contents of method element in human readable format.
     * @param writer output writer
     * @param nTab number of tabs to be printed for the text
     */
    public void toText( PrintWriter writer, int nTab ) throws IOException {
        StringBuffer tabs = new StringBuffer();
        String tab;

        for( int i = 0; i < nTab; i++ )
            tabs.append("\t");
        tab = tabs.toString();
        writer.println (tab + "method_info {");
        writer.println (tab + "\ttoken\t" + Integer.toString(token) );
        writer.println (tab + "\taccess_flags\t" + Modifier.toString(access_flags));
        writer.println (tab + "\tname_index\t" + name_index + "\t\t// " + method_name);
        writer.println (tab + "\tDescriptor_Index\t" + descriptor_index + "\t\t// " + descriptor);
        writer.println (tab + "}");
    }

    /** 
     * Generate the converted binary. 
     * @param stream Data in binary format is written on this output stream. 
     * @throws IOException when data can't be written on given stream
     */
    public void toBinary(DataOutputStream stream) throws IOException {
        stream.writeByte(token);
        stream.writeShort(access_flags);
        stream.writeShort(name_index);
        stream.writeShort(descriptor_index);
    }

    public int getNameIndex() { return name_index; }
    public int getDescriptorIndex() { return descriptor_index; }

}
