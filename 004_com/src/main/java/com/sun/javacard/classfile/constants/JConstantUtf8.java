/*
 * Holds raw text from the stream. parse reads an unsigned two-byte length, then exactly that many
 * bytes, and decodes them with the platform default charset into the string that other constants
 * copy through getString.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class JConstantUtf8 extends JConstant {
    public JConstantUtf8(JConstantPool cp) {
        super(cp);
    }

    @Override
    public void dump(PrintWriter fo) {
        fo.println("JConstantUtf8  " + string);
    }

    public String getString() {
        return string;
    }

    @Override
    public void parse(DataInputStream is) throws IOException {
        int length = is.readUnsignedShort();
        byte[] buffer = new byte[length];
        is.readFully(buffer);
        string = new String(buffer);
    }

    private String string;
}
