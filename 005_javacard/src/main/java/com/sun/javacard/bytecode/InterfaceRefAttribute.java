/*
 * Instruction that carries a MemberReference, uses the opcode given by the caller and always
 * reports a size of 3 bytes.
 */
package com.sun.javacard.bytecode;

import com.sun.javacard.constpool.MemberReference;

public final class InterfaceRefAttribute extends Attribute {

    private MemberReference ref;

    public InterfaceRefAttribute(int opcode, MemberReference ref) {
	super(opcode);
	this.ref = ref;
    }

    public final MemberReference getRef() {
	return ref;
    }

    @Override
    public final int getSize() {
	return 3;
    }

}
