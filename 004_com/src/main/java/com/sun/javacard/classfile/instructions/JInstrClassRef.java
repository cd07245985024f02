/*
 * Handles instructions whose two-byte index names a class constant. The inherited parse reads the
 * index first. After that, resolve looks up the class constant and caches both the constant and
 * its class name.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantClass;
import com.sun.javacard.classfile.constants.JConstantPool;

public class JInstrClassRef extends JInstrShortIndex {

    private String class_name;
    private JConstantClass constant_class;

    public JInstrClassRef(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    /**
     * Stays null until resolve has run.
     */
    public String getClassName() {
	return class_name;
    }

    public JConstantClass getConstantClassRef() {
	return constant_class;
    }

    public void resolve() {
	constant_class = cp.getConstantClass(index);
	class_name = constant_class.getClassName();
    }
}
