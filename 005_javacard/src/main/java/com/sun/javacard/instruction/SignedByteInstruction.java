/*
 * Two-byte instruction with one signed byte operand; read sign-extends it, so the byte 0x80 yields
 * -128.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class SignedByteInstruction extends Instruction {
	
  private int  value;

  public SignedByteInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }
	
  public final int getSize() { return 2; }

  public final int getValue() { return value; }

  public final void read(DataInputStream dis) throws IOException {
	value = dis.readByte();
  }
}
