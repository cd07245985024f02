/*
 * Decodes a JVM lookupswitch instruction: parse reads the pair count, then each match value with
 * its jump offset into parallel arrays, and records the encoded length.
 */
package com.sun.javacard.classfile.instructions;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class JInstrLookupSwitch extends JInstrSwitch {

    private int[] match_values;

    private int [] match_offsets;

    public JInstrLookupSwitch(JConstantPool cp, int pc, int opcode) {
        super(cp, pc, opcode);
    }

   public int getInstrSize() {
      return size_in_bytes;
    }

    /**
     * Returns a copy so callers cannot alter the parsed table; before parse it returns an empty
     * array.
     */
    public int[] getMatchOffsets() {
        return match_offsets != null ? Arrays.copyOf(match_offsets,
            match_offsets.length) : new int[0];
    }

    public int[] getMatchValues() {
        return match_values != null ? Arrays.copyOf(match_values,
            match_values.length) : new int[0];
    }

    public int getSizeInBytes() {
        return size_in_bytes;
    }

    public void parse(DataInputStream dis) throws IOException {
        super.parse(dis);
        int num_pairs = dis.readInt();
        this.match_values = new int[num_pairs];
        this.match_offsets = new int[num_pairs];
        int i = 0;
        while (i < num_pairs) {
            match_values[i] = dis.readInt();
            match_offsets[i] = dis.readInt();
            i++;
        }
        // Opcode byte, alignment padding, two 4-byte words, then 8 bytes per pair; 2 padding bytes
        // and 3 pairs give 1+2+4+4+24 = 35.
        size_in_bytes = 1 + num_padding + 4 + 4 + (i * 8);
    }

}
