package com.sun.javacard.offcardverifier;

/**
 * Represents an entry in the list of method ranges as read from a
 * particular component.
 */
final class OffsetRange implements Comparable
{
	int start;
	int length;
	
	OffsetRange( int start, int length )
	{
		this.start = start;
		this.length = length;
	}
	
	public final int compareTo( Object r )
	{
		OffsetRange range = (OffsetRange)r;
		
		// Length is ignored, so ranges with equal starts compare equal and a TreeSet keeps just
		// one of them.
		if (this.start < range.start)
		{
			return -1;
		}
		
		if (this.start > range.start)
		{
			return 1;
		}
		
		return 0;
	}
}
