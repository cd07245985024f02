/*
 * Resolves the inherited one-byte constant-pool index. resolve fetches the entry, records a type
 * code, and stores the value in the field that matches that code. Callers should check
 * getValueType before reading one of the typed getters.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstant;
import com.sun.javacard.classfile.constants.JConstantFloat;
import com.sun.javacard.classfile.constants.JConstantInteger;
import com.sun.javacard.classfile.constants.JConstantPool;
import com.sun.javacard.classfile.constants.JConstantString;

// InstrCpByteRef represents LDC instruction which refers to
// constant pool entry using a byte operand.

public class JInstrCpByteRef extends JInstrByteIndex {

    private JConstant constant_ref; // Reference to constant pool entry
    /**
     * Type code set by resolve: 5 for a float entry, 3 for an int entry, 20 for a string entry. It
     * stays 0 when resolve has not run or the entry is of another type.
     */
    private int value_type;
    private int int_value;
    private float float_value;
    private String string_value;

    public JInstrCpByteRef(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getValueType() { return value_type; }
    public int getIntValue() { return int_value; }
    public float getFloatValue() { return float_value; }
    public String getStringValue() { return string_value; }

    public JConstant getConstantRef() {
	return constant_ref;
    }

    public void resolve() {
	// An entry of any other type falls through all three branches. It leaves the type code and the
	// values unchanged and raises no error.
	constant_ref = cp.getAt(index);
	if(constant_ref instanceof JConstantFloat) {
	    value_type = 5;
	    float_value = ((JConstantFloat)constant_ref).getFloat();
	} else if (constant_ref instanceof JConstantInteger) {
	    value_type = 3;
	    int_value = ((JConstantInteger)constant_ref).getInt();
	} else if (constant_ref instanceof JConstantString) {
	    value_type = 20;
	    string_value = ((JConstantString)constant_ref).getString();
	}
    }
}
