/*
 * Instruction that carries a MemberRef and a wide flag that starts false; its size depends on the
 * opcode and, for some opcodes, on setWide.
 */
package com.sun.javacard.bytecode;

import com.sun.javacard.constpool.MemberRef;

public final class MethodRefAttribute extends Attribute {

    private MemberRef member;
    private boolean wide;

    public MethodRefAttribute(int opcode, MemberRef m) {
        super(opcode);
        member = m;
    }

    @Override
    public final int getSize() {
        // Opcodes 123 through 130 are always 3 bytes and ignore the wide flag. Any other opcode is
        // 2 bytes, or 3 once it is marked wide.
        switch (opcode) {
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
                return 3;
                
            default:
                if (!wide) {
                    return 2;
                }
                else {
                    // 'wide' attribute is 3 bytes
                    return 3;
                }
        }
    }

    public final void setWide(boolean wide) {
        this.wide = wide;
    }

    public final MemberRef getMember() {
        return member;
    }

}
