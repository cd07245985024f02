/*
 * Resolves a two-byte pool index to a method-reference entry and copies its class name, name and
 * descriptor. Index, entry, read and size come from LdcWInstruction.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;
import com.sun.javacard.pool.MethodRefInfo;

public class MethodRefInstruction extends LdcWInstruction {

  protected String className;
  public final String getClassName() { return className; }

  protected String name;
  public final String getName() {return name; }

  protected String descriptor;
  public final String getDescriptor() { return descriptor; }
	
  public MethodRefInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
  }

  public void resolve() {
	entry = pool.getMethodRef( index );
	  MethodRefInfo entry2;
	  // A non-method slot gives null here, leaving the three strings null without an error.
	  if ( (entry2 = (MethodRefInfo)entry) != null) {
	      className = entry2.getClassName();
	      name  = entry2.getName();
	      descriptor = entry2.getDescriptor();
	  }
  }
}
