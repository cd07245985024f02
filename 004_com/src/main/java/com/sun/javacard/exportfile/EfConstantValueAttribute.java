/*
 * Represents a ConstantValue attribute, whose body is one u2 index to an Integer constant. The
 * building constructor registers the attribute name and the value in the pool. parse reads only
 * indices, and resolve later fetches the name and value through them.
 */
package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class EfConstantValueAttribute extends EfAttribute {

    private String name;

    private int name_index;

    /**
     * Fixed at 2, the size of value_index in bytes; parse rejects any other length.
     */
    private int attribute_length;

    private int value_index;

    private int value;

    private EfConstantPool cp;

    public EfConstantValueAttribute( EfConstantPool cp ) {
        name = "ConstantValue";
        attribute_length = 2;
        this.cp = cp;
    }
 
    public EfConstantValueAttribute( EfConstantPool cp, int v ) {
        name = "ConstantValue";
        attribute_length = 2;
        this.cp = cp;
        // Both add calls reuse existing pool entries, so constant fields share one "ConstantValue"
        // Utf8 entry, and equal values share one Integer entry.
        name_index = cp.addConstantUtf8(name);
        value = v;
        value_index = cp.addConstantInteger(v);
    }

    public void parse ( DataInputStream stream ) throws IOException {
        name_index = stream.readUnsignedShort();
        if( stream.readInt() != attribute_length )
            throw new ExportFileFormatError();
        value_index = stream.readUnsignedShort();
    }

    public void resolve() {
        name = cp.getConstantUtf8(name_index).getUtf8String();
        // Throws ExportFileFormatError if either index points at a constant of the wrong kind.
        value = cp.getConstantInteger(value_index).getIntValue();
    }

    public void toText( PrintWriter writer, int nTab ) throws IOException {
        StringBuffer tabs = new StringBuffer();
        String tab;

        for( int i = 0; i < nTab; i++ )
            tabs.append("\t");

        tab = tabs.toString();
        writer.println (tab + "ConstantValue_attribute {");
        writer.println (tab + "\tattribute_name_index\t" + name_index + "\t\t// " + name);
        writer.println (tab + "\tattribute_length\t" + attribute_length);
        writer.println (tab + "\tconstantvalue_index\t" + value_index + "\t\t// value = " + value);
        writer.println (tab + "}");
    }

    public void toBinary(DataOutputStream stream) throws IOException {
        // Writes 8 bytes: a u2 name index, a u4 length of 2 and a u2 value index, mirroring parse.
        stream.writeShort( name_index );
        stream.writeInt( attribute_length );
        stream.writeShort( value_index );
    }

    public String getName() { return name; }
    public int getNameIndex() { return name_index; }
    public int getValue() { return value; }
    public int getValueIndex() { return value_index; }
    public int getAttributeLength() { return attribute_length; }
}
