/*
 * Holds a name-and-type constant: two pool indexes to UTF-8 entries, one for a member name and one
 * for its descriptor. parse reads the name index, then the descriptor index. resolve looks up both
 * entries through the shared pool and caches their text for the getters.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class JConstantNameAndType extends JConstant {
    public JConstantNameAndType(JConstantPool cp) {
        super(cp);
    }

    @Override
    public void dump(PrintWriter fo) {
        // Reads the text from the UTF-8 entries rather than the cached fields, and those entries
        // fill their text during parse, so this prints names even before resolve; for indexes 5
        // and 6 naming foo and ()V it prints the indexes as 5,6 followed by foo and ()V.
        fo.println("JConstantNameAndType  " + name_index + "," + descriptor_index
                + " " + cp.getConstantUtf8(name_index).getString() + " "
                + cp.getConstantUtf8(descriptor_index).getString());
    }

    public String getDescriptor() {
        return descriptor;
    }

    public int getDescriptorIndex() {
        return descriptor_index;
    }

    public String getName() {
        return name;
    }

    public int getNameIndex() {
        return name_index;
    }

    @Override
    public void parse(DataInputStream is) throws IOException {
        name_index = is.readUnsignedShort();
        descriptor_index = is.readUnsignedShort();
    }

    @Override
    public void resolve() {
        if (resolved) {
            return;
        }

        JConstantUtf8 jcu8 = cp.getConstantUtf8(name_index);
        if (!jcu8.resolved) {
            jcu8.resolve();
        }
        
        name = jcu8.getString();

        JConstantUtf8 jcu82 = cp.getConstantUtf8(descriptor_index);
        if (!jcu82.resolved) {
            jcu82.resolve();
        }
        
        descriptor = jcu82.getString();
        resolved = true;
    }

    private int name_index, descriptor_index;

    private String name;

    private String descriptor;
}
