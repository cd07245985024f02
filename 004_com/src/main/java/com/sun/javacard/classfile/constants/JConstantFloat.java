/*
 * Holds a float constant read straight from the stream as four big-endian bytes in IEEE 754 form;
 * this class adds no resolve logic of its own.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class JConstantFloat extends JConstant {
    public JConstantFloat(JConstantPool cp) {
        super(cp);
    }

    @Override
    public void dump(PrintWriter fo) {
        fo.println("JConstantFloat  " + v);
    }

    public float getFloat() {
        return v;
    }

    @Override
    public void parse(DataInputStream is) throws IOException {
        v = is.readFloat();
    }

    private float v;
}
