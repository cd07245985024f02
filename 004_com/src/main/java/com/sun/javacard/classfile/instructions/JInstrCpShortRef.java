/*
 * Reads a two-byte unsigned constant-pool index in parse, then resolves it in resolve, which reads
 * cp_index and so must run after parse. The opcode decides which entry types are accepted: 19
 * takes float, int or string, 20 takes double or long, and any other opcode or entry type throws
 * ClassFormatError. The value is stored in one typed field, and value_type records which one.
 * Subclasses reuse cp_index and constant_ref but override resolve with their own lookup.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstant;
import com.sun.javacard.classfile.constants.JConstantDouble;
import com.sun.javacard.classfile.constants.JConstantFloat;
import com.sun.javacard.classfile.constants.JConstantInteger;
import com.sun.javacard.classfile.constants.JConstantLong;
import com.sun.javacard.classfile.constants.JConstantPool;
import com.sun.javacard.classfile.constants.JConstantString;

import java.io.DataInputStream;
import java.io.IOException;

// This is the opcode for: ldc_w, ldc2_w
// Refers to constant pool entry by short index.

public class JInstrCpShortRef extends JInstruction {

    /**
     * Read unsigned, so it ranges from 0 to 65535; only parse sets it.
     */
    protected int cp_index;
    protected JConstant constant_ref; // On this constant will be performed
                                      // actual function

    private int value_type = 0;
    /**
     * Only the field that matches value_type is meaningful; the others keep their default values.
     */
    private int int_value;
    private long long_value;
    private float float_value;
    private double double_value;
    private String string_value;

    public JInstrCpShortRef(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getValueType() { 
	return value_type; 
    }

    public int getIntValue() { return int_value; }
    public long getLongValue() { return long_value; }
    public float getFloatValue() { return float_value; }
    public double getDoubleValue() { return double_value; }
    public String getStringValue() { return string_value; }


    public int getCpIndex() {
	return cp_index;
    }

    public JConstant getConstantRef() {
	return constant_ref;
    }

    public void resolve() {
	constant_ref = cp.getAt(cp_index);
	// For example, an opcode of 19 whose index names a long entry reaches the final else in this
	// branch and throws.
	if(opcode == 19) { // ldc_w
	    if(constant_ref instanceof JConstantFloat) {
		value_type = 5;
		float_value = ((JConstantFloat)constant_ref).getFloat();
	    } else if (constant_ref instanceof JConstantInteger) {
		value_type = 3;
		int_value = ((JConstantInteger)constant_ref).getInt();
	    } else if (constant_ref instanceof JConstantString) {
		value_type = 20;
		string_value = ((JConstantString)constant_ref).getString();
	    } else {
		throw new ClassFormatError();
	    }
	} else if (opcode == 20) { // ldc2_w
	    if(constant_ref instanceof JConstantDouble) {
		value_type = 6;
		double_value = ((JConstantDouble)constant_ref).getDouble();
	    } else if (constant_ref instanceof JConstantLong) {
		value_type = 4;
		long_value = ((JConstantLong)constant_ref).getLong();
	    } else {
		throw new ClassFormatError();
	    }
	} else {
	    throw new ClassFormatError();
	}

    }

    public void parse(DataInputStream dis) throws IOException {
	cp_index = dis.readUnsignedShort();
    }

    /**
     * The opcode byte plus the two index bytes.
     */
    public int getSizeInBytes() { return 3; }
}
