package com.sun.javacard.offcardverifier;

/** Represents components skipped by the verifier. This class is
    provided with only services needed to skip components. */
final class StaticSkipComponent extends SafePointer
{
    StaticSkipComponent(SafePointer pointer)
    {
	super(pointer);
    }

    final void skipFieldBody()
    {
	// Skips the 3-byte prefix plus the 16-bit length at offset 1.
	skip(3 + readUnsignedShort(1));
    }
}
