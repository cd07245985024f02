/*
 * Holds a long constant read straight from the stream as eight big-endian bytes; this class adds
 * no resolve logic, and getLong returns what parse stored.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class JConstantLong extends JConstant {
    public JConstantLong(JConstantPool cp) {
        super(cp);
    }

    @Override
    public void dump(PrintWriter fo) {
        fo.println("JConstantLong  " + v);
    }

    public long getLong() {
        return v;
    }

    @Override
    public void parse(DataInputStream is) throws IOException {
        v = is.readLong();
    }

    private long v;
}
