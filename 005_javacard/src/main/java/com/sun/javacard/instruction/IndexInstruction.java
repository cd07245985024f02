/*
 * Base for instructions carrying a two-byte unsigned constant-pool index; read stores it in index
 * for subclasses to resolve, and the size counts the opcode plus those two bytes.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class IndexInstruction extends Instruction {

  protected int index;

  public IndexInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }

	
  public void read (DataInputStream dis) throws IOException {
	index = dis.readUnsignedShort();
  }

  public int getSize() { return 3; }
}
