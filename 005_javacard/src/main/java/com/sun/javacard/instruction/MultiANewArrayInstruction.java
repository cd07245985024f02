/*
 * Four-byte class-index instruction: the inherited read takes the two-byte class index, then one
 * more byte is consumed.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class MultiANewArrayInstruction extends ClassInstruction {

  public MultiANewArrayInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }

  public final int getSize() { return 4; }

  public final void read(DataInputStream dis) throws IOException {
	super.read(dis);
	// Value dropped; reading it only advances the stream.
	dis.readByte();	
  }
}
