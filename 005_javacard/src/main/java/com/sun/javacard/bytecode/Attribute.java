/*
 * Abstract base for one instruction: it holds an opcode, previous and next links that chain a
 * method's code into a doubly linked list, and a label, stack depth and byte offset that callers
 * set. Each subclass reports its encoded size through getSize.
 */
package com.sun.javacard.bytecode;

/**
 * An instruction in a method's code, linked to its neighbours.
 */
public abstract class Attribute  {

    private int label;

    private int stackDepth;

    // What is the attribute opcode
    protected int opcode;

    /**
     * Both links start null, and setPrevious and setNext change only this node, so callers must
     * update the neighbour's link themselves.
     */
    private Attribute previous = null;
    private Attribute next = null;

    /**
     * Stays -1 until setOffset is called.
     */
    private int offset = -1;
    
    public Attribute(int opc) {
        opcode = opc;
    }

    public final int getOpcode() {
        return opcode;
    }

    public final void setOpcode(int op) {
        this.opcode = op;
    }
    
    public final Attribute getPrevious() {
        return previous;
    }

    public final void setPrevious(Attribute prev) {
        previous = prev;
    }

    public final Attribute getNext() {
        return next;
    }
    
    public final void setNext(Attribute newNext) {
        next = newNext;
    }

    public final int getOffset() {
        return offset;
    }

    public final void setOffset(int off) {
        offset = off;
    }
    
    /**
     * Size of this attribute in bytes.
     */
    public abstract int getSize();

    public final int getLabel() {
        return label;
    }
    
    public final void setLabel(int lab) {
        label = lab;
    }

    public final int getStackDepth() {
        return stackDepth;
    }

    public final void setStackDepth(int stack) {
        stackDepth = stack;
    }
}
