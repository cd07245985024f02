/*
 * Holds a transaction buffer descriptor whose fields all start at zero and writes it as a fixed
 * 10-byte record: a flag byte, three big-endian shorts for address, size and head offset, a
 * progress flag byte and a short entry count.
 */
package com.sun.javacard.jcasm.mask.jrefmask;

import java.io.DataOutputStream;
import java.io.IOException;

class TransactionBuffer {
    byte isInstantiated;
    short tnxBufferAddress;
    short tnxBufferSize; 
    short tnxHeadOffset;
    byte isTnxInProgress;
    short numEntries;

    public TransactionBuffer() {
        isInstantiated = 0;
        tnxBufferAddress = 0;
        tnxBufferSize = 0; 
        tnxHeadOffset = 0;
        isTnxInProgress = 0;
        numEntries = 0;
    }

    void write(DataOutputStream dos) throws IOException {
        // format the table into DataOutputStream 
        dos.writeByte(isInstantiated);
        dos.writeShort(tnxBufferAddress);
        dos.writeShort(tnxBufferSize);
        dos.writeShort(tnxHeadOffset);
        dos.writeByte(isTnxInProgress);
        dos.writeShort(numEntries);
    }
}
