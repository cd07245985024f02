package com.sun.javacard.exportfile;

import com.sun.javacard.basicstructure.PackageDefinition;
import com.sun.javacard.converter.util.Strings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;

/**
** <pre>
** ExportFile {
**   u4    magic;
**   u1    minor_version;
**   u1    major_version;
**
**   u2    constant_pool_count;
**   cp_info  constant_pool[constant_pool_count];
**
**   u2    this_package;
**   u1    export_class_count;
**   export_class_info  classes[export_class_count];
**
** }
** </pre>
*/
public class EfExportFile extends PackageDefinition {

    /**
     * These static fields are not final, so any code can reassign them.
     */
    public static byte APPLET_PACKAGE = 0x00;

    public static byte LIBRARY_PACKAGE = 0x01;

    private int magic;

    private byte major_version;

    private byte minor_version;

    private byte flags;

    private EfConstantPool constant_pool;

    private int this_package_index; // constant pool index of the CONSTANT_Package entry

    private EfClass[] classes;

    public EfExportFile() {
        // Magic number written first by toBinary and read back by parse; parse does not check it.
        magic = 0x00FACADE;
    }

    /**
     * constructor
     * @param major_version major version number of the export file format
     * @param minor_version minor version number of the export file format
     * @param flags package flag used for constant pool entry creation
     * @param p package definition
     * @param constant_pool constant pool
     * @param classes classes defined in the package
     */
    public EfExportFile( byte major_version, byte minor_version,
            byte flags, PackageDefinition p, EfConstantPool constant_pool,
            EfClass[] classes ) {
        super(p);
        magic = 0x00FACADE;
        this.major_version = major_version;
        this.minor_version = minor_version;
        this.flags = flags;
        this.classes = classes;
        this.constant_pool = constant_pool;
        // Adds the package entry to the shared pool, or reuses it if the same package is already
        // there, and keeps its index.
        this_package_index = constant_pool.addConstantPackage( p, flags );
    }

    /**
     * Parse method that reads data from the given stream 
     * initializes the export file fields.
     * 
     * @param stream data stream from which export file will be parsed
     * @throws StreamCorruptedException if data follows the last class
     */
    public void parse( DataInputStream stream ) throws IOException {
        magic = stream.readInt();
        // The minor version comes before the major version, matching the ExportFile layout above;
        // toBinary writes them in the same order.
        minor_version = stream.readByte();
        major_version = stream.readByte();

        // A new pool is made for each parse, so the classes below all refer to this file's pool.
        constant_pool = new EfConstantPool();
        constant_pool.parse( stream );
        this_package_index = stream.readUnsignedShort();
        classes = new EfClass[stream.readUnsignedByte()];
        for( int i = 0; i < classes.length; i++ ) {
            EfClass c = new EfClass( constant_pool );
            c.parse(stream);
            classes[i] = c;
        }
        /* confirm that there is nothing more in the file */
        try {
            // A clean end of stream here means the file is well formed; any byte left over makes
            // the file invalid.
            stream.readByte();  // throw an exception of EOF
            throw new StreamCorruptedException();   // no EOF, something left in the file
        } catch ( EOFException eof ) {
            return; // this is a valid file
        }
    }

    /**
     * Resolves all references to the constant pool.
     */
    public void resolve() {
        constant_pool.resolve();
        // Throws ExportFileFormatError if this_package_index does not point at a package entry.
        EfConstantPackage cp = constant_pool.getConstantPackage(this_package_index);
        package_name = cp.getPackageName();
        package_minor_version = cp.getMinorVersion();
        package_major_version = cp.getMajorVersion();
        aid = cp.getAID();

        for( EfClass efClass : classes )
            efClass.resolve();
    }

    public int getMagic() { return magic; }
    public byte getMinorVersion() { return minor_version; }
    public byte getMajorVersion() { return major_version; }
    public int getThisPackageIndex() { return this_package_index; }
    public EfConstantPool getConstantPool() { return constant_pool; }
    public EfClass[] getClasses() { return classes; }

    /**
     * Get the corresponding class in this package by name 
     * @param className name of the class for which class object is needed
     * @return class object associated with given class name, null if given name
     * doesn't match with any class name in the application
     */
    public EfClass getClass(String className) {
        for (EfClass efClass : classes) {
            if (efClass.getClassName().equals(className))
                {
                    return efClass;
                }
        }
        return null;
    }

    /**
     * Get the corresponding class by its token
     * @param token The class token. 
     * @return class object associated with given token, null if no such token
     * exists.
     */
    public EfClass getClass(int token) {
        for (EfClass efClass : classes) {
            if (efClass.getClassToken() == token)
                {
                    return efClass;
                }
        }
        return null;
    }
  
    /**
     * Print the export file, along with all classes, in human readable form  
     * @param writer place where text will be printed
     */
    public void toText(PrintWriter writer) throws IOException {
        int nTab = 1;
        String tab = new String("\t");
       
        // package_name is set only by the constructor or by resolve(), so toText before resolve()
        // prints null for a parsed file.
        writer.println ("export file {\t\t// " + package_name);
        writer.println (tab + "magic\t" + Strings.toHexString(magic) + "\t\t // in hex");
        writer.println (tab + "minor_version\t" + minor_version);
        writer.println (tab + "major_version\t" + major_version);
        writer.println (tab + "constant_pool_count\t" + constant_pool.getSize());
        writer.println (tab + "constant_pool {");
        constant_pool.toText(writer, nTab+1);
        writer.println (tab + "}");
        
        writer.println (tab + "this_package\t" + this_package_index);
        writer.println (tab + "export_class_count\t" + classes.length);
        writer.println (tab + "export_classes {");
        
        for (EfClass efClass: classes)
            {
                efClass.toText(writer, nTab+1);
            }
        writer.println (tab + "}");
        writer.println ("}");
        writer.flush();
    }

    /**
     * Generate the converted export file, that is, writes it to given stream in
     * intended format
     * @param stream intended data stream where binary export file is dumped 
     * @throws IOException is throws when failure occurs during writing to given 
     * stream  
     */
    public void toBinary( DataOutputStream stream ) throws IOException {
        stream.writeInt(magic);
        stream.writeByte(minor_version);
        stream.writeByte(major_version);
        constant_pool.toBinary(stream);
        stream.writeShort(this_package_index);
        // The class count is one byte, so only the low 8 bits are written; parse reads it back as
        // 0 to 255.
        stream.writeByte(classes.length);
        for( EfClass c : classes )
            c.toBinary(stream);
    }
}
