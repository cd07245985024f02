/*
 * Carries JDWP packets between the debugger's TCP socket and a JDWPListener. The handshake bytes
 * go through receiveByte and sendByte before run starts; run then reads packets until end of
 * stream or an I/O error and hands each one to the listener. Both send and sendByte are
 * synchronized on the connection, so a packet and a handshake byte are never written interleaved.
 * stop only sets a flag; the socket closes after the next reply goes out, which ends the read loop
 * in run.
 */
package com.sun.javacard.debugproxy.comm;

import com.sun.javacard.debugproxy.JDWPListener;
import com.sun.javacard.debugproxy.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A debugger connected over TCP. The JDWP handshake goes through receiveByte and sendByte before
 * run() starts reading packets.
 */
public class SocketConnection implements CommConnection {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private JDWPListener listener;
    /**
     * Volatile so a flag set by stop on one thread is seen by whichever thread next calls send.
     */
    private volatile boolean stopping;

    public SocketConnection(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Returns the next byte, or -1 at the end of the stream. */
    public int receiveByte() throws IOException {
        return in.read();
    }

    public synchronized void sendByte(byte b) throws IOException {
        out.write(b);
        out.flush();
    }

    @Override
    public synchronized void send(Packet packet) throws IOException {
        Log.LOG(4, "to IDE: " + packet);
        packet.write(out);
        out.flush();
        // Only a reply closes the socket, so packets that are not replies still go out after stop.
        if (stopping && packet.isReply()) {
            close();
        }
    }

    @Override
    public void setProxyListener(JDWPListener listener) {
        this.listener = listener;
    }

    @Override
    public void stop() {
        stopping = true;
    }

    @Override
    public void run() {
        try {
            Packet packet;
            while ((packet = Packet.read(in)) != null) {
                Log.LOG(4, "from IDE: " + packet);
                listener.packetReceived(packet);
            }
        } catch (IOException e) {
            Log.LOG(3, "IDE connection: " + e.getMessage());
        } finally {
            // The finally block runs on every way out of the loop, so detached is called after
            // either end of stream or an error.
            close();
            listener.detached();
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
