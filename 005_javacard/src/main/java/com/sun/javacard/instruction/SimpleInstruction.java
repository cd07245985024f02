/*
 * Operand-free instruction that occupies just its opcode byte and keeps the base no-op read and
 * resolve.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

public final class SimpleInstruction  extends Instruction {
  public SimpleInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }

  public final int getSize() { return 1; }	
}
