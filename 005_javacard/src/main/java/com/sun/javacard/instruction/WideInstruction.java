/*
 * Decodes a wide-prefixed instruction: it reads the modified opcode and a two-byte local index,
 * and for iinc also a signed 16-bit constant. Size follows the same test, six bytes for iinc and
 * four otherwise. Any other opcode is reported through Log with constant left at 0.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;
import com.sun.javacard.converter.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

public final class WideInstruction extends Instruction {
	
  private int opcode;
	
  private int index;
  public final int getIndex()    { return index;    }
	
  private int constant;
  public final int getConstant() { return constant; }

  public WideInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }
	
  // -124 is the iinc opcode (0x84) as a signed byte
  public final int getSize() {
	if (new Integer(opcode).byteValue() != -124)
	     return 4;
	return 6;
  }

  public final void read(DataInputStream dis) throws IOException {
	opcode = dis.readUnsignedByte();
	index  = dis.readUnsignedShort();
	// opcode is read as 0 to 255, so byteValue turns 0x84 into -124 for this comparison.
	if ( new Integer(opcode).byteValue() == -124) 
	    constant = dis.readShort();
	else
	    Log.reportError("wide.1");
  }
}
