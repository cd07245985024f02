/*
 * Each test starts jcwde in a forked JVM serving CalcApplet on a free loopback port, waits for the
 * install line in its log, and writes jcclient.properties with TCP settings for that port. After
 * each test it waits for jcwde to end. Two tests fork CalcClient with the temporary directory,
 * which holds those properties, on its class path, and check its output or error. The third test
 * drives the OpenCard path in this JVM, through a stub, and also sends raw APDUs.
 */
package com.sun.javacard.rmiclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.crefterminal.CrefCardTerminalFactory;
import com.sun.javacard.javax.smartcard.rmiclient.JavaCardRMIConnect;
import com.sun.javacard.jcwde.Main;
import com.sun.javacard.ocfrmiclientimpl.OCFCardAccessor;
import com.sun.javacard.test.Fork;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import javacard.framework.ISOException;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The RMI client against CalcApplet on jcwde (forked): the README example (ApduIOCardAccessor,
 * proxies), a wrong AID, and the OpenCard path (CrefCardTerminal, OCFCardAccessor, stubs).
 */
class RmiClientTest {

    /**
     * The same bytes as the config's colon-joined AID, in plain hex for CalcClient and parseHex.
     */
    private static final String AID = "A00000006203010C01";

    @TempDir
    File dir;

    private int port;
    private Process jcwde;

    @BeforeEach
    void startJcwde() throws Exception {
        write("applets.cfg", CalcApplet.class.getName() + " 0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x01\n");
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        File log = new File(dir, "jcwde.out");
        // jcwde is fed the config written above and listens on the port that was just freed.
        jcwde = Fork.start(dir, log, Main.class.getName(), "-p", "" + port, "applets.cfg");
        // The applet is installed after the port is open.
        for (int i = 0; i < 200 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("installed")); i++) {
            // This polls at most 200 times at 50 ms; the match is only on installed, which
            // CalcApplet's install line contains.
            Thread.sleep(50);
        }
        // Clients are sent to jcwde over TCP on localhost with protocol T0.
        write("jcclient.properties", "connection=TCP\nTCP_HOST=localhost\nTCP_PORT=" + port + "\nprotocol=T0\n");
    }

    @AfterEach
    void stopJcwde() throws Exception {
        // The client's power-down ends jcwde.
        boolean ended = jcwde.waitFor(30, TimeUnit.SECONDS);
        // The wait comes first so that the assertion checks the test's own power-down ended jcwde;
        // the kill still runs before the assertion, so a hung jcwde does not outlive the test.
        jcwde.destroyForcibly();
        assertTrue(ended);
    }

    @Test
    void theReadmeExampleGetsTheValueAndTheException() throws Exception {
        Fork.Result r = Fork.javaWithDirOnClassPath(dir, CalcClient.class.getName(), AID);
        assertEquals(0, r.status, r.toString());
        // Line separators are normalized before comparing; 3 times 14 gives 42, and the reason
        // 6985 is the value passed to fail.
        assertEquals("triple(14) = 42\nfail: ISOException, reason 6985\n", r.out.replace(System.lineSeparator(), "\n"));
    }

    @Test
    void aWrongAidGivesTheClientsError() throws Exception {
        // This AID differs from the configured one in its last byte, so the SELECT gets 6A82 and
        // the client must exit with status 1.
        Fork.Result r = Fork.javaWithDirOnClassPath(dir, CalcClient.class.getName(), "A00000006203010C02");
        assertEquals(1, r.status, r.toString());
        // The expected text comes from the client's own message bundle, followed by the status
        // word in lowercase hex.
        String failed = ResourceBundle.getBundle("com/sun/javacard/javax/smartcard/rmiclient/MessagesBundle").getString("fail.3");
        assertTrue(r.err.contains("java.rmi.RemoteException: " + failed + "6a82"), r.toString());
    }

    @Test
    void theOpenCardTerminalRunsTheSameCallsThroughAStub() throws Exception {
        // The arguments sim, JCWDE and jcwde's host:port register a terminal with OpenCard's
        // registry.
        new CrefCardTerminalFactory().createCardTerminals(CardTerminalRegistry.getRegistry(),
                new String[] {"sim", "JCWDE", "localhost:" + port});
        try {
            // This waits for any card that can provide an OCFCardAccessor service.
            SmartCard card = SmartCard.waitForCard(new CardRequest(CardRequest.ANYCARD, null, OCFCardAccessor.class));
            OCFCardAccessor accessor = (OCFCardAccessor) card.getCardService(OCFCardAccessor.class, true);
            JavaCardRMIConnect rmi = new JavaCardRMIConnect(accessor);
            rmi.selectApplet(HexFormat.of().parseHex(AID)); // the stub factory
            Calc calc = (Calc) rmi.getInitialReference();
            assertEquals(CalcApplet_Stub.class, calc.getClass());
            // -100 times 3 is -300, which still fits in a short, so the sign survives the round
            // trip.
            assertEquals(-300, calc.triple((short) -100));
            // The reason passed to fail comes back as the ISOException's reason.
            assertEquals((short) 0x6A80, assertThrows(ISOException.class, () -> calc.fail((short) 0x6A80)).getReason());
            // Commands the applet does not know, answered by a status word alone: one without data, one with Lc 128
            assertEquals(2, accessor.exchangeAPDU(new byte[] {(byte) 0x80, 0x20, 0, 0, 0x7F}).length);
            // The 134 bytes are a 5-byte header with Lc 0x80, 128 zero data bytes and a final zero
            // byte; CalcApplet receives the data before it rejects the INS with 6D00.
            byte[] lc128 = new byte[134];
            lc128[0] = (byte) 0x80;
            lc128[1] = 0x20;
            lc128[4] = (byte) 0x80;
            assertArrayEquals(new byte[] {0x6D, 0x00}, accessor.exchangeAPDU(lc128));
        } finally {
            // Shutdown runs in finally so that the power-down reaches jcwde and the after-each
            // wait can see it exit.
            SmartCard.shutdown(); // closes the terminal, which powers the card down
        }
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
