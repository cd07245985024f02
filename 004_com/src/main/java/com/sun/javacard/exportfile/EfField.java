/*
 * Represents a field element of an export file, adding constant pool indices for its name and
 * descriptor and an optional ConstantValue attribute to the field definition. The building
 * constructor registers the name, the descriptor and, for static final fields, the constant value
 * in the shared pool. The reading path runs parse to collect raw indices and then resolve to fill
 * the inherited name, descriptor and value from the pool. toBinary writes the fields in the order
 * parse reads them.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.basicstructure.FieldDefinition;
import com.sun.javacard.converter.util.DataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;

public class EfField extends FieldDefinition {
    
    private int name_index;

    private int descriptor_index; 

    /**
     * Either empty or one EfConstantValueAttribute; parse rejects any other count.
     */
    private EfAttribute[] attributes;

    private EfConstantPool constant_pool;
    
    public EfField (EfConstantPool cp) {
        constant_pool = cp;
    }

    /** 
     * Create a new field element and add it to the constant_pool.
     * @param f field definition
     * @param cp constant pool
     */
    public EfField(FieldDefinition f, EfConstantPool cp) {
        super(f);
        constant_pool = cp;
        // Both strings go through addConstantUtf8, so a name or descriptor already in the pool
        // reuses that index.
        name_index = constant_pool.addConstantUtf8(field_name);
        descriptor_index = constant_pool.addConstantUtf8(descriptor);
        /* Only constantvalue_attribute are used. */
        if( Modifier.isStatic(access_flags) 
                && Modifier.isFinal(access_flags)
                && DataType.getType(descriptor) != 10 ) {
            // A static final field whose DataType code is not 10 must carry a value; only value[0]
            // is stored.
            if( value.length == 0 )
                throw new ExportFileFormatError();
            attributes = new EfAttribute[1];
            // The attribute is built with cp, the same pool as this field, so its indices refer to
            // this pool.
            attributes[0] = new EfConstantValueAttribute(cp, value[0]);
        } else {
            attributes = new EfAttribute[0];
        }
    }

    /**
     * Read the field element
     */
    public void parse(DataInputStream stream) throws IOException {
        token = stream.readUnsignedByte();
        // Flags are read as a signed short, and toBinary writes back the same 16 bits.
        access_flags = stream.readShort();
        name_index = stream.readUnsignedShort();
        descriptor_index = stream.readUnsignedShort();
        int n = stream.readUnsignedShort();
        /* Only constantvalue_attribute are used. */
        if( n == 1 ) {
            attributes = new EfAttribute[1];
            attributes[0] = new EfConstantValueAttribute(constant_pool);
            attributes[0].parse(stream);
        } else if ( n == 0 ) {
            attributes = new EfAttribute[0];
        } else {
            throw new ExportFileFormatError();
        }
    }
    
    /**
     * Resolves all references for the field element. 
     */
    public void resolve() {
        field_name = constant_pool.getConstantUtf8(name_index).getUtf8String();
        descriptor = constant_pool.getConstantUtf8(descriptor_index).getUtf8String();
        for( EfAttribute a : attributes ) {
            // Each attribute resolves before its value is read; afterwards value holds exactly one
            // element and replaces whatever was there before.
            a.resolve();
            /* Only constantvalue_attribute are used. */
            if( a instanceof EfConstantValueAttribute ) {
                value = new int[1];
                value[0] = ((EfConstantValueAttribute)a).getValue();
            }
        }
    }
    
    /**
     * Print the contents of field element in human readable format.
     * @param writer output writer
     * @param nTab number of tabs to be printed for the text
     */
    public void toText( PrintWriter writer, int nTab ) throws IOException {
        StringBuffer tabs = new StringBuffer();
        String tab;

        for( int i = 0; i < nTab; i++ )
            tabs.append("\t");
        tab = tabs.toString();
        writer.println (tab + "field_info {");
        writer.println (tab + "\ttoken\t" + token );
        writer.println (tab + "\taccess_flags\t" + Modifier.toString (access_flags));
        writer.println (tab + "\tname_index\t" + name_index + "\t\t// " + field_name);
        writer.println (tab + "\tDescriptor_Index\t" + descriptor_index + "\t\t// " + descriptor);
        writer.println (tab + "\tattributes_count\t" + attributes.length);
        if( attributes != null ) {
            writer.println (tab + "\tattributes {");
            for( EfAttribute a : attributes )
                a.toText(writer, nTab+1);
            writer.println (tab + "\t}");
        }    
        writer.println (tab + "}");
    }

    /** 
     * Generate the converted binary field element.
     * @param stream output stream 
     */
    public void toBinary(DataOutputStream stream) throws IOException {
        stream.writeByte(token);
        stream.writeShort(access_flags);
        stream.writeShort(name_index);
        stream.writeShort(descriptor_index);
        // The attribute count is written as a u2 and is 0 or 1 here, matching what parse accepts.
        stream.writeShort(attributes.length);
        for( EfAttribute a : attributes )
            a.toBinary(stream);
    }
    
    public int getNameIndex() { return name_index; }
    public int getDescriptorIndex() { return descriptor_index; }
    /**
     * Returns the ConstantValue attribute if there is one, otherwise null.
     */
    public EfAttribute getAttribute() { 
        if( attributes != null && attributes.length > 0 ) 
            return attributes[0]; 
        else
            return null;
    }

}
