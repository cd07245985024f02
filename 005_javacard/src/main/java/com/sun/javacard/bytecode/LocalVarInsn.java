package com.sun.javacard.bytecode;

/**
 * An instruction that takes a local variable index operand.
 *  
 */
public final class LocalVarInsn extends Attribute {
    private int index;
    private boolean wide = false;
    
    public LocalVarInsn(int opcode, int index) {
        super(opcode);
        this.index = index;
    }

    @Override
    public final int getSize() {
        // wide starts false. The index is never checked here, so the caller decides when the
        // 3-byte form is needed.
        if (!wide) {
            return 2;
        }
        else {
            // 'wide' attribute is 3 bytes
            return 3;
        }
    }

    public final void setWide(boolean wide) {
        this.wide = wide;
    }

    public final int getIndex() {
        return index;
    }

}
