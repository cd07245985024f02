/*
 * Holds a string constant that refers by index to a UTF-8 entry. parse stores the index, and
 * resolve copies that entry's text, so getString returns null until resolve has run.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class JConstantString extends JConstant {
    public JConstantString(JConstantPool cp) {
        super(cp);
    }

    @Override
    public void dump(PrintWriter fo) {
        // Looks the text up in the pool directly, so the line is complete even when resolve has
        // not been called.
        fo.println("JConstantString  " + string_index + "="
                + cp.getConstantUtf8(string_index).getString());
    }

    public String getString() {
        return theString;
    }

    @Override
    public void parse(DataInputStream is) throws IOException {
        string_index = is.readUnsignedShort();
    }

    @Override
    public void resolve() {
        if (resolved) {
            return;
        }

        JConstantUtf8 jc = cp.getConstantUtf8(string_index);
        if (!jc.resolved) {
            jc.resolve();
        }

        theString = jc.getString();
        resolved = true;
    }

    private int string_index;

    private String theString;
}
