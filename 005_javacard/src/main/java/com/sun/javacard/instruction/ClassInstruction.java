/*
 * Instruction whose two-byte operand indexes a class entry in the pool; resolve looks that entry
 * up and caches both the entry and its name.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ClassInfo;
import com.sun.javacard.pool.ConstantPool;

public class ClassInstruction extends IndexInstruction {

  private String className;
  public final String getClassName() { return className; }

  private ClassInfo classInfo;


  public ClassInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }

  /**
   * Call after read, which sets index from the operand bytes.
   */
  public final void resolve() {
	classInfo = pool.getClassInfo( index );
    	className = classInfo.getName();
  }
}
