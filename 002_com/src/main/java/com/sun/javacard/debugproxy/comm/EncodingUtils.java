package com.sun.javacard.debugproxy.comm;

import com.sun.javacard.debugproxy.classic.ObjectReferenceConverters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading, writing and copying of JDWP values: strings (int length + UTF-8) and tagged values,
 * whose width follows the tag (B and Z one byte, S two, I, L, [ and s four).
 */
public final class EncodingUtils {

    private static final short INVALID_TAG = 34;

    private EncodingUtils() {
    }

    public static String readString(DataInputStream in) throws IOException {
        // The length prefix counts bytes, not characters; a negative length throws before any
        // string bytes are read.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeString(DataOutputStream out, String s) throws IOException {
        // The prefix counts UTF-8 bytes, so a string with non-ASCII characters gets a prefix
        // larger than s.length().
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** A string value sent by the VM, in the JDWP string layout. */
    public static String readJDWPStringValue(DataInputStream in) throws IOException {
        return readString(in);
    }

    /**
     * Reads exactly n bytes or throws EOFException. The wrapper adds no buffering, so nothing past
     * those n bytes is taken from in.
     */
    public static void copy(InputStream in, DataOutputStream out, int n) throws IOException {
        byte[] bytes = new byte[n];
        new DataInputStream(in).readFully(bytes);
        out.write(bytes);
    }

    public static byte copyByte(DataInputStream in, DataOutputStream out) throws IOException {
        byte b = in.readByte();
        out.writeByte(b);
        return b;
    }

    public static int copyInt(DataInputStream in, DataOutputStream out) throws IOException {
        int i = in.readInt();
        out.writeInt(i);
        return i;
    }

    /** Reads an int and writes its low byte. */
    public static int copyIntAsByte(DataInputStream in, DataOutputStream out) throws IOException {
        // Only the low byte goes out, but the full int is returned: 0x1234 writes 0x34 and returns
        // 0x1234.
        int i = in.readInt();
        out.writeByte(i);
        return i;
    }

    /** Writes the tag, then copies the untagged value the VM sent at the tag's width. */
    public static void copyTypeFromVmToIDE(byte tag, DataInputStream in, DataOutputStream out) throws IOException {
        // The tag comes from the caller, not from the stream; only the value is read from in.
        ObjectReferenceConverters.writeTaggedValue(in, out, tag, INVALID_TAG);
    }

    /** Copies a tagged value: the tag, then the value at the tag's width. */
    public static void copyTypeFromIDEtoVm(DataInputStream in, DataOutputStream out) throws IOException {
        // Here the tag is read from the stream first and then handed on with the value.
        ObjectReferenceConverters.writeTaggedValue(in, out, in.readByte(), INVALID_TAG);
    }
}
