/*
 * Models the operand stack during dataflow analysis of bytecode. Each OperandStackEntry records a
 * value's type and the instruction that pushed it, while two counters track the current depth in
 * JCVM words and the deepest depth reached. Type 3 entries count as two words and all others as
 * one, so the entry count and the word depth can differ. The push and pop methods keep both
 * counters in step. The dup and swap methods rearrange entries through them, tagging each copy
 * with the new instruction and, for types 1 and 2, a rollback point traced back to where the
 * original value came from.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.converter.ConverterInternalError;

import java.util.Stack;

public class OperandStack implements Cloneable {
    /**
     * High-water mark of current_stack_size in words; pop never lowers it, so after analysis it
     * holds the largest depth reached.
     */
    private int                max_stack_size;
    /**
     * Depth in words, not entries: pushing a type 3 entry and then a type 1 entry gives 3 words
     * over 2 entries.
     */
    private int                current_stack_size;
    /**
     * Element 0 is the bottom of the stack and the last element is the top.
     */
    private Stack<OperandStackEntry>      operand_stack;

    public OperandStack() {
        this.max_stack_size = 0;
        this.current_stack_size = 0;
        operand_stack = new Stack<OperandStackEntry>();
    } 

    public int getMaxStackSize() {
        return max_stack_size;
    }

    public int getCurrentStackSize() {
        return current_stack_size;
    }

    /**
     * Copies the entries into a new array ordered from bottom (index 0) to top, so callers can
     * read the layout without changing the stack.
     */
    public OperandStackEntry[] getStackEntries() {
        OperandStackEntry[] entries = new OperandStackEntry[operand_stack.size()];
        operand_stack.copyInto(entries);
        return entries;
    }

    /**
     * Index counts from the top starting at 1, as in peek. The chosen entry is retyped in place
     * and the word depth grows by one to cover the extra word; max_stack_size rises if this sets a
     * new high.
     */
    public void promote(int index) {
        if (index <= 0 || index > operand_stack.size()) {
            throw new ConverterInternalError();
        }

        // Converts the top-relative index into a Vector position: with three entries, index 1 is
        // position 2 and index 3 is position 0.
        index = operand_stack.size() - index;
        OperandStackEntry o = operand_stack.elementAt(index);
        // type 3 occupies two words
        o.setType(3);
        current_stack_size++;
        if (current_stack_size > max_stack_size)
            max_stack_size = current_stack_size;

    }

    /**
     * Returns the entry index places from the top without removing it; index 1 is the top. Zero, a
     * negative number or an index beyond the entry count throws ConverterInternalError.
     */
    public OperandStackEntry peek(int index) {
        if (index <= 0 || index > operand_stack.size()) {
            throw new ConverterInternalError();
        }
        index = operand_stack.size() - index;
        return operand_stack.elementAt(index);

    }

    /**
     * Adds the entry's word size and raises the high-water mark when it is exceeded; the other
     * push overloads do the same for a freshly built entry.
     */
    public void push(OperandStackEntry o) {
        current_stack_size += o.getSizeInWords();
        if (current_stack_size > max_stack_size)
            max_stack_size = current_stack_size;

        operand_stack.push(o);

    }

    public void push(int type, InstrContainer instr_container) {
        OperandStackEntry o = new OperandStackEntry(type, instr_container);

        operand_stack.push(o);
        current_stack_size += o.getSizeInWords();

        if (current_stack_size > max_stack_size)
            max_stack_size = current_stack_size;
    }

    /**
     * Like the two-argument push but also records whether the entry's type is known; the
     * two-argument form leaves the constructor default of false.
     */
    public void push(int type, InstrContainer instr_container, boolean known) {
        OperandStackEntry o = new OperandStackEntry(type, instr_container);
        o.setTypeKnown(known);

        operand_stack.push(o);
        current_stack_size += o.getSizeInWords();

        if (current_stack_size > max_stack_size)
            max_stack_size = current_stack_size;
    }

    /**
     * On an empty stack returns null and leaves the counters alone; otherwise subtracts the
     * removed entry's word size.
     */
    public OperandStackEntry pop() {
        if ( operand_stack.isEmpty() )
            return null;
        OperandStackEntry o = operand_stack.pop();
        current_stack_size -= o.getSizeInWords();

        return o;
    }

    /**
     * Pushes a clone of the top entry tagged with the given instruction; Stack.peek throws
     * EmptyStackException when the stack is empty.
     */
    public void dup(InstrContainer instr_container) {
	    OperandStackEntry top    = operand_stack.peek();
	    OperandStackEntry topdup  = (OperandStackEntry)top.clone();

        topdup.setInstrContainer(instr_container);

        // For types 1 and 2 the copy gets the original's own rollback point if it has one,
        // otherwise the instruction that pushed the original, so a rollback through the copy
        // reaches back past this dup to where the value was produced.
        if ( top.getType() == 1
              || top.getType() == 2 ) {

            InstrContainer roll_back_point = null;
            if (top.getRollBackPoint() != null )
                roll_back_point = top.getRollBackPoint();
            else
                roll_back_point = top.getInstrContainer();
            topdup.setRollBackPoint(roll_back_point);
        }

        push(topdup);
    }

    /**
     * Duplicates the top two entries in order: bottom-to-top A B becomes A B A' B'. peek throws
     * ConverterInternalError if fewer than two entries exist. It copies entries rather than words,
     * so a type 3 top is copied together with its neighbour.
     */
    public void dup2(InstrContainer instr_container) {
        OperandStackEntry top    = peek(1);
        OperandStackEntry pre_top = peek(2);
        OperandStackEntry top_dup  = (OperandStackEntry)top.clone();

        top_dup.setInstrContainer(instr_container);
        OperandStackEntry pre_top_dup = (OperandStackEntry)pre_top.clone();
        pre_top_dup.setInstrContainer(instr_container);

        if  ( top.getType() == 1
               || top.getType() == 2 ) {

            InstrContainer roll_back_point = null;
            if (top.getRollBackPoint() != null ) {
                roll_back_point = top.getRollBackPoint();
            }
            else
                roll_back_point = top.getInstrContainer();

            top_dup.setRollBackPoint(roll_back_point);
        }

        if  ( pre_top.getType() == 1
               || pre_top.getType() == 2 ) {

            InstrContainer roll_back_point = null;
            if ( pre_top.getRollBackPoint() != null ) {
                roll_back_point = pre_top.getRollBackPoint();
            }
            else
                roll_back_point = pre_top.getInstrContainer();

            pre_top_dup.setRollBackPoint(roll_back_point);
        }

        // Lower copy first, so the pair lands in its original order.
        push(pre_top_dup);
        push(top_dup);
    }

    /**
     * Inserts a copy of the top beneath the second entry: A B (B on top) becomes B' A B. Only the
     * top is cloned, and popping then re-pushing leaves the word depth changed only by the copy.
     */
    public void dup_x1(InstrContainer instr_container) {
        OperandStackEntry top    = pop();
        OperandStackEntry pre_top = pop();
        OperandStackEntry top_dup  = (OperandStackEntry)top.clone();

        top_dup.setInstrContainer(instr_container);

        if  ( top.getType() == 1
               || top.getType() == 2 ) {

            InstrContainer roll_back_point = null;
            if ( top.getRollBackPoint() != null ) {
                roll_back_point = top.getRollBackPoint();
            }
            else
                roll_back_point = top.getInstrContainer();

            top_dup.setRollBackPoint(roll_back_point);
        }

        push(top_dup);
        push(pre_top);
        push(top);
    }
                                      
    /**
     * With A B C (C on top) the result is C' A B C, the copy going under all three.
     */
    public void dup_x2(InstrContainer instr_container) {
        OperandStackEntry top     = pop();
        OperandStackEntry pre_top  = pop();
        OperandStackEntry pre_pre_top = pop();

        OperandStackEntry top_dup = (OperandStackEntry)top.clone();
        top_dup.setInstrContainer(instr_container);

        if  ( top.getType() == 1
               || top.getType() == 2) {

            InstrContainer roll_back_point = null;
            if ( top.getRollBackPoint() != null ) {
                roll_back_point = top.getRollBackPoint();
            }
            else
                roll_back_point = top.getInstrContainer();

            top_dup.setRollBackPoint(roll_back_point);
        }

        push(top_dup);
        push(pre_pre_top);
        push(pre_top);
        push(top);
    }

    /**
     * Copies the top pair beneath the third entry: A B C becomes B' C' A B C.
     */
    public void dup2_x1(InstrContainer instr_container) {
        OperandStackEntry top     = pop();
        OperandStackEntry pre_top  = pop();
        OperandStackEntry pre_pre_top = pop();

        OperandStackEntry top_dup = (OperandStackEntry) top.clone();
        top_dup.setInstrContainer(instr_container);
        OperandStackEntry pre_top_dup = (OperandStackEntry)pre_top.clone();
        pre_top_dup.setInstrContainer(instr_container);

        if  ( top.getType() == 1
               || top.getType() == 2) {

            InstrContainer roll_back_point = null;
            if ( top.getRollBackPoint() != null ) {

                roll_back_point = top.getRollBackPoint();
            }
            else
                roll_back_point = top.getInstrContainer();

            top_dup.setRollBackPoint(roll_back_point);
        }


        if  ( pre_top.getType() == 1
               || pre_top.getType() == 2) {

            InstrContainer roll_back_point = null;
            if ( pre_top.getRollBackPoint() != null ) {
                roll_back_point = pre_top.getRollBackPoint();
            }
            else
                roll_back_point = pre_top.getInstrContainer();

            pre_top_dup.setRollBackPoint(roll_back_point);
        }


        push(pre_top_dup);
        push(top_dup);

        push(pre_pre_top);
        push(pre_top);
        push(top);

    }

    /**
     * Copies the top pair beneath the third and fourth entries: A B C D becomes C' D' A B C D.
     */
    public void dup2_x2(InstrContainer instr_container) {
        OperandStackEntry top     = pop();
        OperandStackEntry pre_top  = pop();
        OperandStackEntry pre_pre_top = pop();
        OperandStackEntry pre_pre_pre_top = pop();

        OperandStackEntry top_dup = (OperandStackEntry)top.clone();
        top_dup.setInstrContainer(instr_container);
        OperandStackEntry pre_top_dup = (OperandStackEntry)pre_top.clone();
        pre_top_dup.setInstrContainer(instr_container);

        if ( top.getType() == 1
             || top.getType() == 2 ) {

            InstrContainer roll_back_point = null;
            if ( top.getRollBackPoint() != null ) {
                roll_back_point = top.getRollBackPoint();
            }
            else
                roll_back_point = top.getInstrContainer();

            top_dup.setRollBackPoint(roll_back_point);
        }


        if  ( pre_top.getType() == 1
               || pre_top.getType() == 2) {

            InstrContainer roll_back_point = null;
            if ( pre_top.getRollBackPoint() != null ) {
                roll_back_point = pre_top.getRollBackPoint();
            }
            else
                roll_back_point = pre_top.getInstrContainer();

            pre_top_dup.setRollBackPoint(roll_back_point);
        }

        push(pre_top_dup);
        push(top_dup);

        push(pre_pre_pre_top);
        push(pre_pre_top);
        push(pre_top);
        push(top);
    }

    /**
     * Exchanges the top two entries; the same entries are pushed back, so the word depth ends
     * unchanged.
     */
    public void swap(InstrContainer instr_container) {
        OperandStackEntry top     = pop();
        OperandStackEntry pre_top = pop();

        push(top);
        push(pre_top);
    }

    // clones the OperandStack
    @Override
    public synchronized Object clone() {
        try {
            // super.clone copies both counters, and the Stack is cloned so pushes and pops on the
            // copy leave this list alone. The entries are the same objects in both stacks, so
            // setType on one, as promote does, shows in both.
            OperandStack stack = (OperandStack)super.clone();
            stack.operand_stack = (Stack)operand_stack.clone();
            return stack;
        }
        catch(CloneNotSupportedException e) {
            // Cannot occur because the class implements Cloneable; it is mapped to an internal
            // error so clone declares no checked exception.
            throw new ConverterInternalError();
        }
    }

}
