package com.sun.javacard.offcardverifier;

/**
 * An exception handler covering an instruction: where it jumps to and which exception type it
 * catches. The handlers of one instruction form a list through next.
 */
class ExnHandler {
    /** The handler's pc, relative to the start of the method's bytecode. */
    int target;
    Type catchType;
    ExnHandler next;

    /**
     * Puts the new handler in front of next, so a handler added later comes before those already
     * in the list.
     */
    ExnHandler(int targetPc, int classRef, ExnHandler next) {
        target = targetPc;
        // catchType is always a TypeClass made from classRef; no lookup of the class is done here.
        catchType = new TypeClass(classRef);
        this.next = next;
    }
}
