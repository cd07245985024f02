package com.sun.javacard.debugproxy.types;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A JDWP location: type tag u1, class id u4, method id u4, code index u8. cl and meth are not
 * read from the stream; VMClassPool resolves them from the ids. A new location writes zeros.
 */
public class Location implements PacketElement {

    public byte typeTag;
    public ClassDebugInfo cl;
    public int classId;
    public MethodDebugInfo meth;
    public int methodId;
    public long offset;

    @Override
    public void read(DataInputStream in) throws IOException {
        // Fields in wire order: 1 + 4 + 4 + 8 = 17 bytes.
        typeTag = in.readByte();
        classId = in.readInt();
        methodId = in.readInt();
        offset = in.readLong();
    }

    /**
     * Only the ids and the offset are written, never cl or meth, so classId and methodId must
     * match those objects.
     */
    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(typeTag);
        out.writeInt(classId);
        out.writeInt(methodId);
        out.writeLong(offset);
    }

    @Override
    public String toString() {
        return "Location{" + (meth != null ? meth.getName() : "0x" + Integer.toHexString(methodId))
                + " of " + (cl != null ? cl.getClassName() : "0x" + Integer.toHexString(classId))
                + " at " + offset + "}";
    }
}
