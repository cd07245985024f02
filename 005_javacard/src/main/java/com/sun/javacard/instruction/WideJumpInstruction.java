/*
 * Five-byte instruction whose single operand is a signed 32-bit value read with readInt after the
 * opcode.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class WideJumpInstruction extends Instruction {
	
  private int value;
	
  public WideJumpInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }

  public final int getSize() { return 5; }

  public final int getValue() { return value; }

  public final void read(DataInputStream dis) throws IOException {
	value = dis.readInt();
  }
}
