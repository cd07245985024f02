/*
 * Five-byte instruction: a two-byte pool index, a count byte and a byte that must be zero. resolve
 * fills the class name, name and descriptor from an interface-method pool entry.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;
import com.sun.javacard.pool.InterfaceMethodRefInfo;

import java.io.DataInputStream;
import java.io.IOException;

public final class InterfaceMethodRefInstruction extends MethodRefInstruction {
	
  public InterfaceMethodRefInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }

  public final int getSize() { return 5; }

  public final void read(DataInputStream dis) throws IOException {
	super.read(dis);
	// The count is read only to advance the stream.
	dis.readUnsignedByte(); // count
	// Any nonzero trailing byte marks the instruction as malformed.
	if (0 != dis.readByte())
	    throw new ClassFormatError();            
  }

  public final void resolve() {
	InterfaceMethodRefInfo entry;
	entry = pool.getInterfaceMethodRef( index );
	this.entry = entry;
	// Null means the index does not hold an interface-method entry.
	if (entry == null) 
	    throw new ClassFormatError();
	else {
	    className  = entry.getClassName();
	    name       = entry.getName();
	    descriptor = entry.getDescriptor();
	}
  }
}
