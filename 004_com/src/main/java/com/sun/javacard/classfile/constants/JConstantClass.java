/*
 * Holds a class constant that points at a UTF-8 entry by index. parse stores that index from the
 * stream. resolve later looks the entry up in the shared pool, resolving it first if needed, and
 * caches its text as the class name.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class JConstantClass extends JConstant {
    public JConstantClass(JConstantPool cp) {
        super(cp);
    }

    @Override
    public void dump(PrintWriter fo) {
        fo.println("JConstantClass  " + name_index + " "
                + cp.getConstantUtf8(name_index).getString());
    }

    /**
     * Returns null until resolve has copied the name.
     */
    public String getClassName() {
        return name;
    }

    public int getClassNameIndex() {
        return name_index;
    }

    @Override
    public void parse(DataInputStream is) throws IOException {
        name_index = is.readUnsignedShort();
    }

    @Override
    public void resolve() {
        if (resolved) {
            return;
        }

        JConstantUtf8 jcu = cp.getConstantUtf8(name_index);

        if (!jcu.resolved) {
            jcu.resolve();
        }

        name = jcu.getString();

        resolved = true;
    }

    private int name_index;

    private String name;
}
