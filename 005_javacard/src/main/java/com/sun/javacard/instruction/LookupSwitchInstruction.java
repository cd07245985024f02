/*
 * Decodes a lookup switch: after the inherited padding and default offset it reads a pair count,
 * then two ints per pair, storing the first in offsets and the second in keys, and works out the
 * byte length.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class LookupSwitchInstruction  extends SwitchInstruction {

  private int[] keys;
  public final int[] getKeys() { return keys; }

  private int[] offsets;
  public final int[] getOffsets() { return offsets; } 

  public final int getSize() { return size; }
	
  public LookupSwitchInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }

  public final void read(DataInputStream dis) throws IOException {
	super.read(dis);
	// A negative count makes the array allocation throw.
	int npairs = dis.readInt();
	offsets = new int[npairs];
	keys   = new int [npairs];
	for(int i = 0; i < npairs; i++) {
	    offsets[i] = dis.readInt();
	    keys[i]    = dis.readInt();
	}
	// Opcode byte, padding, eight bytes for default and count, eight per pair; e.g. offset 0,
	// padding 3, two pairs gives 1+3+8+16=28.
	size = 1 + padding + 8 + (npairs << 3);
  }
}
