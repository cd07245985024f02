/*
 * Runs apdutool in a forked JVM on small scripts against CardSimulator and checks the exchange
 * lines it prints, its errors and its exit status; one test drives ScriptParser directly. Each run
 * writes the script to a file and binds a server socket on a free port. A daemon thread serves the
 * simulator on that socket, and apdutool is given the port with -p. Closing the socket when the
 * fork returns ends the serving thread through its IOException.
 */
package com.sun.javacard.apdutool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cardsim.CardSimulator;
import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.test.Fork;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApduToolTest {

    /**
     * INS D6 writes the two bytes CA FE at offset 0x20 and INS B0 with Le 2 reads them back, so
     * the second exchange shows the data stored by the first.
     */
    private static final String SCRIPT = "powerup;\n"
            + "0x00 0xD6 0x00 0x20 0x02 0xCA 0xFE 0x00;  // data in\n"
            + "0x00 0xB0 0x00 0x20 0x00 0x02;            // data out\n"
            + "powerdown;\n";

    @TempDir
    File dir;

    private Fork.Result run(String script) throws Exception {
        return run(script, false);
    }

    /** Runs apdutool (T=1, or T=0 with t0) on the script against the card simulator stand-in, served on a free port. */
    private Fork.Result run(String script, boolean t0) throws Exception {
        File file = new File(dir, "test.scr");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.US_ASCII));
        // Port 0 lets the system pick a free port; it is read back below for the command line.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try {
                    CardSimulator.serve(server, t0);
                } catch (IOException closed) {
                    // the test is over
                }
            });
            // As a daemon, a serving thread still blocked on the socket cannot keep the test JVM
            // alive.
            peer.setDaemon(true);
            peer.start();
            String port = "" + server.getLocalPort();
            // The two forks differ only in -t0; the same flag was given to the simulator, so both
            // ends use the same protocol.
            return t0 ? Fork.java(dir, "com.sun.javacard.apdutool.Main", "-nobanner", "-t0", "-p", port, file.getPath())
                    : Fork.java(dir, "com.sun.javacard.apdutool.Main", "-nobanner", "-p", port, file.getPath());
        }
    }

    /** T=0 runs in JcwdeTest, against jcwde. */
    @Test
    void runsScriptOverT1() throws Exception {
        // then 256 bytes in with an extended Lc (00 01 00), read back with Le 256; 400 bytes are past the end
        Fork.Result r = run(SCRIPT.replace("powerdown;", "extended on;\n0x00 0xD6 0x00 0x00 0x01 0x00" + " 0x5A".repeat(256)
                + " 0x00 0x00;\n0x00 0xB0 0x00 0x00 0x00 0x00 0x01 0x00;\n0x00 0xD6 0x00 0x00 0x01 0x90" + " 0x5A".repeat(400)
                + " 0x00 0x00;\npowerdown;"));
        assertEquals(0, r.status, r.toString());
        assertTrue(r.out.contains("CLA: 00, INS: d6, P1: 00, P2: 20, Lc: 02, ca, fe, Le: 00, SW1: 90, SW2: 00"), r.toString());
        assertTrue(r.out.contains("CLA: 00, INS: b0, P1: 00, P2: 20, Lc: 00, Le: 02, ca, fe, SW1: 90, SW2: 00"), r.toString());
        // An extended Lc is printed as four hex digits: the three bytes 00 01 00 give "0100",
        // which is 256.
        assertTrue(r.out.contains("P2: 00, Lc: 0100" + ", 5a".repeat(256) + ", Le: 00, SW1: 90, SW2: 00"), r.toString());
        assertTrue(r.out.contains("Lc: 00, Le: 0100" + ", 5a".repeat(256) + ", SW1: 90, SW2: 00"), r.toString());
        // 0x0190 is 400 bytes. apdutool still prints all 400 of them, and the card answers with
        // status 6A 84 instead of 90 00.
        assertTrue(r.out.contains("Lc: 0190" + ", 5a".repeat(400) + ", Le: 00, SW1: 6a, SW2: 84"), r.toString());
        // An empty standard error means that no warning or stack trace was written during the run.
        assertEquals("", r.err, r.toString());
    }

    @Test
    void powersUpAgainAfterAPowerDownWithNoApdu() throws Exception {
        // A powerdown right after a powerup, with no APDU between them, must not block the later
        // powerup; the read-back at the end shows the card answering again.
        Fork.Result r = run("powerup;\npowerdown;\n" + SCRIPT);
        assertTrue(r.out.contains("CLA: 00, INS: b0, P1: 00, P2: 20, Lc: 00, Le: 02, ca, fe, SW1: 90, SW2: 00"), r.toString());
        assertEquals("", r.err, r.toString());
    }

    @Test
    void sendsAnExtendedLcOverT0InEnvelopes() throws Exception {
        // 430 bytes: the last envelope holds only the low byte of Le; the stand-in answers ENVELOPE with 6D00
        Fork.Result r = run("powerup;\nextended on;\n0x00 0xD6 0x00 0x00 0x01 0xAE" + " 0x5A".repeat(430) + " 0x00 0x00;\npowerdown;\n", true);
        // 0x01AE is 430, so the whole extended command is sent over T=0 and echoed in the output
        // with the 6D 00 answer.
        assertTrue(r.out.contains("Lc: 01ae" + ", 5a".repeat(430) + ", Le: 00, SW1: 6d, SW2: 00"), r.toString());
        assertEquals("", r.err, r.toString());
    }

    @Test
    void syntaxErrorStopsWithLine() throws Exception {
        // The script's third line is CLA INS P1 P2 Lc with no Le. The error must name that line,
        // with the comment line counted.
        Fork.Result r = run("powerup;\n// the APDU lacks Le\n0x00 0xB0 0x00 0x00 0x00;\n0x00 0xB0 0x00 0x00 0x00 0x01;\n");
        assertTrue(r.err.contains("Line 3: an APDU is CLA INS P1 P2 Lc"), r.toString());
        // No "CLA:" in the output means no APDU was sent at all, not even the well-formed one
        // after the bad line.
        assertFalse(r.out.contains("CLA:"), r.toString());
    }

    @Test
    void scriptErrorExitsWithStatus1() throws Exception {
        Fork.Result r = run("powerupp;\n" + SCRIPT);
        // An unknown keyword on the first line must end the run with exit status 1.
        assertTrue(r.err.contains("Line 1: unexpected 'powerupp'"), r.toString());
        assertEquals(1, r.status, r.toString());
    }

    @Test
    void parserReadsKeywordsAndExtendedLengths() throws Exception {
        // Keywords are written in mixed case to show they match regardless of case. The APDU has
        // extended Lc 00 01 00 (256), 256 data bytes and the two-byte Le 01 00 (256).
        StringBuilder s = new StringBuilder("PowerUp; Echo \"a b\"; // comment\nextended ON;\n0x80 0x10 0x00 0x00 0x01 0x00");
        for (int i = 0; i < 256; i++) {
            s.append(" 0x01");
        }
        s.append(" 0x01 0x00;\nextended off; delay 5;\n");
        ScriptParser p = new ScriptParser(new ByteArrayInputStream(s.toString().getBytes(StandardCharsets.US_ASCII)));
        // The asserts give echo type 1 with its quoted text, spaces kept, then APDU type 8, delay
        // type 9 and finally null at the end of input.
        assertEquals(1, p.getScriptCommand().getType());
        assertEquals("a b", p.getScriptCommand().getData());
        assertEquals(8, p.getScriptCommand().getType());
        Apdu apdu = (Apdu) p.getScriptCommand().getData();
        assertEquals(256, apdu.Lc);
        assertEquals(256, apdu.Le);
        assertEquals(7, apdu.getCase());
        assertEquals(9, p.getScriptCommand().getType());
        assertEquals(Integer.valueOf(5), p.getScriptCommand().getData());
        assertNull(p.getScriptCommand());

        ScriptParser bad = new ScriptParser(new ByteArrayInputStream("powerup;\n  # x;".getBytes(StandardCharsets.US_ASCII)));
        bad.getScriptCommand();
        assertTrue(assertThrows(TokenMgrError.class, bad::getScriptCommand).getMessage().startsWith("Line 2:"));
    }
}
