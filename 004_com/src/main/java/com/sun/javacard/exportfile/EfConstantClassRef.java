package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This encapsulates the export file representation of a CONSTANT_Classref_info
 * of class section inCap Cap file
 *
 */
public class EfConstantClassRef extends EfConstant {

    private int name_index;
    private String name;
    private EfConstantPool constant_pool;

    /**
     * Constructor
     *
     */
    public EfConstantClassRef(EfConstantPool constant_pool) {
        // Used before parse(); name stays null until resolve() runs.
        this.constant_pool = constant_pool;
    }

    /**
     * Constructor Used to form export file from an inmemory representation of Cap
     * file
     *
     */
    public EfConstantClassRef(EfConstantPool constant_pool, String name) {
        this.constant_pool = constant_pool;

        // Looks for an existing UTF-8 entry with this exact name and reuses its index, so repeated
        // names add no duplicates.
        EfConstant[] constants = this.constant_pool.getConstants();

        this.name = name;

        for (int i = 0; i < constants.length; ++i) {
            if (constants[i] instanceof EfConstantUtf8) {
                if (((EfConstantUtf8) constants[i]).getUtf8String().equals(name)) {
                    name_index = i;
                    return;
                }
            }
        }

        // With no match, a new UTF-8 entry is appended and its index is used.
        name_index = constant_pool.addConstantUtf8(name);
    }

    /**
     * from binary exp, populate this object Only underlying indexes are
     * parsed out actual infomation needs to be resolved by calling resolve()
     */
    @Override
    public void parse(DataInputStream dataInputStream) throws java.io.IOException {
        name_index = dataInputStream.readUnsignedShort();
    }

    /**
     * Called after parsing from a binary exp or binary cap file, to resolve
     * references and get actual information from constant_pool
     *
     */
    @Override
    public void resolve() {
        // Requires parse() or the constructor to have set name_index to a UTF-8 entry.
        name = constant_pool.getConstantUtf8(name_index).getUtf8String();
    }

    /**
     * write the infomation encapsulated by this object to an text file, based on
     * information already parsed
     *
     */
    @Override
    public void toText(PrintWriter printWriter, int indentLevel) throws java.io.IOException {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < indentLevel; ++i) {
            sb.append("\t");
        }
        String indent = sb.toString();

        printWriter.println(indent + "Constant_Classref_info {");
        // tag
        printWriter.println(indent + "\ttag\t" + 7);
        // print name_index and its real string value
        printWriter.println(indent + "\tname_index\t" + name_index + "\t\t// " + name);
        printWriter.println(indent + "}");
    }

    /**
     * write the infomation encapsulated by this object to an binary cap file
     *
     */
    @Override
    public void toBinary(DataOutputStream dataOutputStream) throws java.io.IOException {
        // Writes tag 7, then the two-byte name index; parse() expects the tag to be already
        // consumed.
        dataOutputStream.writeByte(7);
        //name index of constant pool
        dataOutputStream.writeShort(name_index);
    }

    /**
     * Returns the name index of the class represented by this name index is an
     * index into the contant pool which references aCONSTANT_Utf8_info struct
     * that in turn contains the name of the class
     */
    public int getClassNameIndex() {
        return name_index;
    }

    /**
     * return the class name of this reference
     */
    public String getClassName() {
        return name;
    }
}
