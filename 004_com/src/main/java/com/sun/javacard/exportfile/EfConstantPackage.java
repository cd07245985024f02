/*
 * Represents the package entry of an export file constant pool, tag 13. It is either built from a
 * PackageDefinition or read from a stream. A built entry gets its name index at once, by finding
 * or adding a matching Utf8 entry in the shared pool. A parsed entry holds only the index until
 * resolve looks the name up, so resolve must follow parsing of the whole pool. toBinary and toText
 * emit the fields in the same order that parse reads them.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.basicstructure.PackageDefinition;
import com.sun.javacard.converter.util.Strings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class EfConstantPackage extends EfConstant {

    private byte flags;

    private int name_index; // constant pool index of a CONSTANT_Utf8 entry

    private byte minor_version;

    private byte major_version;

    /**
     * Reference to the AID array; getAID hands out this same array.
     */
    private byte  aid[];
    private String package_name;
    
    private EfConstantPool constant_pool;

    public EfConstantPackage( EfConstantPool cp ) {
        constant_pool = cp;
    }

    public EfConstantPackage( EfConstantPool cp, PackageDefinition p, byte flags ) {
        constant_pool = cp;
        this.flags = flags;
        minor_version = p.getPackageMinorVersion();
        major_version = p.getPackageMajorVersion();
        aid = p.getAID();
        package_name = p.getPackageName();
        // Scans a snapshot of the pool for a Utf8 entry whose text equals the package name; the
        // first match is reused, so no duplicate name entry is added.
        EfConstant[] a = constant_pool.getConstants();
        for( int i = 0; i < a.length; i++ ) {
            if( (a[i] instanceof EfConstantUtf8) 
                    && ((EfConstantUtf8) a[i]).getUtf8String().equals(package_name) ) {
                name_index = i;
                return;
            }
        }
        // not found, add a new EfConstantUtf8 to constant_pool
        name_index = constant_pool.addConstantUtf8(package_name);
    }

    public void parse( DataInputStream stream ) throws IOException {
        flags = stream.readByte();
        name_index = stream.readUnsignedShort();
        minor_version = stream.readByte();
        major_version = stream.readByte();
        // The length prefix is an unsigned byte, so the array holds 0 to 255 bytes before
        // readFully fills it.
        aid = new byte[stream.readUnsignedByte()];
        stream.readFully(aid);
    }

    /**
     * Resolve the reference to the ConstantPool.
     */
    public void resolve() {
        // The entry at name_index must be a Utf8 constant, or getConstantUtf8 throws
        // ExportFileFormatError; after parse and before this runs, package_name is null and toText
        // prints null.
        package_name = constant_pool.getConstantUtf8(name_index).getUtf8String();
    }

    public void toText( PrintWriter writer, int nTab ) throws IOException {
        StringBuffer tabs = new StringBuffer();
        String tab;

        for( int i = 0; i < nTab; i++ )
            tabs.append("\t");
        tab = tabs.toString();
        writer.println (tab + "CONSTANT_Package_info {");
        writer.println (tab + "\ttag\t" + 13);
        writer.println (tab + "\tflags\t" + Integer.toHexString( flags ));
        writer.println (tab + "\tname_index\t" + name_index + "\t\t// " + package_name);
        writer.println (tab + "\tminor_version\t" + minor_version);
        writer.println (tab + "\tmajor_version\t" + major_version);
        writer.println (tab + "\taid_length\t" + aid.length);
        writer.println (tab + "\taid\t" + Strings.toHexString(aid, ":") );
        writer.println (tab + "}");
    }

    public void toBinary(DataOutputStream stream) throws IOException {
        // Tag 13 comes first, matching the case in EfConstantPool.parse that builds this class.
        stream.writeByte(13);
        stream.writeByte(flags);
        stream.writeShort(name_index);
        stream.writeByte(minor_version);
        stream.writeByte(major_version);
        stream.writeByte(aid.length);
        stream.write( aid, 0, aid.length );
    }

    public int getNameIndex() { return name_index; }
    public byte getMinorVersion() { return minor_version; }
    public byte getMajorVersion() { return major_version; }
    public byte[] getAID() { return aid; }
    public String getPackageName() { return package_name; } 
}
