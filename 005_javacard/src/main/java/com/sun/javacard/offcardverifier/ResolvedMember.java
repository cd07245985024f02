package com.sun.javacard.offcardverifier;

/**
 * container for the resolved type & flags of a field
 */
final class ResolvedMember {

    VerifierType type;
    int flags;

    /**
     * Pre-resolved member information consisting of the type & the flags
     *
     * @param typeCode definition of the type
     * @param flags bitwise flags for the field (access flags)
     */
    ResolvedMember(int typeCode, int flags) {
        this.type = VerifierType.fromCode(typeCode);
        this.flags = flags;
    }

    ResolvedMember(com.sun.javacard.offcardverifier.classfile.FieldInfo info) {
        this.type = VerifierType.fromDescriptor(info.getDescriptor());

        // keep only the public, protected, static and final bits
        this.flags = 0;
        if ((info.accessFlags & 1) != 0) {
            this.flags |= 1;
        }
        if ((info.accessFlags & 4) != 0) {
            this.flags |= 4;
        }
        if ((info.accessFlags & 8) != 0) {
            this.flags |= 8;
        }
        if ((info.accessFlags & 0x10) != 0) {
            this.flags |= 0x10;
        }
    }
}
