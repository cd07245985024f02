/*
 * STAND-IN, not part of the project: a card simulator on a TCP port, the peer
 * that apdutool (and the RMI client library) connect to. The card simulators
 * this code was written for are outside programs; this one puts a small file
 * card behind the project's own server-side protocols: ServerT1Protocol (T=1,
 * the default) or ServerT0Protocol (T=0/TLP224, -t0).
 *
 * The card holds 256 bytes, kept while the stand-in runs:
 *   UPDATE BINARY (INS D6) writes the command data at offset P1P2;
 *   READ BINARY (INS B0) answers Le bytes from offset P1P2 (Le 0 means 256);
 *   anything else answers 6D00. Past the end: 6A84 (write), 6B00 (read).
 *
 * Usage: java cardsim.CardSimulator [-p port] [-t0]   (port 9025; 0 picks a free one)
 * It serves one connection at a time; a power down waits for the next power up.
 */
package cardsim;

import com.sun.javacard.apduio.CadEvent;
import com.sun.javacard.apduio.CadServerListener;
import com.sun.javacard.apduio.CadTransportException;
import com.sun.javacard.apduio.ServerT0Protocol;
import com.sun.javacard.apduio.ServerT1Protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class CardSimulator {

    private static final byte[] ATR_T0 = {0x3B, 0x00};
    private static final byte[] ATR_T1 = {0x3B, (byte) 0x80, 0x01, (byte) 0x81};

    private static final byte[] memory = new byte[256];

    public static void main(String[] args) throws IOException {
        int port = 9025;
        boolean t0 = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-t0")) {
                t0 = true;
            } else if (args[i].equals("-p") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                System.err.println("Usage: java cardsim.CardSimulator [-p port] [-t0]");
                System.exit(1);
            }
        }
        ServerSocket server = new ServerSocket(port);
        System.out.println("card simulator (" + (t0 ? "T=0" : "T=1") + ") listening on port " + server.getLocalPort());
        serve(server, t0);
    }

    /**
     * Serves the connections to the socket, one after another, until it is closed.
     */
    public static void serve(ServerSocket server, boolean t0) throws IOException {
        while (true) {
            Socket socket = server.accept();
            try {
                socket.setTcpNoDelay(true);
                InputStream in = new EndOfStream(new BufferedInputStream(socket.getInputStream()));
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                if (t0) {
                    sessionT0(in, out);
                } else {
                    sessionT1(in, out);
                }
            } catch (IOException | CadTransportException e) {
                // the client has gone: wait for the next one
            } finally {
                socket.close();
            }
        }
    }

    private static void sessionT0(InputStream in, OutputStream out) throws IOException, CadTransportException {
        ServerT0Protocol protocol = new ServerT0Protocol(in, out);
        byte[] buffer = new byte[261];
        while (true) {
            protocol.sendATR(ATR_T0);
            int status = protocol.t0RcvCommand(buffer);
            while (status == 0) {
                byte ins = buffer[1];
                int p3 = buffer[4] & 0xFF;
                byte[] data = new byte[0];
                if (ins == (byte) 0xD6) {
                    if (protocol.t0RcvData(buffer, (short) 5, (short) p3, ins) != 0) {
                        return;
                    }
                    data = new byte[p3];
                    System.arraycopy(buffer, 5, data, 0, p3);
                }
                byte[] response = process(buffer, data, p3 == 0 ? 256 : p3);
                int dataLength = response.length - 2;
                if (ins == (byte) 0xB0 && dataLength > 0) {
                    protocol.t0SndData(response, (short) 0, (short) dataLength, ins);
                }
                short sw = (short) (((response[dataLength] & 0xFF) << 8) | (response[dataLength + 1] & 0xFF));
                status = protocol.t0SndStatusRcvCommand(buffer, sw);
            }
        }
    }

    /** Thrown from the listener to leave the T=1 protocol when the client powers down. */
    private static class PowerDown extends RuntimeException {
    }

    private static void sessionT1(InputStream in, OutputStream out) throws IOException, CadTransportException {
        byte[] buffer = new byte[Short.MAX_VALUE]; // as long as the protocol's short offsets reach
        short[] length = new short[1];
        while (true) {
            ServerT1Protocol protocol = new ServerT1Protocol(in, out);
            protocol.addCadServerListener(new CadServerListener() {
                public void powerUp(CadEvent event) {
                }

                public void powerDown(CadEvent event) {
                    throw new PowerDown();
                }
            });
            protocol.sendATR(ATR_T1);
            try {
                while (true) {
                    int n = 0;
                    do {
                        protocol.t1RcvBlock(buffer, length, (short) n, (short) buffer.length);
                        n += length[0];
                    } while (!protocol.t1LastBlockReceived());
                    byte[] response = processRaw(buffer, n);
                    int ifs = protocol.t1GetIFSC();
                    for (int off = 0; off < response.length; off += ifs) {
                        int chunk = Math.min(ifs, response.length - off);
                        protocol.t1SndBlockRcvAck(response, off, chunk, off + chunk == response.length);
                    }
                }
            } catch (PowerDown e) {
                // wait for the next power up
            }
        }
    }

    /** Splits a command (CLA INS P1 P2 [Lc data] [Le], Lc and Le short or extended) and runs it. */
    private static byte[] processRaw(byte[] command, int n) {
        boolean ext = n > 6 && command[4] == 0;
        int at = ext ? 7 : 5;
        int lc = 0;
        int le = 0;
        if (n > at) {
            lc = ext ? ((command[5] & 0xFF) << 8) | (command[6] & 0xFF) : command[4] & 0xFF;
            if (lc == 0 || (n != at + lc && n != at + lc + (ext ? 2 : 1))) {
                return new byte[] {0x67, 0x00};
            }
        }
        if (n == at || n > at + lc) {
            le = (ext ? (command[n - 2] & 0xFF) << 8 : 0) | (command[n - 1] & 0xFF);
            if (le == 0) {
                le = ext ? 65536 : 256;
            }
        }
        byte[] data = new byte[lc];
        System.arraycopy(command, at, data, 0, lc);
        return process(command, data, le);
    }

    /** Runs the command on the card; the response is the data and SW1 SW2. */
    private static byte[] process(byte[] header, byte[] data, int le) {
        int offset = ((header[2] & 0x7F) << 8) | (header[3] & 0xFF);
        switch (header[1]) {
            case (byte) 0xD6:
                if (offset + data.length > memory.length) {
                    return new byte[] {0x6A, (byte) 0x84};
                }
                System.arraycopy(data, 0, memory, offset, data.length);
                return new byte[] {(byte) 0x90, 0x00};
            case (byte) 0xB0:
                if (offset + le > memory.length) {
                    return new byte[] {0x6B, 0x00};
                }
                byte[] response = new byte[le + 2];
                System.arraycopy(memory, offset, response, 0, le);
                response[le] = (byte) 0x90;
                return response;
            default:
                return new byte[] {0x6D, 0x00};
        }
    }

    /** Reports the end of the connection as EOFException, which the protocols do not all test for. */
    private static class EndOfStream extends FilterInputStream {
        EndOfStream(InputStream in) {
            super(in);
        }

        public int read() throws IOException {
            int c = super.read();
            if (c < 0) {
                throw new EOFException();
            }
            return c;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            return n;
        }
    }
}
