/*
 * Reads, resolves, prints and writes a whole export file: magic number, format versions, a
 * constant pool, the index of this package's pool entry and a list of exported classes. After
 * read, resolve must be called: it resolves the pool, copies the package name, versions and AID
 * from the package entry into the inherited fields, and links every class. The exported classes
 * share this file's constant pool. Write sends out the fields in the same order read expects them.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.model.ClassBytes;
import com.sun.javacard.converter.util.ByteUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;

public final class ExportFile extends com.sun.javacard.model.ClassBytes {
    public static byte version = (byte)1;
    /**
     * Written as is by write and replaced by whatever read finds; read does not compare it with
     * this default.
     */
    private int magic = (int)0x00FACADE;
    private byte minorVersion, majorVersion;
    private ConstantPool constantPool;
    private ClassInfo[] exportClasses;
    private int thisPackage;

    public ExportFile () {
    }

    public ExportFile (byte packageMinor, byte exportVersion, byte packageMajor, ClassBytes ctl,  ConstantPool pool, ClassInfo [] exportedClasses) {
        super (ctl);
        // Only major version 2 is accepted by ExportLoader, so the constructor always sets it.
        majorVersion = (byte)2;  //version for this export file format
        minorVersion = exportVersion;
        exportClasses = exportedClasses;
        constantPool = pool;
        // Adds the package entry to the pool and keeps its index, which resolve later uses to find
        // the name and versions.
        thisPackage = constantPool.addPackage(ctl, packageMajor);
    }

    public final void read (DataInputStream input) throws IOException {
        magic = input.readInt ();
        minorVersion = input.readByte();
        majorVersion = input.readByte();
        constantPool = new ConstantPool();
        constantPool.read (input);
        thisPackage = input.readUnsignedShort();
        // The class count is one unsigned byte, so 0 to 255 classes are read.
        exportClasses = new ClassInfo[input.readUnsignedByte()];
        for (int k = 0; k < exportClasses.length; k++) {
            ClassInfo export;
            (export = new ClassInfo (constantPool)).read (input);
            exportClasses[k] = export;
        }

        // The stream must end right after the last class: an EOFException here means a clean end,
        // while any byte left over raises StreamCorruptedException.
        try {
            input.readByte();
            throw new StreamCorruptedException();
        } catch (EOFException o) {
            return;
        }
    }

    public final void resolve () {
        constantPool.resolve();
        PoolEntry entry;
        // this_package must point to a PackageConstant; any other entry type is a format error.
        if ((entry = constantPool.getEntry(thisPackage)) instanceof PackageConstant) {
            PackageConstant pkg = (PackageConstant)entry;
            name = pkg.getName();
            packageMinorVersion = pkg.getMinorVersion();
            packageMajorVersion = pkg.getMajorVersion();
            aid = pkg.getAid();
        }
        else
            throw new ExportFormatException();

        // Classes are linked only after the pool is resolved, since linking looks their names up
        // in the pool.
        for (int i = 0; i < exportClasses.length; i++)
            exportClasses[i].link();
    }

    public final byte getMinorVersion () {
        return minorVersion;
    }

    public final byte getMajorVersion () {
        return majorVersion;
    }

    public final ClassInfo[] getExportClasses () {
        return exportClasses;
    }

    /**
     * Linear scan returning the first class with the name, or null; names are set only after
     * resolve has linked the classes.
     */
    public final ClassInfo getExportClassByName (String name) {
        for (int i = 0; i < exportClasses.length; i++)
            if (exportClasses[i].getName().equals(name))
                return exportClasses[i];
        return null;
    }

    /**
     * Matches on the class's constant pool name index, not on its position in the array.
     */
    public final ClassInfo getExportClassByIndex (int index) {
        for (int i =0; i < exportClasses.length; i++)
            if (exportClasses[i].getNameIndex() == index)
                return exportClasses[i];
        return null;
    }

    public final void print (PrintWriter out) {
        String tab = new String("\t");
        out.println("export file {" + "\t\t// " + name);
        out.println(tab + "magic\t" + ByteUtil.toPaddedHex(magic)
                    + "\t\t // in hex");
        out.println(tab + "minor_version\t" + minorVersion);
        out.println(tab + "major_version\t" + majorVersion);
        out.println(tab + "constant_pool_count\t" + constantPool.getCount());
        out.println(tab + "constant_pool {");
        constantPool.print(out, 2);
        out.println(tab + "}");
        out.println(tab + "this_package\t" + thisPackage);
        out.println(tab + "export_class_count\t" + exportClasses.length);
        out.println(tab + "export_classes {");
        for (int i = 0; i < exportClasses.length; i++)
            exportClasses[i].print(out, 2);
        out.println(tab + "}");
        out.println("}");

        out.flush();
    }

    /**
     * The class count is written as a single byte, as read expects it.
     */
    public final void write (DataOutputStream output) throws IOException {
        output.writeInt (magic);
        output.writeByte (minorVersion);
        output.writeByte (majorVersion);
        constantPool.write(output);
        output.writeShort(thisPackage);
        output.writeByte(exportClasses.length);
        for (int i = 0; i < exportClasses.length; i++)
            exportClasses[i].write (output);
    }
}
