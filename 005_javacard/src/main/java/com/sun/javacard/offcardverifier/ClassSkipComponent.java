package com.sun.javacard.offcardverifier;

/** Represents components skipped by the verifier. This class is
    provided with only services needed to skip components. */
final class ClassSkipComponent extends SafePointer
{
    ClassSkipComponent(SafePointer pointer)
    {
	super(pointer);
    }

    final void skipBody()
    {
	// Skips the 3-byte prefix plus the length held in byte 2.
	skip(3 + readUnsignedByte(2));
    }
}
