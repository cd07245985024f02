package com.sun.javacard.offcardinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cardmanager.CardManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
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
        String[] all = new String[args.length + 7];
        all[0] = command;
        System.arraycopy(new String[] {"-c", url, "-u", "admin", "-p", password}, 0, all, 1, 6);
        System.arraycopy(args, 0, all, 7, args.length);
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        System.setErr(new PrintStream(bytes, true));
        try {
            return Main.execute(all);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
            out = bytes.toString();
        }
    }

    @Test
    void loadsCreatesListsDeletesAndUnloads() throws Exception {
        cardManager = CardManager.start(0, "admin", "secret");
        url = "http://localhost:" + cardManager.getAddress().getPort() + "/cardmanager";
        File cap = new File(dir, "hello.cap");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(cap))) {
            z.putNextEntry(new ZipEntry("hello/javacard/Header.cap"));
            z.write(new byte[] {1, 0, 4, (byte) 0xde, (byte) 0xca, (byte) 0xff, (byte) 0xed});
            z.putNextEntry(new ZipEntry("hello/javacard/Applet.cap"));
            z.write(new byte[] {3, 0, 9, 1, 5, (byte) 0xa0, 0, 0, 0, 0x62, 0, 5});
        }
        File sig = new File(dir, "sig.properties");
        Files.write(sig.toPath(), "signature=00\ncertificate=00\n".getBytes());

        assertEquals(0, install("secret", "load", "-n", "hello", "-t", "classic-applet", "-s", sig.getPath(), cap.getPath()), out);
        assertEquals(0, install("secret", "create", "-n", "hello", "-i", "A00000006201"), out);
        assertEquals(0, install("secret", "list", "-d"), out);
        assertTrue(out.contains("bundle hello (type 12, "), out);
        assertTrue(out.contains("instance A00000006201 of applet A000000062"), out);
        assertEquals(0, install("secret", "delete", "-i", "A00000006201"), out);
        assertEquals(0, install("secret", "unload", "-n", "hello"), out);
        install("secret", "list");
        assertTrue(!out.contains("bundle hello"), out);

        assertEquals(1, install("wrong", "list"), out);
        assertTrue(out.contains("The card manager refused the request"), out);
        assertEquals(1, install("secret", "create", "-n", "hello"), out);
        assertTrue(out.contains("No bundle named hello is loaded."), out);
    }
}
