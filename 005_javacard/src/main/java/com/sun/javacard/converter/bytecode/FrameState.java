/*
 * Base for trackers of a method's local-variable slot types and word offsets, sharing the method
 * context and the on-demand slots array that subclasses fill.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.MemberInfo;
import com.sun.javacard.classfile.instruction.Instruction;

public abstract class FrameState {

    protected final BlockContext method;
    protected MemberInfo [] slots;

    public FrameState(BlockContext method) {
        // Fixed at 256 entries, so every slot index passed to a subclass must be below 256.
        slots = new MemberInfo[256];
        this.method = method;
    }

    public abstract MemberInfo [] computeFrame();
    public abstract int getWordCount();
    public abstract int getMaxStack();
    public abstract void setType(int slot, String descriptor);
    public abstract MemberInfo getSlot(int slot);
    public abstract MemberInfo findSlot(int slot, Instruction tokens);
    public abstract void updateOffsets(int slot);

}
