package com.sun.javacard.debugproxy.comm;

import com.sun.javacard.debugproxy.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * The card VM over a TCP stream. Both ways each message is framed as
 * <pre>
 *   id   u2  (big-endian; a reply carries the request id | 0x8000, an unasked event 0xFFFF)
 *   tag  u1
 *   len  u1
 *   body len bytes
 * </pre>
 * so a message takes 4 + len bytes, and the data handed on is [tag][len][body].
 */
public class StreamVMConnection implements ClassicVMConnection {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private CommListener listener;

    public StreamVMConnection(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    @Override
    public synchronized void send(int id, byte[] data) throws IOException {
        // Only the low 16 bits of id are written. data must already hold the tag, the length and
        // the body.
        out.writeShort(id);
        out.write(data);
        out.flush();
    }

    @Override
    public void setListener(CommListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.vmConnected();
        try {
            while (true) {
                // A clean end of stream shows up as EOFException from one of these reads, and that
                // is the usual way the loop ends.
                int id = in.readUnsignedShort();
                int tag = in.readUnsignedByte();
                int length = in.readUnsignedByte();
                // Rebuilds the body with its tag and length in front, so listeners find the body
                // length in data[1]: len 3 gives a 5-byte array.
                byte[] data = new byte[2 + length];
                data[0] = (byte) tag;
                data[1] = (byte) length;
                in.readFully(data, 2, length);
                // If handling one message fails, the failure is logged and reading goes on with
                // the next message.
                try {
                    listener.packetFromVMReceived(id & 0xFFFF, data);
                } catch (Exception e) {
                    Log.LOG(2, "VM message 0x" + Integer.toHexString(id) + " not handled: " + e);
                }
            }
        } catch (EOFException e) {
            Log.LOG(3, "VM closed the connection");
        } catch (IOException e) {
            Log.LOG(3, "VM connection: " + e.getMessage());
        } finally {
            // vmDisconnected is called after the socket is closed, whether the loop ended by EOF
            // or by an error.
            close();
            listener.vmDisconnected();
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
