/*
 * Abstract base for member references that pair a class index with a name-and-type index. parse
 * reads the two unsigned indexes in that order. resolve turns them into the class name, member
 * name and descriptor through the shared pool, resolving each target first if needed.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class JConstantMemberRef extends JConstant {
    public JConstantMemberRef(JConstantPool cp) {
        super(cp);
    }

    public String getClassName() {
        return classname;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getMemberName() {
        return membername;
    }

    @Override
    public void parse(DataInputStream is) throws IOException {
        classIndex = is.readUnsignedShort();
        nameAndTypeIndex = is.readUnsignedShort();
    }

    @Override
    public void resolve() {
        // The resolved flag turns repeat calls into no-ops, so the strings are set once; before
        // the first call all three getters return null.
        if (resolved) {
            return;
        }

        JConstantClass jcc = cp.getConstantClass(classIndex);
        if (!jcc.resolved) {
            jcc.resolve();
        }
        classname = jcc.getClassName();

        JConstantNameAndType jcnt = cp.getConstantNameAndType(nameAndTypeIndex);

        if (!jcnt.resolved) {
            jcnt.resolve();
        }
        
        membername = jcnt.getName();
        descriptor = jcnt.getDescriptor();
        
        resolved = true;
    }

    private int classIndex, nameAndTypeIndex;

    private String classname, membername, descriptor;
}
