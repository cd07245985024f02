/*
 * Runs the off-card installer's Main.execute in this JVM against an HTTP card manager on an
 * ephemeral port. It takes one bundle through load, create, list, delete and unload, then checks a
 * refusal for a wrong password and for creating an instance from a bundle that is no longer
 * loaded. Each call's standard output and error are captured into the out field so that assertions
 * can check them and show them on failure.
 */
package com.sun.javacard.offcardinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cardmanager.CardManager;
import com.sun.javacard.test.CardInputs;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OffCardInstallerTest {

    @TempDir
    File dir;

    private HttpServer cardManager;
    private String url;
    private String out;

    @AfterEach
    void stop() {
        cardManager.stop(0);
    }

    /** Runs the installer on the card manager stand-in as admin with the given password; out gets what it printed. */
    private int install(String password, String command, String... args) {
        // The arguments are the command, then the six words -c url -u admin -p password, then the
        // caller's args, hence seven extra slots.
        String[] all = new String[args.length + 7];
        all[0] = command;
        System.arraycopy(new String[] {"-c", url, "-u", "admin", "-p", password}, 0, all, 1, 6);
        System.arraycopy(args, 0, all, 7, args.length);
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both streams go into one buffer, so out holds stdout and stderr interleaved in the order
        // they were written; autoflush keeps nothing pending.
        System.setOut(new PrintStream(bytes, true));
        System.setErr(new PrintStream(bytes, true));
        try {
            return Main.execute(all);
        } finally {
            // The streams are restored and out is set in finally, so they happen even when execute
            // throws.
            System.setOut(stdout);
            System.setErr(stderr);
            out = bytes.toString();
        }
    }

    @Test
    void loadsCreatesListsDeletesAndUnloads() throws Exception {
        cardManager = CardManager.start(0, "admin", "secret");
        // The URL uses the port the server actually bound, since it was started on port 0.
        url = "http://localhost:" + cardManager.getAddress().getPort() + "/cardmanager";
        File classes = CardInputs.sample(new File(dir, "classes"));
        File cap = new File(CardInputs.convertSample(classes, new File(dir, "out"), "com.acme.hello", "CAP"), "hello.cap");
        File sig = new File(dir, "sig.properties");
        // The signature file holds only signature=00 and certificate=00.
        Files.write(sig.toPath(), "signature=00\ncertificate=00\n".getBytes());

        assertEquals(0, install("secret", "load", "-n", "hello", "-t", "classic-applet", "-s", sig.getPath(), cap.getPath()), out);
        assertEquals(0, install("secret", "create", "-n", "hello", "-i", "A00000006201"), out);
        // The -d listing has to show both the bundle with its type and the instance with its
        // applet AID.
        assertEquals(0, install("secret", "list", "-d"), out);
        assertTrue(out.contains("bundle hello (type 12, "), out);
        assertTrue(out.contains("instance A00000006201 of applet A00000006203010C0201"), out);
        assertEquals(0, install("secret", "delete", "-i", "A00000006201"), out);
        assertEquals(0, install("secret", "unload", "-n", "hello"), out);
        // The status of this list is not checked; only the bundle's absence after unload matters.
        install("secret", "list");
        assertTrue(!out.contains("bundle hello"), out);

        // The wrong password must give status 1 and the card manager's refusal text.
        assertEquals(1, install("wrong", "list"), out);
        assertTrue(out.contains("The card manager refused the request"), out);
        // Since hello was unloaded above, create by name must fail with the not-loaded message.
        assertEquals(1, install("secret", "create", "-n", "hello"), out);
        assertTrue(out.contains("No bundle named hello is loaded."), out);
    }
}
