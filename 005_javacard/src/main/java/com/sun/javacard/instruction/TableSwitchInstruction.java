/*
 * Decodes a table switch after the shared padding and default: reads low and high, then one jump
 * offset per value from low to high inclusive, and computes the byte length.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public final class TableSwitchInstruction extends SwitchInstruction {
	
  private int low;
  public final int getLow() { return low; }
	
  private int high;
  public final int getHigh() { return high; }

  private int[] offsets;
  public final int[] getOffsets() { return offsets; }

  public final int getSize() { return size; }

  public TableSwitchInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }
	
  public final void read(DataInputStream dis) throws IOException {
	super.read(dis);
	low  = dis.readInt();
	high = dis.readInt();
	// Inclusive range, e.g. low 2, high 5 gives 4 offsets and, at offset 0 with padding 3, size
	// 1+3+28=32; high below low-1 makes the allocation throw.
	int n = high-low+1;
	offsets = new int[ n ];
	for(int i = 0; i < n; i++)
	    offsets[i] = dis.readInt();
	//3=defaultOffset, low, high
	size = 1 + padding + ((n+3) << 2);
  }
}
