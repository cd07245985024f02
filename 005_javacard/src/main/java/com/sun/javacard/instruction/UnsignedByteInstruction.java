/*
 * Two-byte instruction with one operand byte read as 0 to 255, which subclasses such as
 * LdcInstruction use as a pool index.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class UnsignedByteInstruction extends Instruction {

  protected int operand;
	
  public UnsignedByteInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }
	
  public final int getSize() { return 2; }

  public final int getValue() { return operand; }

  public final void read(DataInputStream dis) throws IOException {
	operand = dis.readUnsignedByte();
  }
}
