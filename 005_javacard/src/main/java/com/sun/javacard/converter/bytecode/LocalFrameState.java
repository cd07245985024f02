package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.MemberInfo;
import com.sun.javacard.classfile.attributes.CodeAttribute;
import com.sun.javacard.classfile.attributes.LocalVariableEntry;
import com.sun.javacard.classfile.attributes.LocalVariableTableAttribute;
import com.sun.javacard.classfile.code.Instruction;
import com.sun.javacard.util.CardUtils;

/**
 * The FrameState manages allocation of local variables within a method context.
 * The slots are taken from the local variable table when the method has one,
 * and otherwise from the method descriptor. Slots that the table does not
 * describe are created while the method's instructions are processed.
 * 
 */
final public class LocalFrameState extends FrameState {
    /**
     * the number of words taken by the locals of the last table slot,
     * computed by {@link #computeFrame()}.
     */
    private int maxStack = 0;

    /**
     * the locals of the local variable table, chained per slot index.
     */
    private MemberInfo[] locals;

    /**
     * the highest slot index created so far.
     */
    private int highestSlot = 0;

    /**
     * constructor
     * @param context the method context, this frame state is associated with.
     */
    public LocalFrameState(BlockContext context) {
        super(context);
    }

    // Private methods

    /**
     * Create a {@link MemberInfo} Slot with default type and size.
     * @param localIndex the local variable number, i.e. the slot index in the 
     *                   frame
     * @param descriptor the descriptor of the local variable. A decriptor is a 
     *                   JVM type.
     * @return (MemberInfo) the local slot
     */
    private MemberInfo createSlot(int localIndex, String descriptor) {

        // The last constructor argument is 0 here, whereas the untracked path passes the index;
        // the offset is set below once the neighbouring slots are known.
        MemberInfo ns = new MemberInfo("undefined",
                                       descriptor,
                                       localIndex,
                                       0);
        // The slot is stored before the offset is computed, so previousSlot starts its search one
        // below localIndex and never returns this new slot.
        slots[localIndex] = ns;
        if (highestSlot < localIndex) {
            highestSlot = localIndex;
        }
        // The offset follows whichever is later of the nearest created slot below and the last
        // table local: a two-word predecessor (argument size 3 or linked) adds 2, any other adds 1. A
        // predecessor at offset 4 of size 3 puts this slot at 6.
        MemberInfo previous = previousSlot(localIndex);
        MemberInfo defined = lastDefined(localIndex);

        MemberInfo last = laterOf(defined, previous);

        if (last == null) {
            ns.setMaxLocals(0);
        } else {
            if (last.getArgumentSize() == 3 || last.isLinked()) {
                ns.setMaxLocals(last.getMaxLocals() + 2);
            } else {
                ns.setMaxLocals(last.getMaxLocals() + 1);
            }
        }

        // Slots must be created in ascending index order; asking for an index below one already
        // created throws after the slot has been stored and highestSlot raised.
        if (highestSlot > localIndex) {
            //throw LocalVarMap exception, the class file is corrupted.
            throw new CodedException(localIndex);
        }
        return ns;
    }

    /**
     * Create a Slot for an instruction that accesses it. Whether the slot 
     * holds a reference is taken from the instruction's opcode.
     *  
     * @param index the index of local slot to be created.
     * @param t the instruction that accesses the local slot.
     * @return (MemberInfo) return the newly created local slot
     */
    private MemberInfo createSlot(int index, Instruction t) {

        boolean wide = false;

        int opcode = t.getOpcode();
        wide = (slotWidth(opcode) == 2);

        // Without slot tracking a detached MemberInfo is returned: nothing is stored in slots and
        // highestSlot stays unchanged.
        if (!method.isTrackingSlots()) {
            if (wide) {
                return new MemberInfo("undefined",
                                      "L",
                                      index,
                                      index);
            } else {
                return new MemberInfo("undefined",
                                      "S",
                                      index,
                                      index);
            }
        }

        // An existing slot is reused, and only its descriptor is changed to match the instruction:
        // a reference slot read by an int opcode becomes "I" when linked and "S" otherwise; a
        // non-reference slot read by a reference opcode becomes "L". Offsets are not updated after
        // this change.
        if (slots[index] != null) {
            //correct the slot's type when the instruction disagrees on
            //whether the slot holds a reference.
            if (CardUtils.getTypeCode(slots[index].getDescriptor()) == 10
                && wide != true) {

                if (slots[index].isLinked()) {
                    slots[index].setDescriptor("I");
                } else {
                    slots[index].setDescriptor("S");
                }

            } else if (CardUtils.getTypeCode(slots[index].getDescriptor()) != 10 
                       && wide == true) {

                slots[index].setDescriptor("L");
            }

            return slots[index];
        }

        if (wide) {
            return createSlot(index, "L");
        } else {
            return createSlot(index, "S");
        }
    }

    /**
     * Return the kind of slot an opcode works on: 1 for an int-like value,
     * 2 for a reference.
     * @param opcode the bytecode value.
     * @return (int) the slot kind
     * @throws ClassFormatError for an opcode that does not access a local
     */
    private static int slotWidth(int opcode) {
        // The switch lists only local-access opcodes; any other opcode reaching createSlot throws
        // ClassFormatError, so callers must pass only such instructions.
        int size = 0;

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
            // ret reads a return address from a local, so it is treated like astore and the slot
            // becomes a reference.
            case 169: //ret takes a reference like an astore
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
        //if no local variable table compute max locals and population
        //table...
        //look for local variable table.
        CodeAttribute cattr = method.getMethodInfo().getCodeAttribute();
        // With no code attribute the table is empty, so maxStack ends up 0 and every slot is
        // created from instructions.
        if (cattr == null) {
            locals = new MemberInfo[0];
        } else {
            LocalVariableTableAttribute lvt = cattr.getLocalVariableTable();
            if (lvt == null) {
                MemberInfo m = null;
                // The return value is ignored; slots from the descriptor are created whether or
                // not tracking is on.
                method.isTrackingSlots();
                locals = new MemberInfo[0];
                String s = method.getMethodInfo().getDescriptor();
                String[] declMoreTypes = CardUtils.splitMethodDescriptor(s);

                // Without a table, slots are created in order from the descriptor: slot 0 holds
                // "this" for instance methods, then one slot per parameter type. The "V" entry is
                // skipped so a void return type gets no slot.
                int slot = 0;
                if (!method.getMethodInfo().isStatic()) {
                    m = createSlot(slot++, "L");
                    m.markResolved(true);
                }

                for (int i = 0; i < declMoreTypes.length; i++) {
                    if (!declMoreTypes[i].equals("V")) {
                        m = createSlot(slot++, declMoreTypes[i]);
                        m.markResolved(true);
                    }
                }
            } else {
                // The table is sized by the highest index it uses, not by its entry count; an
                // empty table gives nlocals -1 and a zero-length array.
                int nlocals = -1;
                LocalVariableEntry[] localtab = lvt.getEntries();
                for (int i = 0; i < localtab.length; i++) {
                    if (nlocals < localtab[i].getIndex()) {
                        nlocals = localtab[i].getIndex();
                    }
                }
                locals = new MemberInfo[nlocals + 1];

                for (int i = 0; i < locals.length; i++) {
                    locals[i] = null;
                }

                for (int i = 0; i < localtab.length; i++) {
                    MemberInfo next = new MemberInfo(localtab[i]);
                    next.markResolved(true);
                    int llocation = localtab[i].getIndex();
                    // Entries that share an index are pushed to the front of that index's chain,
                    // so each chain lists them in reverse table order.
                    next.setNext(locals[llocation]);
                    locals[llocation] = next;
                }
            }
        }

        for (int i = 0; i < locals.length; i++) {

            MemberInfo nt = locals[i];
            while (nt != null) {
                // A local's offset is taken from the chain at the closest non-empty index below
                // getStackSize(), as the largest end of its entries: +2 after an "I" entry, +1
                // after any other. Offset 0 means the local starts at word 0.
                int off = nt.getStackSize();
                int stacksize = 0;
                if (off != 0) {
                    MemberInfo lv = locals[off - 1];
                    int lvcount = 2;
                    // The backward search stops at index 0; if no chain is found below, the offset
                    // stays 0.
                    while ((lv == null) && (off - lvcount >= 0)) {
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
            // maxStack comes only from the chain at the last table index, as the largest offset
            // plus type size among its entries; locals at lower indices are not considered.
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
     * Return the total slot used by local variable in the frame state.
     * @return (int) returns the word count for the local titable
     */
    @Override
    public final int getWordCount() {
        // 0 is returned when the highest created slot has since been cleared, even if lower slots
        // still exist.
        if (slots[highestSlot] == null) {
            return 0;
        }

        int worddepth = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                // Slots of argument size 3 or linked slots count as two words; each other created
                // slot counts as one. Table locals that have no created slot are not counted.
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
     * @return (int) return the maxStack
     */
    @Override
    public final int getMaxStack() {
        return maxStack;
    }

    /**
     * Change the type of a slot, creating the slot when it does not exist.
     * 
     * @param n the slot number to change type on
     * @param descriptor the new type of the slot.
     */
    @Override
    public final void setType(int n, String descriptor) {

        // The check has no effect; the table local is kept and only the created slot is changed
        // below.
        if (locals.length > n && locals[n] != null) {
            // a local from the variable table is left as it is
        }

        // A missing slot is created and its offset set inside createSlot; an existing slot is
        // retyped and every later slot's offset is recomputed, because its width may have changed.
        if (slots[n] == null) {
            createSlot(n, descriptor);
            return;
        }
        slots[n].setDescriptor(descriptor);
        updateOffsets(n);
    }

    /**
     * Return the slot at position index in the state.
     * The Slot position is given by the index.
     * 
     * @param index the position on the local variable
     * @return (MemberInfo) returns the slot at the given position
     */
    @Override
    public final MemberInfo getSlot(int index) {

        //prefer the entry of the local variable table
        if (locals.length > index && locals[index] != null) {
            return locals[index];
        }

        // May be null when neither the table nor an instruction has produced a slot at this index.
        return slots[index];
    }

    /**
     * Return the slot that corresponds to an access instruction.
     * A {@code storeXstore} operation, stores into a local slot, and in 
     * JCVM there is a need to know if the type stored has a certain size
     * say a {@code byte, short or reference} versus an {@code int or long} 
     * 
     * @param localIndex the local slot where the operand is stored.
     * @param t the jvm instruction that accesses the slot
     * @return (MemberInfo) the slot found or created in the frame state
     */
    @Override
    public final MemberInfo findSlot(int localIndex, Instruction t) {

        // Indices past the table are never described by it, so the slot always comes from the
        // instructions.
        if (localIndex >= locals.length) {
            return createSlot(localIndex, t);
        }

        MemberInfo current = locals[localIndex];
        int pc = t.getPc();

        while (current != null) {
            int flags = current.getAccessFlags(); //hints as to method.
            ConverterContext context = method.getFirstContext();
            while (context != null) {
                // The access flags of a table local hold a pc; the matching context tells whether
                // that pc begins a method, which moves the start of the range back by 2 when it
                // does not. If no context matches, context is null and isMethod throws.
                if (context.getInstruction().getPc() == flags) {
                    break;
                }
                context = context.getNext();
            }
            boolean isMethod = context.isMethod();

            int beginoffset;
            if (isMethod) {
                beginoffset = current.getAccessFlags();       //kludge
            } else {
                beginoffset = current.getAccessFlags() - 2;
            }

            int lvlength = current.getIndex()
                     + (current.getAccessFlags() - beginoffset);
            // The range is inclusive at both ends. When no entry at this index covers pc, a slot
            // is created as though the table had none.
            if ((beginoffset <= pc) && (pc <= beginoffset + lvlength)) {
                return current;
            }
            current = current.getNext();
        }

        return createSlot(localIndex, t);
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

        // Only reachable in theory: the four branches above cover every null combination.
        return two;
    }

    /**
     * Return the closest defined slot below the given slot index.
     * @param endpc the slot index to search below.
     * @return (MemberInfo) the previously defined slot
     */
    private MemberInfo previousSlot(int endpc) {
        if (endpc == 0) {
            return null;
        } else {
            endpc--;
            // The loop stops at index 0 without testing it, so slot 0 is returned even when it is
            // null.
            while (endpc > 0 && slots[endpc] == null) {
                endpc--;
            }
        }

        return slots[endpc];
    }

    /**
     * Return the last defined slot in the local variable table.
     * @param endpc the slot index; for 0 no slot is returned.
     * @return (MemberInfo)the previous defined slot
     */
    private MemberInfo lastDefined(int endpc) {
        if (endpc == 0) {
            return null;
        }
        // Regardless of endpc, this always returns the head of the chain at the highest used table
        // index, not one below endpc.
        if (locals.length == 0) {
            return null;
        }
        int last = 0;
        for (int i = 0; i < locals.length; i++) {
            if (locals[i] != null) {
                last = i;
            }
        }

        return locals[last];
    }

    /**
     * After a slot has been updated, update all the the downfield entries
     * i.e. the entries with a higher slot index.
     * 
     * @param slotindex the slot that triggered the change
     */
    @Override
    public final void updateOffsets(int slotindex) {
        // Offsets are updated in ascending order so each slot can use the value just set for the
        // slot below it.
        for (int i = slotindex + 1; i <= highestSlot; i++) {
            if (slots[i] != null) {
                MemberInfo previous = previousSlot(i);
                MemberInfo defined = lastDefined(i);
                MemberInfo last = laterOf(defined, previous);

                if (last == null) {
                    // Stops the whole update, leaving later slots with their old offsets, once
                    // nothing below is defined.
                    return;
                }

                // As in createSlot, a linked predecessor also counts as two words here.
                if (last.getArgumentSize() == 3 || last.isLinked()) {
                    slots[i].setMaxLocals(last.getMaxLocals() + 2);
                } else {
                    slots[i].setMaxLocals(last.getMaxLocals() + 1);
                }
            }
        }
    }

}
