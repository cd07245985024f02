/*
 * Converts the sample applet to a CAP file, forks scriptgen on it and parses its script with
 * apdutool's own parser. The first APDU must have INS B0 and the last BC, and the ones between
 * must carry the CAP's components, joined in load order, in chunks no longer than CAP.BLOCK_SIZE.
 * A run with -nobeginend must emit exactly two fewer APDUs. A CAP without RefLocation.cap must be
 * refused with nothing on standard output.
 */
package com.sun.javacard.scriptgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apdutool.ScriptCommand;
import com.sun.javacard.apdutool.ScriptParser;
import com.sun.javacard.test.CardInputs;
import com.sun.javacard.test.Fork;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptgenTest {

    /** The components an applet's CAP file holds, in load order. */
    private static final String[] LOAD_ORDER = {"Header", "Directory", "Import", "Applet", "Class", "Method",
        "StaticField", "ConstantPool", "RefLocation", "Descriptor"};

    @TempDir
    File dir;

    /** The converter's CAP file of the sample applet. */
    private File helloCap() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        return new File(CardInputs.convertSample(classes, new File(dir, "out"), "com.acme.hello", "CAP"), "hello.cap");
    }

    /** The APDUs of a script, as apdutool's parser reads them. */
    private static List<Apdu> parse(String script) throws Exception {
        ScriptParser p = new ScriptParser(new ByteArrayInputStream(script.getBytes()));
        List<Apdu> apdus = new ArrayList<>();
        for (ScriptCommand c; (c = p.getScriptCommand()) != null;) {
            // Any command whose type is not 4 fails the test, and the data of each command is cast
            // to Apdu.
            assertEquals(4, c.getType());
            apdus.add((Apdu) c.getData());
        }
        return apdus;
    }

    @Test
    void writesLoadScriptApdutoolReads() throws Exception {
        File cap = helloCap();
        Fork.Result r = Fork.java(dir, "com.sun.javacard.scriptgen.Main", cap.getPath());
        assertEquals(0, r.status, r.toString());
        // The banner is expected on standard error, which leaves standard output holding only the
        // script that is parsed.
        assertTrue(r.err.contains("ScriptGen"), r.toString());
        List<Apdu> apdus = parse(r.out);
        // Masking with 0xff compares the INS as an unsigned value, since 0xB0 is negative as a
        // byte.
        assertEquals(0xB0, apdus.get(0).command[1] & 0xff);
        assertEquals(0xBC, apdus.get(apdus.size() - 1).command[1] & 0xff);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Only the first Lc bytes of each middle APDU's data are appended, in order.
        for (Apdu a : apdus.subList(1, apdus.size() - 1)) {
            assertTrue(a.Lc <= CAP.BLOCK_SIZE);
            sent.write(a.dataIn, 0, a.Lc);
        }
        ByteArrayOutputStream components = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(cap)) {
            for (String name : LOAD_ORDER) {
                // Each component is read from the package's javacard folder in the CAP.
                components.write(zip.getInputStream(zip.getEntry("com/acme/hello/javacard/" + name + ".cap")).readAllBytes());
            }
        }
        assertArrayEquals(components.toByteArray(), sent.toByteArray());

        r = Fork.java(dir, "com.sun.javacard.scriptgen.Main", "-nobeginend", "-nobanner", cap.getPath());
        // The beginning and ending APDUs are dropped and nothing else is, hence two fewer.
        assertEquals(apdus.size() - 2, parse(r.out).size(), r.toString());
    }

    @Test
    void refusesCapLackingComponent() throws Exception {
        File cap = new File(dir, "lacking.cap");
        try (ZipFile in = new ZipFile(helloCap()); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cap))) {
            // Every entry except RefLocation.cap is copied, so the new CAP lacks only that
            // component.
            for (ZipEntry e : in.stream().toArray(ZipEntry[]::new)) {
                if (!e.getName().endsWith("RefLocation.cap")) {
                    out.putNextEntry(new ZipEntry(e.getName()));
                    out.write(in.getInputStream(e).readAllBytes());
                }
            }
        }
        Fork.Result r = Fork.java(dir, "com.sun.javacard.scriptgen.Main", "-nobanner", cap.getPath());
        // On refusal scriptgen must write no script at all, only the error naming the missing
        // component.
        assertEquals("", r.out, r.toString());
        assertTrue(r.err.contains("lacks the component RefLocation.cap"), r.toString());
    }
}
