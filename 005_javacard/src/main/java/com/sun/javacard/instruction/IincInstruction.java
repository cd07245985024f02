/*
 * Decodes a three-byte instruction: an unsigned one-byte local index followed by a signed one-byte
 * constant, read in that order.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class IincInstruction extends Instruction {

  private int index;
  public final int getIndex() { return index; }

  private int constant;
  public final int getConstant() { return constant; }
	
  public IincInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }
	
  public final int getSize() { return 3; }

  public final void read(DataInputStream dis) throws IOException {
	index    = dis.readUnsignedByte();
	// readByte sign-extends, so the byte 0xFF gives -1 rather than 255.
	constant = dis.readByte();
  }
}
