/*
 * Holds one opcode's narrow flag and slot count, set once in the constructor and read through two
 * package-private getters.
 */
package com.sun.javacard.converter.checkers;

final
class OpcodeInfo {

    private boolean narrow;
    private int slots;

    public
    OpcodeInfo(String mnemonic, boolean narrow, int slots, boolean javacard13) {
        this.narrow = narrow;
        this.slots = slots;
    }

    final boolean
    isNarrow() {
        return this.narrow;
    }

    final int
    getSlots() {
        return this.slots;
    }

}
