/*
 * Holds a field reference made of two pool indexes, one to a class entry and one to a
 * name-and-type entry. parse reads both indexes in that stream order. resolve follows each index
 * through the shared pool and copies out the strings, so the getters return null until resolve has
 * run.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;

public class JConstantFieldRef extends JConstant {
    public JConstantFieldRef(JConstantPool cp) {
        super(cp);
    }

    public String getClassName() {
        return class_name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getFieldName() {
        return field_name;
    }

    @Override
    public void parse(DataInputStream is) throws IOException {

        class_index = is.readUnsignedShort();
        nameAndType_index = is.readUnsignedShort();
    }

    @Override
    public void resolve() {
        if (resolved) {
            return;
        }

        // Each target is resolved first if needed, so this works whatever order the pool's entries
        // get resolved in.
        JConstantClass jcc = cp.getConstantClass(class_index);
        if (!jcc.resolved) {
            jcc.resolve();
        }
        class_name = jcc.getClassName();

        JConstantNameAndType jcnt = cp.getConstantNameAndType(nameAndType_index);
        if (!jcnt.resolved) {
            jcnt.resolve();
        }
        
        field_name = jcnt.getName();
        descriptor = jcnt.getDescriptor();
        resolved = true;
    }

    private int class_index, nameAndType_index;

    private String class_name;

    private String field_name;

    private String descriptor;
}
