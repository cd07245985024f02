/*
 * Holds a double constant read straight from the stream as eight big-endian bytes in IEEE 754
 * form; no pool lookup is involved.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class JConstantDouble extends JConstant {
    public JConstantDouble(JConstantPool cp) {
        super(cp);
    }

    @Override
    public void dump(PrintWriter fo) {
        fo.println("JConstantDouble  " + v);
    }

    public double getDouble() {
        return v;
    }

    @Override
    public void parse(DataInputStream is) throws IOException {
        v = is.readDouble();
    }

    private double v;
}
