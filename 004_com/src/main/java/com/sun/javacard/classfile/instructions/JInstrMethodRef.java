/*
 * Keeps the parent's two-byte index parse and three-byte size. It replaces the type-code dispatch
 * in resolve with a method-reference lookup and copies the class name, method name and descriptor
 * from the result.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantMethodRef;
import com.sun.javacard.classfile.constants.JConstantPool;

public class JInstrMethodRef extends JInstrCpShortRef {

    protected String class_name;
    protected String method_name;
    protected String descriptor;

    public JInstrMethodRef(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public String getClassName() {
	return class_name;
    }

    public String getMethodName() {
	return method_name;
    }

    public String getDescriptor() {
	return descriptor;
    }

    public void resolve() {
	constant_ref = cp.getConstantMethodRef(cp_index);
	JConstantMethodRef const_mret = 
	    (JConstantMethodRef)constant_ref;
	// When the lookup returns null, the three names stay null and no exception is raised, unlike
	// the interface variant, which throws.
	if(const_mret != null) {
	    class_name = const_mret.getClassName();
	    method_name = const_mret.getMethodName();
	    descriptor = const_mret.getDescriptor();
	}
    }
}
