package com.sun.javacard.debugproxy.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A JDWP packet: a command (command set and command) or a reply (flags 0x80 and an error code).
 * On the wire: length u4 (header included), id u4, flags u1, then set u1 and command u1 or the
 * error code u2, then the data.
 */
public class Packet {

    public static final short REPLY = 0x80;
    private static final int HEADER_LENGTH = 11;
    /**
     * One counter is shared by all packets; nextId is synchronized so two threads building
     * commands never get the same id.
     */
    private static int lastId = 0;

    private final int id;
    private final short flags;
    private final short errorCode;
    /**
     * In a reply these stay 0, because only the command constructor sets them.
     */
    public int commandSet;
    public int command;
    private final byte[] data;

    /** A reply to the command with the given id. */
    public Packet(int id, short flags, short errorCode, byte[] data) {
        this.id = id;
        this.flags = flags;
        this.errorCode = errorCode;
        this.data = data;
    }

    /** A command with a fresh id. */
    public Packet(int commandSet, int command, byte[] data) {
        this(nextId(), commandSet, command, data);
    }

    private Packet(int id, int commandSet, int command, byte[] data) {
        // Flags and error code are 0, which marks the packet as a command rather than a reply.
        this(id, (short) 0, (short) 0, data);
        this.commandSet = commandSet;
        this.command = command;
    }

    private static synchronized int nextId() {
        // Ids start at 1. After Integer.MAX_VALUE the counter wraps around to negative values.
        return ++lastId;
    }

    public int getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isReply() {
        return (flags & REPLY) != 0;
    }

    /** Reads one packet; returns null at the end of the stream. */
    static Packet read(DataInputStream in) throws IOException {
        // Only this first byte may meet a clean end of stream; a stream that ends later inside the
        // packet throws EOFException.
        int b = in.read();
        if (b < 0) {
            return null;
        }
        // The first byte was already taken by read(), so the length is rebuilt from 1 + 1 + 2
        // bytes: 00 00 00 0F gives 15, which means 4 bytes of data.
        int length = (b << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
        int id = in.readInt();
        short flags = (short) in.readUnsignedByte();
        int first = in.readUnsignedByte();
        int second = in.readUnsignedByte();
        // The length includes the 11-byte header; a length below 11 makes the array size negative,
        // and this line throws.
        byte[] data = new byte[length - HEADER_LENGTH];
        in.readFully(data);
        if ((flags & REPLY) != 0) {
            // In a reply the two bytes after the flags form the error code, high byte first.
            return new Packet(id, flags, (short) ((first << 8) | second), data);
        }
        return new Packet(id, first, second, data);
    }

    void write(DataOutputStream out) throws IOException {
        // The written length includes the 11-byte header, so 4 bytes of data give a length of 15.
        out.writeInt(HEADER_LENGTH + data.length);
        out.writeInt(id);
        out.writeByte(flags);
        if (isReply()) {
            out.writeShort(errorCode);
        } else {
            out.writeByte(commandSet);
            out.writeByte(command);
        }
        out.write(data);
    }

    @Override
    public String toString() {
        return isReply()
                ? "Packet{id=" + id + ", reply, error=" + errorCode + ", length=" + data.length + "}"
                : "Packet{id=" + id + ", set=" + commandSet + ", command=" + command + ", length=" + data.length + "}";
    }
}
