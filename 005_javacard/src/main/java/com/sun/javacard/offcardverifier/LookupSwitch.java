/*
 * Holds a decoded lookup-switch instruction. size counts 5 fixed bytes plus 6 bytes per pair for
 * opcode 118, or 4 otherwise. hasNegativeOffset reports any negative target or default offset.
 */
package com.sun.javacard.offcardverifier;

/** Represents instructions of class LookupSwitch. */
final class LookupSwitch extends Instruction
{
	/** Fills in the super constructor. */
	LookupSwitch(int thisOpcode)
	{
		super(thisOpcode);
	}
    
    int defaultOffset;
    int matchKeys[];
    int pairCount;
    int targets[];
    
    @Override
    final int size() {
	return 5 + (pairCount * ((opcode == 118) ? 6 : 4));
    }

    @Override
    final boolean hasNegativeOffset() {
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
