/*
 * Handles interface method calls. parse reads the inherited two-byte index, then an argument-count
 * byte, then a byte that must be zero, giving five bytes in all. resolve looks the index up as an
 * interface method reference and copies the class name, method name and descriptor from it.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantMethodRef;
import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JInstrInterfaceRef extends JInstrMethodRef {

    private int num_of_args;

    public JInstrInterfaceRef(JConstantPool cp, int pc, int opcode) {
	super(cp, pc, opcode);
    }

    public int getSizeInBytes() { return 5; }

    public int getNumOfArgs() {
	return num_of_args;
    }

    public void parse(DataInputStream dis) throws IOException {
	super.parse(dis);
	// Read unsigned, so the count ranges from 0 to 255.
	num_of_args = dis.readUnsignedByte();
	// The trailing operand byte must be zero
	if(dis.readByte() != 0)
	    throw new ClassFormatError();
    }
    public void resolve() {
	JConstantMethodRef const_mret = cp.getConstantInterfaceMethodRef(cp_index);
	// constant_ref is assigned before the null check, so it already holds null when the exception
	// below is thrown.
	constant_ref = const_mret;
	if(const_mret == null)
	    throw new ClassFormatError();
	class_name = const_mret.getClassName();
	method_name = const_mret.getMethodName();
	descriptor = const_mret.getDescriptor();
    }
}
