/*
 * Holds a decoded table-switch instruction. size is 11 fixed bytes for opcode 116, else 7, plus 2
 * bytes per case from lowValue to highValue; for example, cases 0 to 3 add 8 bytes.
 * hasNegativeOffset reports any negative target or default offset.
 */
package com.sun.javacard.offcardverifier;

/** Represents instructions of class TableSwitch. */
final class TableSwitch extends Instruction
{
    /** Fills in the super constructor. */
    TableSwitch(int thisOpcode)
    {
        super(thisOpcode);
    }
    
    // fields
    int defaultOffset;
    int lowValue;
    int highValue;
    int[] targets;
    
    @Override
    final int size()
    {
	return ((opcode == 116) ? 11 : 7) + ((highValue - lowValue + 1) << 1);
    }

    @Override
    final boolean hasNegativeOffset()
    {
	for (int k = 0; k < targets.length; k++) {
	    if(targets[k]<0)
		return true;
	}
	if(defaultOffset<0)
	    return true;
        else
	    return false;
    }
}
