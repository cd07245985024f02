/*
 * Three-byte instruction holding one signed 16-bit operand, read with readShort so negative values
 * keep their sign.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class ShortInstruction extends Instruction {

  private int value;

  public ShortInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }
	
  public final int getSize() { return 3; }

  public final int getValue() { return value; }
	
  public final void read(DataInputStream dis) throws IOException {
	value = dis.readShort();
  }
}
