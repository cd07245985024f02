/*
 * Holds an int constant read straight from the stream as four big-endian two's-complement bytes;
 * this class adds no resolve logic, and dump prints the value.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class JConstantInteger extends JConstant {
    public JConstantInteger(JConstantPool cp) {
        super(cp);
    }

    @Override
    public void dump(PrintWriter fo) {
        fo.println("JConstantInteger  " + v);
    }

    public int getInt() {
        return v;
    }

    @Override
    public void parse(DataInputStream is) throws IOException {
        v = is.readInt();
    }

    private int v;
}
