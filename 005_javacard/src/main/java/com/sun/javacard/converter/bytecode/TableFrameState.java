package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.MemberInfo;
import com.sun.javacard.classfile.attributes.CodeAttribute;
import com.sun.javacard.classfile.attributes.LocalVariableEntry;
import com.sun.javacard.classfile.attributes.LocalVariableTableAttribute;
import com.sun.javacard.classfile.code.Instruction;
import com.sun.javacard.util.CardUtils;

/**
 *
 * FrameState representation that lays out the local variable slots of a
 * method from its local variable table. The method must have a code
 * attribute with a local variable table.
 * Slots that the table does not describe are created while the method's
 * instructions are processed.
 */
final public class TableFrameState extends FrameState {

    /**
     * the number of words taken by the locals of the last table slot,
     * computed by {@link #computeFrame()}.
     */
    private int maxStack = 0;

    /**
     * the state of the local varible table. This table reflects the
     * compiler state for this method context. It contains the locals
     * of the table, chained per slot index.
     */
    private MemberInfo[] locals;

    /**
     * the highest slot index created so far.
     */
    private int highestSlot = 0;

    /**
     * create a frame state given a method context.
     * @param method the method context that applies to this frame state.
     */
    public TableFrameState(BlockContext method) {
        super(method);
    }

    // Private methods

    /**
     * create a slot for an implicity located local variable.
     * @param localno the implicit slot number in the local variable table.
     * @param descr the the implicit slot descriptor.
     * @return (MemberInfo) create a new member info slot
     */
    private MemberInfo createSlot(int localno, String descr) {

        // The last constructor argument is 0 here; the offset is set below from the neighbouring
        // slot and the last table local.
        MemberInfo ns = new MemberInfo("undefined",
                                 descr,
                                 localno,
                                 0);

        // The slot is stored before looking at neighbours, so previousSlot, which starts one below
        // localno, never returns it.
        slots[localno] = ns;
        if (highestSlot < localno) {
            highestSlot = localno;
        }
        MemberInfo previous = previousSlot(localno);
        MemberInfo defined = lastDefined(localno);

        MemberInfo last = laterOf(defined, previous);

        // The offset follows the later of the nearest created slot below and the last table local:
        // a predecessor of argument size 3 or a linked one adds 2, any other adds 1. Offset 3 plus
        // a one-word predecessor gives 4.
        if (last == null) {
            ns.setMaxLocals(0);
        } else if (last.getArgumentSize() == 3 || last.isLinked()) {
            ns.setMaxLocals(last.getMaxLocals() + 2);
        } else {
            ns.setMaxLocals(last.getMaxLocals() + 1);
        }

        // Slots must be created in ascending order; a lower index throws after the slot has
        // already been stored.
        if (highestSlot > localno) {
            //throw LocalVarMap exception, the class file is corrupted.
            throw new CodedException(localno++);
        }

        return ns;
    }

    /**
     * create a slot, given the instruction that accesses it.
     * @param localno the slot number to insert a MemberInfo into.
     * @param t the instruction that accesses the slot.
     * @return (MemberInfo) the newly created member info slot.
     */
    private MemberInfo createSlot(int localno, Instruction t) {

        boolean wide = false;

        int opcode = t.getOpcode();
        wide = (slotWidth(opcode) == 2);

        // Without slot tracking a detached MemberInfo is returned and the frame is not changed.
        if (!method.isTrackingSlots()) {
            if (wide) {
                return new MemberInfo("undefined",
                                      "L",
                                      localno,
                                      localno);
            } else {
                return new MemberInfo("undefined",
                                      "S",
                                      localno,
                                      localno);
            }
        }

        // An existing slot is reused and only retyped to agree with the instruction; its offsets
        // are not updated.
        if (slots[localno] != null) {
            //error recovery. Correct types with new information obtained
            //from this instruction.
            if (CardUtils.getTypeCode(slots[localno].getDescriptor()) == 10
                && !wide) {

                if (slots[localno].isLinked()) {
                    slots[localno].setDescriptor("I");
                } else {
                    slots[localno].setDescriptor("S");
                }

            } else if (CardUtils.getTypeCode(slots[localno].getDescriptor()) != 10 
                       && wide) {

                slots[localno].setDescriptor("L");
            }

            return slots[localno];
        }

        if (wide) {
            return createSlot(localno, "L");
        } else {
            return createSlot(localno, "S");
        }
    }

    /**
     * return the kind of slot an opcode works on: 1 for an int-like value,
     * 2 for a reference.
     * @param opcode the bytecode value.
     * @return (int) the slot kind.
     * @throws ClassFormatError for an opcode that does not access a local
     */
    private static int slotWidth(int opcode) {
        //opcode loads, stores or otherwise accesses a local
        int size = 0;

        // Only local-access opcodes are accepted; any other throws ClassFormatError.
        switch (opcode) {
            case 21:  // iload
            case 26:  // iload_0
            case 27:  // iload_1
            case 28:  // iload_2
            case 29:  // iload_3
            case 54:  // istore
            case 59:  // istore_0
            case 60:  // istore_1
            case 61:  // istore_2
            case 62:  // istore_3
            case 132: // iinc
            case 196: // wide
                size = 1;
                break;

            case 25:  // aload
            case 42:  // aload_0
            case 43:  // aload_1
            case 44:  // aload_2
            case 45:  // aload_3
            case 58:  // astore
            case 75:  // astore_0
            case 76:  // astore_1
            case 77:  // astore_2
            case 78:  // astore_3
            case 169: // ret
                size = 2;
                break;

            default:
                throw new ClassFormatError();
        }

        return size;
    }

    /**
     * compute the maximum stack size, number of locals and the type of
     * locals, using the LocalVarTable
     *
     * @return (MemberInfo[]) the slot array
     */
    @Override
    public final MemberInfo[] computeFrame() {
        //the local variable table is required here.
        CodeAttribute cattr = method.getMethodInfo().getCodeAttribute();
        // No null checks: a method without a code attribute or local variable table throws
        // NullPointerException here, so such methods must not use this frame state.
        LocalVariableTableAttribute lvt = cattr.getLocalVariableTable();
        int nlocals = -1;
        LocalVariableEntry[] localtab = lvt.getEntries();
        for (int i = 0; i < localtab.length; i++) {
            if (nlocals < localtab[i].getIndex()) {
                nlocals = localtab[i].getIndex();
            }
        }
        // Sized by the highest table index; an empty table gives a zero-length array.
        locals = new MemberInfo[nlocals + 1];

        for (int i = 0; i < locals.length; i++) {
            locals[i] = null;
        }

        for (int i = 0; i < localtab.length; i++) {
            MemberInfo next = new MemberInfo(localtab[i]);
            next.markResolved(true);
            int llocation = localtab[i].getIndex();
            // Entries that share an index are chained, with the newest at the front.
            next.setNext(locals[llocation]);
            locals[llocation] = next;
        }

        for (int i = 0; i < locals.length; i++) {
            MemberInfo nt = locals[i];
            while (nt != null) {
                // Each local's offset is the largest end among entries at the closest non-empty
                // index below getStackSize(): +2 after "I", +1 otherwise; 0 when no such index
                // exists.
                int off = nt.getStackSize();
                int stacksize = 0;
                if (off != 0) {
                    MemberInfo lv = locals[off - 1];
                    int lvcount = 2;
                    while (lv == null && off - lvcount >= 0) {
                        lv = locals[off - lvcount];
                        lvcount++;
                    }
                    if (lv != null) {
                        while (lv != null) {
                            int space = lv.getMaxLocals();
                            if (lv.getDescriptor().equals("I")) {
                                if (stacksize < space + 2) {
                                    stacksize = space + 2;
                                }
                            } else {
                                if (stacksize < space + 1) {
                                    stacksize = space + 1;
                                }
                            }
                            lv = lv.getNext();
                        }
                    }
                }
                nt.setMaxLocals(stacksize);
                nt =  nt.getNext();
            }
        }

        if (locals.length == 0) {
            maxStack = 0;
        } else {
            // maxStack considers only the chain at the last table index.
            MemberInfo next = locals[locals.length - 1];
            while (next != null) {
                int size = CardUtils.getTypeSize(next.getDescriptor());
                if (maxStack < next.getMaxLocals() + size) {
                    maxStack = next.getMaxLocals() + size;
                }
                next =  next.getNext();
            }
        }
        return locals;
    }

    /**
     * Return the number of words used by the created slots, or 0 when the
     * highest slot is not defined.
     * @return (int) the word count
     */
    @Override
    public final int getWordCount() {
        // Returns 0 if the highest created slot is empty, whatever lower slots exist.
        if (slots[highestSlot] == null) {
            return 0;
        }
        int worddepth = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                // Argument size 3 or linked slots take two words, the others one; table-only
                // locals are not counted.
                if (slots[i].getArgumentSize() == 3 || slots[i].isLinked()) {
                    worddepth = worddepth + 2;
                } else {
                    worddepth = worddepth + 1;
                }
            }
        }
        return worddepth;
    }

    /**
     * Return the size computed by {@link #computeFrame()}.
     * @return (int) the maxStack
     */
    @Override
    public final int getMaxStack() {
        return maxStack;
    }

    /**
     * Change the type of a slot, creating the slot when it does not exist.
     * A warning is printed when the slot is a local of the table.
     *
     * @param n the slot number
     * @param type the new type of the slot
     *
     */
    @Override
    public final void setType(int n, String type) {
        // The slot is still changed after the warning.
        if (locals.length > n && locals[n] != null) {
            System.out.println("WARNING:: updateJcLocalVariable called "
                               + "on defined local variable");
        }

        // Retyping an existing slot recomputes the offsets of all later slots, whose positions
        // depend on its width.
        if (slots[n] == null) {
            createSlot(n, type);
            return;
        }
        slots[n].setDescriptor(type);
        updateOffsets(n);
    }

    /**
     * return the slot at position n.
     *
     * @param n the slot number
     * @return (MemberInfo) the slot usually matching n
     */
    @Override
    public final MemberInfo getSlot(int n) {

        //prefer the entry of the local variable table
        if (locals.length > n && locals[n] != null) {
            return locals[n];
        }
        // May be null if nothing describes this index yet.
        return slots[n];
    }

    /**
     * Return the local of the table whose range covers the instruction,
     * or a slot created for it.
     *
     * @param n the slot number
     * @param t the instruction that accesses the slot
     *
     * @return (MemberInfo) the slot found or created
     */
    @Override
    public final MemberInfo findSlot(int n, Instruction t) {

        if (n >= locals.length) {
            return createSlot(n, t);
        }

        MemberInfo current = locals[n];
        int pc = t.getPc();

        while (current != null) {
            int flags = current.getAccessFlags();  //hints as to method.
            ConverterContext context = method.getFirstContext();
            while (context != null) {
                // Matches the pc stored in the local's access flags to a context; if none matches,
                // context is null and the next line throws.
                if (context.getInstruction().getPc() == flags) {
                    break;
                }
                context = context.getNext();
            }
            boolean isMethod = context.isMethod();

            int beginoffset;
            if (isMethod) {
                beginoffset = current.getAccessFlags(); //kludge
            } else {
                beginoffset = current.getAccessFlags() - 2;
            }

            int lvlength = current.getIndex()
                     + (current.getAccessFlags() - beginoffset);
            // Inclusive range; when no chained entry covers pc, a slot is created from the
            // instruction.
            if (beginoffset <= pc && pc <= beginoffset + lvlength) {
                return current;
            }
            current = current.getNext();
        }

        return createSlot(n, t);
    }

    /**
     * Return whichever slot has the larger offset, the second one on a tie.
     *
     * @param one the slot to be compared.
     * @param two the slot to be compared.
     * @return (MemberInfo) either 1 or 2 offset is furthest
     */
    private static MemberInfo laterOf(MemberInfo one, MemberInfo two) {
        if (two == null && one == null) {
            return null;
        } else if (two == null && one != null) {
            return one;
        } else if (two != null && one == null) {
            return two;
        } else if (two != null && one != null) {
            if (one.getMaxLocals() > two.getMaxLocals()) {
                return one;
            } else {
                return two;
            }
        }

        return two;
    }

    /**
     * Return the closest defined slot below the given slot index.
     * @param endpc the slot index to search below.
     * @return (MemberInfo) return the previously defined slot.
     */
    private MemberInfo previousSlot(int endpc) {
        if (endpc == 0) {
            return null;
        } else {
            endpc--;
            // Index 0 is returned without a null check, so the result may be null.
            while (endpc > 0 && slots[endpc] == null) {
                endpc--;
            }
        }

        return slots[endpc];
    }

    /**
     * Return the last defined slot of the local variable table.
     * @param endpc the slot index; for 0 no slot is returned.
     * @return (MemberInfo) return the last previous defined slot
     */
    private MemberInfo lastDefined(int endpc) {
        if (endpc == 0) {
            return null;
        }
        if (locals.length == 0) {
            return null;
        }
        // endpc is ignored after the zero check; the result is always the chain head at the
        // highest used table index.
        int last = 0;
        for (int i = 0; i < locals.length; i++) {
            if (locals[i] != null) {
                last = i;
            }
        }

        return locals[last];
    }

    /**
     * Update the offsets of the created slots above the given slot.
     *
     * @param slot the slot that triggered the change
     *
     */
    @Override
    public final void updateOffsets(int slot) {
        for (int i = slot + 1; i <= highestSlot; i++) {
            if (slots[i] != null) {
                MemberInfo previous = previousSlot(i);
                MemberInfo defined = lastDefined(i);
                MemberInfo last = laterOf(defined, previous);
                // Stops the update entirely, leaving higher slots unchanged.
                if (last == null) {
                    return;
                }
                if (last.getArgumentSize() == 3 || last.isLinked()) {
                    slots[i].setMaxLocals(last.getMaxLocals() + 2);
                } else {
                    slots[i].setMaxLocals(last.getMaxLocals() + 1);
                }
            }
        }
    }

}
