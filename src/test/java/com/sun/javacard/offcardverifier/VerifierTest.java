/*
 * Runs the off-card verifier's verifycap, verifyexp and verifyrev checks as mains in forked JVMs,
 * and verifyCap once in this JVM, on files the converter makes from the sample sources. Most tests
 * pair an unaltered input that passes with status 0 with one changed input: a byte in the Method
 * component, an added field store, a truncated export file or a removed method. Each changed input
 * must give status 2 and a specific message.
 */
package com.sun.javacard.offcardverifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.test.CardInputs;
import com.sun.javacard.test.Fork;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** verifycap, verifyexp and verifyrev, run as their mains on files the converter made. */
class VerifierTest {

    @TempDir
    File dir;

    private File exp(String pkg) throws Exception {
        // Maps a slash path to its export file, e.g. javacard/framework to
        // javacard/framework/javacard/framework.exp under the API exports; a name with no slash
        // also works, since lastIndexOf then gives -1.
        String last = pkg.substring(pkg.lastIndexOf('/') + 1);
        return new File(CardInputs.apiExports(), pkg + "/javacard/" + last + ".exp");
    }

    @Test
    void verifycapPassesTheConvertedAppletAndRejectsAChangedByte() throws Exception {
        File cap = new File(CardInputs.convertSample(CardInputs.sample(new File(dir, "classes")), new File(dir, "out"),
            "com.acme.hello", "CAP"), "hello.cap");
        String lang = exp("java/lang").getPath();
        String framework = exp("javacard/framework").getPath();

        // The verifier's arguments are the export files of the imported packages, then the CAP; a
        // pass prints a SHA-256 digest line per component.
        Fork.Result ok = Fork.java(dir, "com.sun.javacard.offcardverifier.Verifier", lang, framework, cap.getPath());
        assertEquals(0, ok.status, ok.toString());
        assertTrue(ok.out.contains("SHA-256 digest of com/acme/hello/javacard/Method.cap: "), ok.out);

        // the last byte of the Method component is the last method's return (0x7a); sreturn in
        // a void method is refused
        File bad = new File(dir, "bad.cap");
        // rewrite first asserts that the byte is 0x7a, so a change in the converter's output fails
        // there instead of producing a misleading result.
        rewrite(cap, bad, "com/acme/hello/javacard/Method.cap", (byte) 0x7a, (byte) 0x78);
        Fork.Result ko = Fork.java(dir, "com.sun.javacard.offcardverifier.Verifier", lang, framework, bad.getPath());
        // Status 2 is what the verifier returns when it rejects the CAP.
        assertEquals(2, ko.status, ko.toString());
        assertTrue(ko.out.contains("sreturn in a method whose result type is void"), ko.out);
    }

    @Test
    void verifyCapOfAStreamSkipsTheEntriesOfAnotherPackageWhenThePackageIsNamed() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        File lib = CardInputs.convertSample(classes, new File(dir, "out"), "com.acme.lib", "CAP", "EXP");
        File hello = CardInputs.convertSample(classes, new File(dir, "out"), "com.acme.hello", "CAP");
        // lib.cap's entries, then hello.cap's
        File mix = new File(dir, "mix.cap");
        // Copies the two CAPs' entries in order into one jar without a manifest, so lib's
        // components come before hello's.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(mix))) {
            for (File cap : new File[] {new File(lib, "lib.cap"), new File(hello, "hello.cap")}) {
                try (JarInputStream in = new JarInputStream(new FileInputStream(cap))) {
                    for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
                        out.putNextEntry(new JarEntry(e.getName()));
                        out.write(in.readAllBytes());
                    }
                }
            }
        }
        try (FileInputStream in = new FileInputStream(mix)) {
            // Naming com.acme.lib must make verifyCap skip hello's entries; the test passes if
            // verifyCap returns without throwing.
            Verifier.verifyCap(in, "com.acme.lib", new Vector<File>(Arrays.asList(exp("java/lang"),
                exp("javacard/framework"), new File(lib, "lib.exp"))));
        }
    }

    @Test
    void verifycapRejectsTheUninitializedThisStoredAsAFieldValue() throws Exception {
        File src = new File(dir, "src/com/acme/esc");
        src.mkdirs();
        // javac puts the super call first, so the JCA text is edited below to store this before
        // that call.
        Files.write(new File(src, "Node.java").toPath(), ("package com.acme.esc;\n"
            + "public class Node {\n    Node next;\n    public Node() {\n        next = null;\n    }\n}\n")
            .getBytes(StandardCharsets.UTF_8));
        File classes = new File(dir, "esc");
        CardInputs.compile(new File(dir, "src"), classes, CardInputs.apiClasses());
        File out = new File(dir, "escout");
        // JCA output gives text the test can edit, and EXP gives the export file the verifier
        // needs for com.acme.esc.
        CardInputs.convert(dir, "-nobanner", "-classdir", classes.getPath(), "-exportpath", CardInputs.apiExports().getPath(),
            "-out", "JCA", "EXP", "-d", out.getPath(), "com.acme.esc", "0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x03", "1.0");
        File jca = new File(out, "com/acme/esc/javacard/esc.jca");
        String text = new String(Files.readAllBytes(jca.toPath()), StandardCharsets.UTF_8);
        // before the super call, the uninitialized this is stored into its own field, by putfield_a
        // and by putfield_a_this
        for (String store : new String[] {"aload_0;\naload_0;\nputfield_a 0;\n", "aload_0;\nputfield_a_this 0;\n"}) {
            File bad = new File(dir, "esc.jca");
            // replaceFirst inserts the store right after the first L0 label in the file.
            Files.write(bad.toPath(), text.replaceFirst("L0:", "L0: " + store).getBytes(StandardCharsets.UTF_8));
            File cap = new File(dir, "esc.cap");
            // capgen must accept the altered code; only the verifier is expected to reject it.
            Fork.Result asm = Fork.java(dir, "com.sun.javacard.jcasm.cap.Main", "-nobanner", "-o", cap.getPath(), bad.getPath());
            assertEquals(0, asm.status, asm.toString());
            Fork.Result ko = Fork.java(dir, "com.sun.javacard.offcardverifier.Verifier", exp("java/lang").getPath(),
                new File(out, "com/acme/esc/javacard/esc.exp").getPath(), cap.getPath());
            assertEquals(2, ko.status, ko.toString());
            assertTrue(ko.out.contains("uninitialized class at offset 0 (created at pc -1) found"), ko.out);
        }
    }

    @Test
    void verifyexpPassesAGoodExportFileAndRejectsATruncatedOne() throws Exception {
        Fork.Result ok = Fork.java(dir, "com.sun.javacard.offcardverifier.VerifyExp", exp("javacard/framework").getPath());
        assertEquals(0, ok.status, ok.toString());
        assertTrue(ok.out.contains("Verification completed with 0 warnings."), ok.out);

        byte[] b = Files.readAllBytes(exp("javacard/framework").toPath());
        File cut = new File(dir, "framework.exp");
        // Keeps the first half of the bytes; VerifyExp must fail to read the result and return 2.
        Files.write(cut.toPath(), Arrays.copyOf(b, b.length / 2));
        Fork.Result ko = Fork.java(dir, "com.sun.javacard.offcardverifier.VerifyExp", cut.getPath());
        assertEquals(2, ko.status, ko.toString());
        assertTrue(ko.out.contains("cannot read the export file"), ko.out);
    }

    @Test
    void verifyrevPassesTheSameRevisionAndReportsARemovedMethod() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        File oldExp = new File(CardInputs.convertSample(classes, new File(dir, "old"), "com.acme.lib", "EXP"), "lib.exp");

        File same = new File(dir, "same/lib.exp");
        same.getParentFile().mkdirs();
        // A byte-for-byte copy in another directory must pass as the same revision.
        Files.copy(oldExp.toPath(), same.toPath());
        Fork.Result ok = Fork.java(dir, "com.sun.javacard.offcardverifier.VerifyRev", oldExp.getPath(), same.getPath());
        assertEquals(0, ok.status, ok.toString());

        // revision 1.1 of com.acme.lib without Counter.getValue()
        File src = new File(dir, "src/com/acme/lib");
        src.mkdirs();
        for (String name : new String[] {"Counter.java", "Store.java"}) {
            String text = new String(Files.readAllBytes(new File(CardInputs.resource("card"), "com/acme/lib/" + name).toPath()),
                StandardCharsets.UTF_8);
            // The lazy (?s) match removes getValue from its signature up to the first closing
            // brace and newline, so it needs a body with no inner braces.
            text = text.replaceAll("(?s)    public short getValue\\(\\) \\{.*?\\}\n", "");
            Files.write(new File(src, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        File newClasses = new File(dir, "classes2");
        CardInputs.compile(new File(dir, "src"), newClasses, CardInputs.apiClasses());
        File rev = new File(dir, "new");
        // Version 1.1 under the same AID makes the new export file a later revision of the old
        // one.
        CardInputs.convert(dir, "-nobanner", "-classdir", newClasses.getPath(), "-exportpath", CardInputs.apiExports().getPath(),
            "-out", "EXP", "-d", rev.getPath(), "com.acme.lib", CardInputs.LIB_AID, "1.1");
        Fork.Result ko = Fork.java(dir, "com.sun.javacard.offcardverifier.VerifyRev", oldExp.getPath(),
            new File(rev, "com/acme/lib/javacard/lib.exp").getPath());
        assertEquals(2, ko.status, ko.toString());
        assertTrue(ko.out.contains("method getValue of class com/acme/lib/Counter is missing from the new revision"), ko.out);
    }

    /** Copies the CAP file, with the last byte of one entry (which must be was) set to now. */
    private static void rewrite(File cap, File to, String entry, byte was, byte now) throws Exception {
        // The manifest is carried over, and each entry is rewritten from its name alone, so the
        // writer computes sizes and checksums anew for the changed bytes.
        try (JarInputStream in = new JarInputStream(new FileInputStream(cap));
             JarOutputStream out = new JarOutputStream(new FileOutputStream(to), in.getManifest())) {
            for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().equals(entry)) {
                    // Checks the expected last byte before replacing it.
                    assertEquals(was, b[b.length - 1]);
                    b[b.length - 1] = now;
                }
                out.putNextEntry(new JarEntry(e.getName()));
                out.write(b);
            }
        }
    }
}
