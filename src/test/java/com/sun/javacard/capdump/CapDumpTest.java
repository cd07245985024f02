/*
 * Builds a CAP archive with two entries by hand and runs capdump on it in a forked JVM. The test
 * checks that each entry's path is printed followed by its bytes in lowercase hex, sixteen to a
 * line, and that the banner goes to standard error.
 */
package com.sun.javacard.capdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.test.Fork;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CapDumpTest {

    @TempDir
    File dir;

    @Test
    void dumpsEachComponentAsHex() throws Exception {
        File cap = new File(dir, "x.cap");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(cap))) {
            z.putNextEntry(new ZipEntry("com/x/javacard/Header.cap"));
            // Seven bytes fit on one line, so the Header dump is a single line of hex.
            z.write(new byte[] {1, 0, 10, (byte) 0xde, (byte) 0xca, (byte) 0xff, (byte) 0xed});
            z.putNextEntry(new ZipEntry("com/x/javacard/Directory.cap"));
            // Eighteen bytes: the dump shows 16 on its first line and the last two, 00 3e, on a
            // second line, which checks the line wrapping.
            byte[] dir16 = new byte[18];
            dir16[0] = 2;
            dir16[17] = (byte) 0x3e;
            z.write(dir16);
        }
        Fork.Result r = Fork.java(dir, "com.sun.javacard.capdump.CapDump", cap.getPath());
        assertEquals(0, r.status, r.toString());
        assertTrue(r.out.contains("com/x/javacard/Header.cap :\n 01 00 0a de ca ff ed"), r.out);
        assertTrue(r.out.contains("com/x/javacard/Directory.cap :\n 02 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00\n 00 3e"), r.out);
        assertTrue(r.err.contains("CapDump [v3.2.0]"), r.err);
    }
}
