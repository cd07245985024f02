/*
 * Singly linked node pairing an index with an ObjectType built from the given offset.
 */
package com.sun.javacard.offcardverifier;

final class ChainNode {
    int index;
    ObjectType table;
    ChainNode next;

    ChainNode(int index_, int offset, ChainNode next_) {
        index = index_;
        table = new ObjectType(offset);
        next  = next_;
    }
}
