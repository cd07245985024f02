/*
 * Shared start of switch instructions: read skips the alignment padding after the opcode and reads
 * the default offset, leaving padding and size for subclasses to use.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class SwitchInstruction extends Instruction {

  private int defaultOffset;
  public final int getDefaultOffset() { return defaultOffset; }

  protected int padding;
  protected int size;  

  protected SwitchInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }

  public void read(DataInputStream dis) throws IOException {
	// padding
	padding = (getOffset()+1)%4;
	// Example: an opcode at offset 5 gives (5+1)%4 = 2, so 2 padding bytes follow and the default
	// offset starts at byte 8.
	if ( padding != 0 ) // align by padding % 4
	    padding = 4-padding;
	for (int i=0; i < padding; i++)
	    dis.readByte(); // skip padding bytes
	defaultOffset = dis.readInt();
  }
}
