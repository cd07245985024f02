/*
 * Instruction whose two-byte pool index names a field reference; resolve copies the owning class
 * name, field name and descriptor out of that entry so callers can read them without going back to
 * the pool.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;
import com.sun.javacard.pool.FieldRefInfo;

public final class FieldInstruction extends IndexInstruction {

  private String className;
  public final String getClassName() { return className; }
	
  private String name;
  public final String getName() { return name; }

  private String descriptor;
  public final String getDescriptor() { return descriptor; }

  private FieldRefInfo fieldRef;
	
  public FieldInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }

  public final void resolve() {
	fieldRef = pool.getFieldRef( index );
	// getFieldRef gives null when the slot holds another entry type or nothing, and that is
	// reported as a malformed class file.
	if (fieldRef == null) 
	    throw new ClassFormatError();
	else {
	    className = fieldRef.getClassName();
	    name      = fieldRef.getName();
	    descriptor = fieldRef.getDescriptor();
	}
  }
}
