package com.sun.javacard.scriptgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apdutool.ScriptCommand;
import com.sun.javacard.apdutool.ScriptParser;
import com.sun.javacard.test.Fork;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptgenTest {

    /** Components in load order: the Header, then the rest, the Method component over one command long. */
    private static final String[] NAMES = {"Header", "Directory", "Import", "Class", "Method", "StaticField",
        "ConstantPool", "RefLocation"};
    private static final int[] TAGS = {1, 2, 4, 6, 7, 8, 5, 9};

    @TempDir
    File dir;

    private File cap(int components, ByteArrayOutputStream loaded) throws Exception {
        File cap = new File(dir, "p.cap");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(cap))) {
            for (int i = 0; i < components; i++) {
                byte[] c = new byte[i == 0 ? 7 : i == 4 ? 300 : 5];
                c[0] = (byte) TAGS[i];
                c[1] = (byte) ((c.length - 3) >> 8);
                c[2] = (byte) (c.length - 3);
                if (i == 0) {
                    c[3] = (byte) 0xde; c[4] = (byte) 0xca; c[5] = (byte) 0xff; c[6] = (byte) 0xed;
                }
                z.putNextEntry(new ZipEntry("com/x/javacard/" + NAMES[i] + ".cap"));
                z.write(c);
                loaded.write(c);
            }
        }
        return cap;
    }

    /** The APDUs of a script, as apdutool's parser reads them. */
    private static List<Apdu> parse(String script) throws Exception {
        ScriptParser p = new ScriptParser(new ByteArrayInputStream(script.getBytes()));
        List<Apdu> apdus = new ArrayList<>();
        for (ScriptCommand c; (c = p.getScriptCommand()) != null;) {
            assertEquals(4, c.getType());
            apdus.add((Apdu) c.getData());
        }
        return apdus;
    }

    @Test
    void writesLoadScriptApdutoolReads() throws Exception {
        ByteArrayOutputStream components = new ByteArrayOutputStream();
        File cap = cap(NAMES.length, components);
        Fork.Result r = Fork.java(dir, "com.sun.javacard.scriptgen.Main", cap.getPath());
        assertEquals(0, r.status, r.toString());
        assertTrue(r.err.contains("ScriptGen"), r.toString());
        List<Apdu> apdus = parse(r.out);
        assertEquals(0xB0, apdus.get(0).command[1] & 0xff);
        assertEquals(0xBC, apdus.get(apdus.size() - 1).command[1] & 0xff);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (Apdu a : apdus.subList(1, apdus.size() - 1)) {
            assertTrue(a.Lc <= CAP.BLOCK_SIZE);
            sent.write(a.dataIn, 0, a.Lc);
        }
        assertArrayEquals(components.toByteArray(), sent.toByteArray());

        r = Fork.java(dir, "com.sun.javacard.scriptgen.Main", "-nobeginend", "-nobanner", cap.getPath());
        assertEquals(apdus.size() - 2, parse(r.out).size(), r.toString());
    }

    @Test
    void refusesCapLackingComponent() throws Exception {
        File cap = cap(NAMES.length - 1, new ByteArrayOutputStream());
        Fork.Result r = Fork.java(dir, "com.sun.javacard.scriptgen.Main", "-nobanner", cap.getPath());
        assertEquals("", r.out, r.toString());
        assertTrue(r.err.contains("lacks the component RefLocation.cap"), r.toString());
    }
}
