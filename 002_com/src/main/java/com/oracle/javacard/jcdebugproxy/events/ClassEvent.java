/*
 * Writes a class load, prepare or unload event for the debugger; reading is not supported. The
 * kind code byte and the request id come first. For an unload, the class signature follows. For
 * other kinds, the int -31 follows, then the class data written by VMClassPool.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.types.PacketElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClassEvent implements PacketElement {

    public byte suspendPolicy;
    private Kind kind;
    private ClassDebugInfo cl;
    private int id;

    public ClassEvent(byte suspendPolicy, Kind kind, int id, ClassDebugInfo cl) {
        this.suspendPolicy = suspendPolicy;
        this.kind = kind;
        this.id = id;
        this.cl = cl;
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(kind.code());
        out.writeInt(id);
        if (kind == Kind.ClassUnloaded) {
            com.sun.javacard.debugproxy.comm.EncodingUtils.writeString(out, cl.getClassSignature());
        } else {
            // The same value is used as the thread id of the template event that
            // ClassUpdateRequestHandler matches filters against.
            out.writeInt(-31);
            VMClassPool.writeClass(out, cl);
        }
    }

    @Override
    public String toString() {
        return "ClassEvent{"
                + "kind=" + kind
                + ", class-name=" + cl.getClassName()
                + ", request-id=0x" + Integer.toHexString(id)
                + ", suspendPolicy=" + suspendPolicy
                + '}';
    }
}
