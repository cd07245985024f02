package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This corresponds to a CONSTANT_Integer_info struct of CAP Specification
 *
 */
public class EfConstantInteger extends EfConstant {

    /**
     * Value of the constant; set by the constructor or by parse().
     */
    private int value;
    private EfConstantPool constant_pool;

    /**
     * Constructor
     */
    public EfConstantInteger(EfConstantPool constant_pool) {
        this.constant_pool = constant_pool;
    }

    /**
     * Constructor Used to form export file from an inmemory representation of Cap
     * file
     *
     */
    public EfConstantInteger(EfConstantPool constant_pool, int value) {
        this.constant_pool = constant_pool;
        this.value = value;
    }

    /**
     * from binary exp, populate this object
     */
    @Override
    public void parse(DataInputStream dataInputStream) throws java.io.IOException {
        // Reads four bytes as a signed big-endian int, with no tag byte.
        value = dataInputStream.readInt();
    }

    public int getIntValue() {
        return value;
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

        printWriter.println(indent + "Constant_Integer_info {");
        // tag
        printWriter.println(indent + "\ttag\t" + 3);
        // print integer value
        printWriter.println(indent + "\tbytes\t" + Integer.toString(value));
        printWriter.println(indent + "}");
    }

    /**
     * write the infomation encapsulated by this object to an binary cap file
     *
     */
    @Override
    public void toBinary(DataOutputStream dataOutputStream) throws java.io.IOException {
        // Writes tag 3 before the value, mirroring toText.
        dataOutputStream.writeByte(3);
        dataOutputStream.writeInt(value);
    }
}
