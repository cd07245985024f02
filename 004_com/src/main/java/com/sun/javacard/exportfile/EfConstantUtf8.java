/*
 * Holds one Utf8 constant pool entry, keeping both the Java string and its UTF8-encoded bytes.
 * Text output shows the string, while binary output writes the exact bytes. An entry is either
 * built from a string or filled by parse from a length-prefixed byte run.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.converter.ConverterInternalError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class EfConstantUtf8 extends EfConstant {

    private String utf8String;
    private byte[] utf8Bytes;
    private EfConstantPool constant_pool;

    public EfConstantUtf8( EfConstantPool cp ) {
        constant_pool = cp;
    }

    public EfConstantUtf8( EfConstantPool cp, String s ) {
        constant_pool = cp;
        utf8String = s;
        try {
            // UTF8 is a standard Java charset name; the catch exists because the API declares the
            // checked exception.
            utf8Bytes = s.getBytes( "UTF8" );
        } catch( UnsupportedEncodingException e ) {
            throw new ConverterInternalError( e.getMessage() );
        }
    }

    public void parse( DataInputStream stream ) throws IOException {
        utf8Bytes = new byte[stream.readUnsignedShort()];
        stream.readFully( utf8Bytes );
        utf8String = new String( utf8Bytes, "UTF8" );
    }

    public String getUtf8String() { return utf8String; }
    public byte[] getUtf8Bytes() { return utf8Bytes; }

    public void toText( PrintWriter writer, int nTab ) throws IOException {
        StringBuffer tabs = new StringBuffer();
        String tab;

        for( int i = 0; i < nTab; i++ )
            tabs.append("\t");
        
        tab = tabs.toString();
        writer.println (tab + "Constant_Utf8_info {");
        writer.println (tab + "\ttag\t" + 1);
        writer.println (tab + "\tlength\t" + utf8Bytes.length);
        writer.println (tab + "\tbytes\t" + utf8String );
        writer.println (tab + "}");
    }

    public void toBinary(DataOutputStream stream) throws IOException {
        stream.writeByte(1);
        // The length is the byte count, not the character count: "é" is one char but two bytes, so
        // it writes length 2.
        stream.writeShort(utf8Bytes.length);
        stream.write( utf8Bytes, 0, utf8Bytes.length );
    }
}
