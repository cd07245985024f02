package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.ExportMethod;

/** Represents entries in the member table of visible classes. */
final class MemberInfo
{
    // fields
    MethodSignature signature;
    int accessFlags;
    /** -1 if the entry was created from an {@link ExportMethod}. */
    int index;

    MemberInfo(SafePointer typeComponent, int flags, int i)
    {
	// index records the caller's position. Only the ExportMethod constructor sets -1.
	signature = MethodSignature.fromTypeComponent(typeComponent);
	accessFlags = flags;
	index = i;
    }

    /** Creates an entry from an {@link ExportMethod}. */
    MemberInfo(ExportMethod method)
    {
	// Only the bits tested below are carried over, and all others are dropped. Public static final
	// 0x19 stays 0x19.
	signature = MethodSignature.fromDescriptor(method.getDescriptor());
	accessFlags = 0;
	if ((method.accessFlags & 1) != 0) {
	    // PUBLIC
	    accessFlags |= 1;
	}
	if ((method.accessFlags & 4) != 0) {
	    // PROTECTED
	    accessFlags |= 4;
	}
	if ((method.accessFlags & 8) != 0) {
	    // STATIC
	    accessFlags |= 8;
	}
	if ((method.accessFlags & 16) != 0) {
	    // FINAL
	    accessFlags |= 16;
	}
	// Abstract moves from 0x400 to 0x40.
	if ((method.accessFlags & 0x400) != 0) {
	    // ABSTRACT
	    accessFlags |= 0x40;
	}
	// A constructor is recognised only by its name.
	if (method.getName().equals("<init>")) {
	    // CONSTRUCTOR
	    accessFlags |= 0x80;
	}
	index = -1;
    }
}
