/*
 * Common base for decoded bytecode instructions: each keeps its pool, byte offset, slot value, a
 * link to the next instruction and a label. Subclasses override read to consume their operand
 * bytes and resolve to look those operands up in the pool.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Instruction {

  protected ConstantPool pool;

  private int offset;
  public final int getOffset() { return offset; }

  protected int slot;
  public final int getSlot() { return slot; }

  private Instruction next = null;
  public final Instruction getNext() { return next; }
  public final void setNext( Instruction next ) { this.next = next; }

  public abstract int getSize();
  
  /**
   * Starts at -1 until setLabel is called.
   */
  private int label = -1;
  public final int getLabel() { return label; }
  public final void setLabel( int label ) { this.label = label; }

  public Instruction(ConstantPool pool, int offset, int slot) {
	this.pool   = pool;
	this.offset = offset;
	this.slot   = slot;
  }

  /**
   * Both default to doing nothing, for instructions with no operands or nothing to look up.
   */
  public void resolve() {};
  public void read (DataInputStream dis) throws IOException {};  
}
