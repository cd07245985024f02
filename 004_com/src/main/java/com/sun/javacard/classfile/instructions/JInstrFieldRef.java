package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantFieldRef;
import com.sun.javacard.classfile.constants.JConstantPool;

// InstrFieldRef represents instructions which have opcode
// followed by two byte operand which refers to constant pool entry
// which is of type FieldRef.

public class JInstrFieldRef extends JInstrShortIndex {

    /**
     * These three strings stay null until resolve runs.
     */
    private String class_name;
    private String field_name;
    private String descriptor;

    private JConstantFieldRef const_fieldref;

    public JInstrFieldRef(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public String getClassName() {
	return class_name;
    }

    public String getFieldName() {
	return field_name;
    }

    public String getDescriptor() {
	return descriptor;
    }

    public JConstantFieldRef getConstantFieldRef() {
	return const_fieldref;
    }

    // Resolve field reference to fully qualified field name
    // This method refers to cp entry and gets fully qualified name.

    public void resolve() {
	// A null result means the index does not name a field reference, and that is treated as a
	// malformed class file.
	const_fieldref = cp.getConstantFieldRef(index);
	if(const_fieldref == null)
	    throw new ClassFormatError();
	class_name = const_fieldref.getClassName();
	field_name = const_fieldref.getFieldName();
	descriptor = const_fieldref.getDescriptor();
    }
}
