/*
 * Stand-in for a card VM's debug port, the peer of the debug proxy
 * (com.oracle.javacard.jcdebugproxy.DebugProxyMain). Not part of the project: a plain TCP server
 * speaking the proxy's VM protocol with the framing of
 * com.sun.javacard.debugproxy.comm.StreamVMConnection, answering from the CAP files it is given.
 */
package com.sun.javacard.debugproxy.vmstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A card VM holding the packages of the given CAP files (package index = position on the command
 * line), as seen by a debugger. It starts suspended. While it runs, the card program reaches each
 * breakpoint set once, in the order they were set, when the proxy has been quiet for a moment: the
 * VM then suspends there and reports the hit and its stack (that one location).
 *
 * <pre>java com.sun.javacard.debugproxy.vmstub.CardVMStub [-port 9090] a.cap [b.cap ...]</pre>
 */
public class CardVMStub {

    static final int SET_STATE = 1, START = 4, GET_PACKAGES_LIST = 5, EVENTS = 6, CLEAR_EVENTS = 7,
            GET_STACK = 8, STATE_CHANGED = 0xA, SET_PACKAGES_INFO = 0x14;
    static final int RUNNING = 1, SUSPENDED = 2;
    static final int KIND_REQUEST = 0, KIND_BREAKPOINT = 1, BREAKPOINTS_TYPE = 1;
    static final int NOT_IMPLEMENTED = 99;
    /** How long the proxy must be quiet before the running program reaches a breakpoint. */
    static final int RUN_MILLIS = 200;

    private final List<byte[]> aids = new ArrayList<>();
    private final List<int[]> classOffsets = new ArrayList<>();
    private final ServerSocket server;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private int state;
    private int changeId;
    /** Breakpoints set (package << 16 | offset), each with whether the program has passed it. */
    private final Map<Integer, Boolean> breakpoints = new LinkedHashMap<>();

    public CardVMStub(int port, List<File> caps) throws IOException {
        for (File cap : caps) {
            readCap(cap);
        }
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        int port = 9090;
        List<File> caps = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                caps.add(new File(args[i]));
            }
        }
        if (caps.isEmpty()) {
            System.out.println("usage: CardVMStub [-port 9090] a.cap [b.cap ...]");
            return;
        }
        CardVMStub vm = new CardVMStub(port, caps);
        System.out.println("card VM stand-in listening on port " + vm.getPort());
        while (true) {
            vm.serve();
        }
    }

    /** Serves one proxy connection, until it closes. */
    public void serve() throws IOException {
        try (Socket socket = server.accept()) {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(socket.getOutputStream());
            state = SUSPENDED;
            breakpoints.clear();
            while (true) {
                boolean willHit = state == RUNNING && breakpoints.containsValue(Boolean.FALSE);
                socket.setSoTimeout(willHit ? RUN_MILLIS : 0);
                int first;
                try {
                    first = in.read();
                } catch (SocketTimeoutException e) {
                    hitNextBreakpoint();
                    continue;
                }
                if (first < 0) {
                    return;
                }
                socket.setSoTimeout(0);
                int id = (first << 8) | in.readUnsignedByte();
                int tag = in.readUnsignedByte();
                byte[] body = new byte[in.readUnsignedByte()];
                in.readFully(body);
                handle(id, tag, body);
            }
        } catch (IOException e) {
            if (!server.isClosed()) {
                System.out.println("card VM stand-in: " + e);
            }
        }
    }

    /** Stops listening and drops the proxy connection, as a card VM going away. */
    public void close() throws IOException {
        server.close();
        if (socket != null) {
            socket.close();
        }
    }

    private void handle(int id, int tag, byte[] body) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        switch (tag & 0x1F) {
            case START:
            case SET_PACKAGES_INFO:
                reply(id, tag, 0, reply);
                if ((tag & 0x1F) == SET_PACKAGES_INFO && state == SUSPENDED) {
                    // suspended before running any code: no frames
                    pushStack();
                }
                break;
            case GET_PACKAGES_LIST:
                int index = body[0] & 0xFF;
                if (index < aids.size()) {
                    reply.write(aids.get(index).length);
                    reply.write(aids.get(index));
                    int[] offsets = classOffsets.get(index);
                    reply.write(offsets.length);
                    for (int offset : offsets) {
                        reply.write(offset >> 8);
                        reply.write(offset);
                    }
                } else {
                    reply.write(0);
                }
                reply(id, tag, 0, reply);
                break;
            case SET_STATE:
                reply(id, tag, 0, reply);
                state = body[0];
                pushStateChanged(0xFF, 0xFFFF, KIND_REQUEST, (body[1] & 0xFF) << 8 | (body[2] & 0xFF));
                if (state == SUSPENDED) {
                    pushStack();
                }
                break;
            case EVENTS:
            case CLEAR_EVENTS:
                boolean set = (tag & 0x1F) == EVENTS;
                if (body[0] == BREAKPOINTS_TYPE) {
                    for (int i = 1; i + 2 < body.length; i += 3) {
                        int location = (body[i] & 0xFF) << 16 | (body[i + 1] & 0xFF) << 8 | (body[i + 2] & 0xFF);
                        if (set) {
                            breakpoints.put(location, Boolean.FALSE);
                        } else {
                            breakpoints.remove(location);
                        }
                    }
                } else if (!set && body[0] == 0) {
                    breakpoints.clear();
                }
                reply(id, tag, 0, reply);
                break;
            default:
                reply(id, tag, NOT_IMPLEMENTED, reply);
                break;
        }
    }

    /** The program reaches the next breakpoint it has not passed yet and suspends there. */
    private void hitNextBreakpoint() throws IOException {
        for (Map.Entry<Integer, Boolean> e : breakpoints.entrySet()) {
            if (!e.getValue()) {
                e.setValue(Boolean.TRUE);
                int location = e.getKey();
                state = SUSPENDED;
                pushStateChanged(location >> 16, location & 0xFFFF, KIND_BREAKPOINT, -1);
                pushStack(location);
                return;
            }
        }
    }

    private void reply(int id, int tag, int error, ByteArrayOutputStream payload) throws IOException {
        byte[] data = payload.toByteArray();
        out.writeShort(id | 0x8000);
        out.writeByte(tag | 0x80);
        out.writeByte(2 + data.length);
        out.writeShort(error);
        out.write(data);
        out.flush();
    }

    private void push(int code, byte[] payload) throws IOException {
        out.writeShort(0xFFFF);
        out.writeByte(code | 0x40);
        out.writeByte(payload.length);
        out.write(payload);
        out.flush();
    }

    private void pushStateChanged(int pkg, int offset, int kind, int requestId) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(state);
        d.writeShort(++changeId);
        d.writeByte(pkg);
        d.writeShort(offset);
        d.writeByte(kind);
        if (kind == KIND_REQUEST) {
            d.writeShort(requestId);
        }
        push(STATE_CHANGED, b.toByteArray());
    }

    private void pushStack(int... frames) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(changeId);
        d.writeShort(frames.length);
        for (int frame : frames) {
            d.writeByte(frame >> 16);
            d.writeShort(frame);
        }
        push(GET_STACK, b.toByteArray());
    }

    /** The package AID (Header component) and the class offsets in token order (Descriptor component). */
    private void readCap(File cap) throws IOException {
        try (ZipFile zip = new ZipFile(cap)) {
            DataInputStream header = new DataInputStream(component(zip, "Header.cap"));
            header.readFully(new byte[12]);
            byte[] aid = new byte[header.readUnsignedByte()];
            header.readFully(aid);
            aids.add(aid);

            DataInputStream descriptor = new DataInputStream(component(zip, "Descriptor.cap"));
            descriptor.readFully(new byte[3]);
            TreeMap<Integer, Integer> byToken = new TreeMap<>();
            int classCount = descriptor.readUnsignedByte();
            for (int i = 0; i < classCount; i++) {
                int token = descriptor.readUnsignedByte();
                descriptor.readUnsignedByte();
                int offset = descriptor.readUnsignedShort();
                int interfaces = descriptor.readUnsignedByte();
                int fields = descriptor.readUnsignedShort();
                int methods = descriptor.readUnsignedShort();
                descriptor.readFully(new byte[2 * interfaces + 7 * fields + 12 * methods]);
                byToken.put(token << 8 | i, offset);
            }
            classOffsets.add(byToken.values().stream().mapToInt(Integer::intValue).toArray());
        }
    }

    private static InputStream component(ZipFile zip, String name) throws IOException {
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            if (entry.getName().endsWith("/" + name) || entry.getName().equals(name)) {
                return new BufferedInputStream(zip.getInputStream(entry));
            }
        }
        throw new IOException(name + " not in " + zip.getName());
    }
}
