/*
 * Two-byte instruction whose unsigned byte operand indexes the pool; resolve sets a type code from
 * the entry's class and keeps the value for int constants.
 */
package com.sun.javacard.instruction;

import com.sun.javacard.pool.ConstantPool;
import com.sun.javacard.pool.FloatInfo;
import com.sun.javacard.pool.IntegerInfo;
import com.sun.javacard.pool.PoolEntry;
import com.sun.javacard.pool.StringInfo;

public final class LdcInstruction extends UnsignedByteInstruction {
    
    private int type;
    public final int getType() { return type; }
    
    private PoolEntry entry;
    private int intValue;
    public final int getIntValue() { return intValue; }
    
    public LdcInstruction(ConstantPool pool, int offset, int slot) {
	super(pool, offset, slot);
    }
    
    public final void resolve() {
	// Any other entry type, or an empty slot, leaves type at 0 and intValue unchanged, with no
	// error.
	entry = pool.getEntry(operand);
	if (entry instanceof FloatInfo) {
	    type = 5; // float
	    ((FloatInfo)entry).getValue();
	}
	else if (entry instanceof IntegerInfo) {
	    // Type codes here match LdcWInstruction: 5 float, 3 int, 20 string.
	    type = 3; // int
	    intValue = ((IntegerInfo)entry).getValue();
	}
	else if (entry instanceof StringInfo) {
	    type = 20; // String
	    ((StringInfo)entry).getValue();
	}
    }
}
