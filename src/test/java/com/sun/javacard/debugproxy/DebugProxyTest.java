/*
 * Tests the debug proxy end to end and in parts. The first test serves a CAP converted with -debug
 * from a CardVMStub on its own thread, forks the proxy between it and a free port, attaches a JDI
 * debugger with retries, stops at a breakpoint in process and then detaches. It then speaks raw
 * JDWP to the proxy's next session on the same port. Cleanup closes the card VM first, since the
 * proxy is expected to exit once that VM is gone. The remaining tests check the usage message and
 * drive StateEventHandler and ProxyConversionHandlerImpl directly in this JVM.
 */
package com.sun.javacard.debugproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.javacard.jcdebugproxy.events.EventFilter;
import com.oracle.javacard.jcdebugproxy.events.StateEventHandler;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.comm.Packet;
import com.sun.javacard.debugproxy.vmstub.CardVMStub;
import com.sun.javacard.test.CardInputs;
import com.sun.javacard.test.Fork;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The debug proxy between a JDI client and the card VM stand-in, on a CAP converted with -debug. */
class DebugProxyTest {

    /**
     * JUnit gives each test a fresh directory; the converted CAP, the proxy's output file and the
     * forked runs all live under it.
     */
    @TempDir
    File dir;

    @Test
    void debuggerSetsBreakpointAndSeesItsHit() throws Exception {
        File cap = helloCap();
        // getPort later gives the port the proxy is told to reach the card VM on.
        CardVMStub card = new CardVMStub(0, Collections.singletonList(cap));
        // serve blocks, so it runs on its own thread; the IOException it throws when close is
        // called in the finally block is expected and dropped.
        Thread cardThread = new Thread(() -> {
            try {
                card.serve();
            } catch (IOException e) {
                // the test closes the stand-in
            }
        });
        cardThread.start();
        int port;
        // The server socket exists only to learn a free port, and it is closed before the fork so
        // the proxy can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The proxy runs in its own JVM with its output in proxy.out; it listens for the debugger
        // on port and reaches the card VM on vmPort.
        Process proxy = Fork.start(dir, new File(dir, "proxy.out"), "com.oracle.javacard.jcdebugproxy.DebugProxyMain",
                "-capPath", cap.getPath(), "-port", "" + port, "-vmPort", "" + card.getPort(), "-debugger-jdb");
        boolean ended;
        try {
            // attach keeps retrying while the forked proxy is still starting up.
            VirtualMachine vm = attach(port);
            ReferenceType applet = vm.classesByName("com.acme.hello.HelloApplet").get(0);
            Method process = applet.methodsByName("process").get(0);
            // The breakpoint sits at the first location of process; resuming the VM lets the card
            // run into it.
            vm.eventRequestManager().createBreakpointRequest(process.location()).enable();
            vm.resume();
            BreakpointEvent hit = nextBreakpoint(vm);
            // Both the event's location and the stopped thread's top frame must be in process, so
            // the proxy's frame reply has to agree with the event it sent.
            assertEquals(process, hit.location().method());
            assertEquals(process, hit.thread().frame(0).location().method());
            vm.resume();
            // dispose detaches, after which the proxy must accept a fresh connection on the same
            // port.
            vm.dispose();
            // once detached (the VM resumed, the events cleared), the proxy listens for a debugger again;
            // there the frame count of the running VM's thread (-31) gets one reply, the error
            try (Socket s = connect(port)) {
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                DataInputStream in = new DataInputStream(s.getInputStream());
                // The client sends the 14 ASCII bytes of the handshake and the server echoes them,
                // which readFully consumes before the first command.
                out.writeBytes("JDWP-Handshake");
                in.readFully(new byte[14]);
                out.write(new byte[] {0, 0, 0, 15, 0, 0, 0, 1, 0, 11, 7, -1, -1, -1, -31}); // ThreadReference.FrameCount
                // Each reply is checked as "id error", and the ids 1 to 5 match the ids of the
                // commands sent.
                assertEquals("1 13", reply(in));
                out.write(new byte[] {0, 0, 0, 11, 0, 0, 0, 2, 0, 1, 1}); // VirtualMachine.Version
                assertEquals("2 0", reply(in));
                out.write(new byte[] {0, 0, 0, 16, 0, 0, 0, 3, 0, 15, 2, 6, 0, 0, 0, 1}); // EventRequest.Clear of a thread start request
                assertEquals("3 0", reply(in));
                // From here a reply that never arrives makes the read throw after 20 seconds
                // instead of blocking the test forever.
                s.setSoTimeout(20000);
                out.write(new byte[] {0, 0, 0, 23, 0, 0, 0, 4, 0, 13, 3, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0}); // ArrayReference.SetValues
                assertEquals("4 41", reply(in)); // the stand-in answers the element type query with an error
                out.write(new byte[] {0, 0, 0, 11, 0, 0, 0, 5, 0, 5, 1}); // InterfaceType.InvokeMethod, which has no handler
                assertEquals("5 41", reply(in));
            }
            // connect retries, so this waits until the proxy is listening for a third session and
            // then closes at once.
            connect(port).close(); // and again once that one has gone
        } finally {
            // Closing the card VM ends serve; the proxy gets 30 seconds to exit and is killed
            // otherwise, so no process outlives the test.
            card.close();
            cardThread.join(10000);
            ended = proxy.waitFor(30, TimeUnit.SECONDS);
            if (!ended) {
                proxy.destroyForcibly();
            }
        }
        assertTrue(ended, "the proxy ends when the card VM goes away");
    }

    @Test
    void withoutCapPathPrintsUsage() throws Exception {
        // Only -port is given; the forked main must name the missing option and also print the
        // option list.
        Fork.Result r = Fork.java(dir, "com.oracle.javacard.jcdebugproxy.DebugProxyMain", "-port", "8000");
        assertTrue(r.out.contains("mandatory option capPath was not specified") && r.out.contains("-capPath"), r.toString());
    }

    @Test
    void exceptionRequestReachesTheVmAgainAfterTheEventsAreCleared() throws Exception {
        // Each accepted set request writes one byte, the handler's kind 5, to the VM stream, so
        // two accepted requests leave [5, 5].
        StateEventHandler exceptions = new StateEventHandler((byte) 5);
        ByteArrayOutputStream toVm = new ByteArrayOutputStream();
        assertEquals(ClassicPacketHandler.DeliveryType.NORMAL,
                exceptions.handleSetEventRequest(new EventFilter(), null, new DataOutputStream(toVm)));
        // After clear, a new request must be passed on to the VM again rather than being treated
        // as already set.
        exceptions.clear(); // as EventManager.clearAll does when the debugger detaches
        assertEquals(ClassicPacketHandler.DeliveryType.NORMAL,
                exceptions.handleSetEventRequest(new EventFilter(), null, new DataOutputStream(toVm)));
        assertEquals("[5, 5]", Arrays.toString(toVm.toByteArray()));
    }

    @Test
    void conversionHandlerPassesOnItsSetAndCommand() throws Exception {
        StringBuilder seen = new StringBuilder();
        // The anonymous subclass overrides the four-argument form only to record the set and
        // command it receives.
        ProxyConversionHandlerImpl handler = new ProxyConversionHandlerImpl(VMPacketHandler.CommandCode.NONE, 11, 7) {
            @Override
            public void encodeRequestData(DataInputStream in, Packet packet, int set, int command) {
                seen.append(set).append(' ').append(command);
            }
        };
        // The Object[] form gets the packet (set 11, command 7) and a second value; it has to
        // unpack the set and command and pass them to the overridden form.
        handler.encodeRequestData(null, new Object[] {new Packet(11, 7, new byte[0]), 7});
        assertEquals("11 7", seen.toString());
    }

    private File helloCap() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        // -debug adds the debug information the proxy is given through -capPath; with -d dir the
        // CAP lands under the package's javacard directory, which is the path returned.
        CardInputs.convert(dir, "-classdir", classes.getPath(), "-exportpath", CardInputs.apiExports().getPath(),
                "-out", "CAP", "-debug", "-d", dir.getPath(),
                "-applet", CardInputs.HELLO_APPLET_AID, "com.acme.hello.HelloApplet",
                "com.acme.hello", CardInputs.HELLO_AID, "1.0");
        return new File(dir, "com/acme/hello/javacard/hello.cap");
    }

    /**
     * Picks JDI's socket-attaching connector by name and makes up to 61 attempts 500 ms apart,
     * about 30 seconds in all, rethrowing the last IOException.
     */
    private static VirtualMachine attach(int port) throws Exception {
        AttachingConnector connector = Bootstrap.virtualMachineManager().attachingConnectors().stream()
                .filter(c -> c.name().equals("com.sun.jdi.SocketAttach")).findFirst().get();
        Map<String, Connector.Argument> args = connector.defaultArguments();
        args.get("hostname").setValue("localhost");
        args.get("port").setValue("" + port);
        for (int i = 0;; i++) {
            try {
                return connector.attach(args);
            } catch (IOException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * Same retry scheme for a plain socket: attempts 0 to 60, so 61 tries and 60 sleeps of 500 ms.
     */
    private static Socket connect(int port) throws Exception {
        for (int i = 0;; i++) {
            try {
                return new Socket("localhost", port);
            } catch (IOException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Reads the next JDWP reply, skipping events: its id and error code. */
    private static String reply(DataInputStream in) throws IOException {
        // The JDWP header is 11 bytes (length, id, flags, then a two-byte field that holds the
        // error code in a reply), and length counts that header too, so a 15-byte packet skips 4
        // data bytes. Flag 0x80 marks a reply; packets the proxy sends as commands, such as
        // events, are skipped whole.
        while (true) {
            int length = in.readInt();
            int id = in.readInt();
            byte flags = in.readByte();
            short error = in.readShort();
            in.skipBytes(length - 11);
            if (flags == (byte) 0x80) {
                return id + " " + error;
            }
        }
    }

    private static BreakpointEvent nextBreakpoint(VirtualMachine vm) throws InterruptedException {
        while (true) {
            // Waits up to 20 seconds per event set and fails on a timeout (null); sets that hold
            // no breakpoint event are skipped.
            EventSet set = vm.eventQueue().remove(20000);
            if (set == null) {
                throw new AssertionError("no breakpoint event");
            }
            for (Event e : set) {
                if (e instanceof BreakpointEvent) {
                    return (BreakpointEvent) e;
                }
            }
        }
    }
}
