/*
 * Reads one exception handler entry of four u2 values: start, a length whose top bit is the stop
 * bit, handler and catch type. In the extended layout start and handler are relative to a method
 * block, so blockOffset of methodBlockIndex is added to them.
 */
package com.sun.javacard.offcardverifier;

public class ExnHandlerInfo extends Safeptr {

	int methodBlockIndex = 0;
	
	ExnHandlerInfo(Safeptr p, int blockIndex) {
		super(p);
		methodBlockIndex = blockIndex;
	}

	public int startOffset() {
		return u2(0) + (Cap.extended ? Cap.methodComp.blockOffset(methodBlockIndex) : 0);
	}

	public int activeLength() {
		return u2(2) & 0x7fff;
	}

	public int endOffset() {
		return startOffset() + activeLength();
	}

	public boolean stopBit() {
		return (u2(2) & 0x8000) != 0;
	}

	public int handlerOffset() {
		return u2(4) + (Cap.extended ? Cap.methodComp.blockOffset(methodBlockIndex) : 0);
	}

	public int catchType() {
		return u2(6);
	}

	/**
	 * Ranges are half-open, so [0, 10) and [10, 15) do not intersect.
	 */
	public boolean intersect(ExnHandlerInfo that) {
		return ((this.endOffset() > that.startOffset())
				&&  (that.endOffset() > this.startOffset()));
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
}
