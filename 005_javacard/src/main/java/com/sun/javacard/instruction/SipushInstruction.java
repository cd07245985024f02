/*
 * ShortInstruction subtype adding no behaviour, giving this signed 16-bit operand its own type.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;

public final class SipushInstruction extends ShortInstruction {
	
  public SipushInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }	
}
