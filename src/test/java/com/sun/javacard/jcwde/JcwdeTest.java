/*
 * Forks the jcwde simulator with a config that names EchoApplet, waits for the applet's install
 * line in its log, then forks apdutool against the same port and checks the status words and
 * echoed bytes it prints. A second test gives jcwde a four-byte AID and expects exit status 1 and
 * the ShortAID message. Both tests write their inputs into the per-test temporary directory and
 * refer to them by relative name, handing that directory to each fork.
 */
package com.sun.javacard.jcwde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.test.Fork;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** jcwde serves EchoApplet from a config file; apdutool -t0 talks to it, both in forked JVMs. */
class JcwdeTest {

    /**
     * The script takes these bytes separated by spaces, while the config gets the same bytes
     * joined by colons, so one constant serves both.
     */
    private static final String AID = "0xA0 0x00 0x00 0x00 0x62 0x03 0x01 0x01";

    @TempDir
    File dir;

    @Test
    void apdutoolSelectsAndRunsTheConfiguredApplet() throws Exception {
        write("applets.cfg", "// echo applet\n" + EchoApplet.class.getName() + " " + AID.replace(' ', ':') + "\n");
        // The script powers up, selects the configured AID, sends INS 0x10 with three data bytes,
        // then INS 0x20, which EchoApplet rejects, then a SELECT of an AID that no applet has, and
        // powers down; each command ends with Le 0x7F.
        write("echo.scr", "powerup;\n"
                + "0x00 0xA4 0x04 0x00 0x08 " + AID + " 0x7F;\n"
                + "0x80 0x10 0x00 0x00 0x03 0x01 0x02 0x03 0x7F;\n"
                + "0x80 0x20 0x00 0x00 0x00 0x7F;\n"
                + "0x00 0xA4 0x04 0x00 0x05 0xA0 0x00 0x00 0x00 0x99 0x7F;\n"
                + "powerdown;\n");
        int port;
        // Binding port 0 on loopback lets the system pick a free port, and closing the socket
        // releases it so jcwde can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        File log = new File(dir, "jcwde.out");
        Process jcwde = Fork.start(dir, log, Main.class.getName(), "-p", "" + port, "applets.cfg");
        try {
            // The applet is installed after the port is open.
            for (int i = 0; i < 200 && !(log.exists() && read(log).contains("EchoApplet installed")); i++) {
                // The loop polls at most 200 times at 50 ms, about 10 seconds; if the line never
                // appears, apdutool still runs and the assertions below fail instead.
                Thread.sleep(50);
            }
            Fork.Result apdutool = Fork.java(dir, "com.sun.javacard.apdutool.Main", "-t0", "-p", "" + port, "echo.scr");
            // Lowercasing lets the patterns match the hex whatever case apdutool prints it in.
            String out = apdutool.out.toLowerCase();
            assertEquals(0, apdutool.status, apdutool.toString());
            // SELECT: 9000; echo: the data and the command count (2, counting the SELECT); unknown INS: 6D00; unknown AID: 6A82
            assertTrue(out.matches("(?s).*ins: a4,.*sw1: 90, sw2: 00.*"
                    + "ins: 10,.*le: 04, 01, 02, 03, 02, sw1: 90, sw2: 00.*"
                    + "ins: 20,.*sw1: 6d, sw2: 00.*"
                    + "ins: a4,.*sw1: 6a, sw2: 82.*"), apdutool.toString());
            // The script's powerdown is what ends jcwde, so it must exit within 30 seconds with
            // status 0; on failure the log is the message.
            assertTrue(jcwde.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, jcwde.exitValue(), read(log));
        } finally {
            // This kills jcwde when an assertion failed before it exited.
            jcwde.destroyForcibly();
        }
    }

    @Test
    void aShortAidInTheConfigIsRefused() throws Exception {
        write("bad.cfg", EchoApplet.class.getName() + " 0xA0:0x00:0x00:0x00\n");
        // The run must end with status 1, and standard error must hold the ShortAID text followed
        // by the AID exactly as written in the config.
        Fork.Result r = Fork.java(dir, Main.class.getName(), "-p", "0", "bad.cfg");
        assertEquals(1, r.status, r.toString());
        assertTrue(r.err.contains(Globals._messages.getString("ShortAID") + "0xA0:0x00:0x00:0x00"), r.toString());
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
