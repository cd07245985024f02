/*
 * Runs the converter and Exp2Text in forked JVMs on the sample packages from CardInputs and checks
 * the export and JCA files they write and the errors they report. Each test places sample classes
 * in its temporary directory. convertLib converts com.acme.lib against an export path given by the
 * caller, so tests can pass the API exports, an empty folder or altered classes. Failing cases
 * check exit status 1, the message on standard error and, where relevant, that no export file was
 * left behind.
 */
package com.sun.javacard.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.test.CardInputs;
import com.sun.javacard.test.Fork;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterTest {

    @TempDir
    File dir;

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * -out EXP JCA asks for both the export and the assembly file; they are written under dir/out
     * in the package's javacard folder.
     */
    private Fork.Result convertLib(File classes, File exportPath) throws Exception {
        return Fork.java(dir, "com.sun.javacard.converter.Main", "-classdir", classes.getPath(),
                "-exportpath", exportPath.getPath(), "-out", "EXP", "JCA", "-d", new File(dir, "out").getPath(),
                "com.acme.lib", CardInputs.LIB_AID, "1.0");
    }

    @Test
    void convertsLibraryAndAppletToExportAndAssemblyFiles() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        Fork.Result r = convertLib(classes, CardInputs.apiExports());
        assertEquals(0, r.status, r.toString());
        assertTrue(r.out.contains("conversion completed with 0 errors and 0 warnings."), r.out);
        File out = new File(dir, "out/com/acme/lib/javacard");
        byte[] exp = Files.readAllBytes(new File(out, "lib.exp").toPath());
        // The first four bytes of the export file, read big-endian, must form 0x00FACADE.
        assertEquals(0x00FACADE, ((exp[0] & 0xff) << 24) | ((exp[1] & 0xff) << 16) | ((exp[2] & 0xff) << 8) | (exp[3] & 0xff));
        String jca = read(new File(out, "lib.jca"));
        assertTrue(jca.contains(".package com/acme/lib {"), jca);
        // The import of java/lang is written with its AID bytes and version 1.0, then a comment
        // naming the package after two tabs.
        assertTrue(jca.contains("0xA0:0x0:0x0:0x0:0x62:0x0:0x1 1.0;\t\t//java/lang"), jca);
        assertTrue(jca.contains(".class public Counter 0 extends 0.0 {"), jca);
        assertTrue(jca.contains(".method public increment(S)S 1 {"), jca);
        assertTrue(jca.contains("getfield_s_this 0;"), jca);
        // The converted call carries a trailing comment naming the method and its descriptor, so
        // the JCA text can be matched against the source.
        assertTrue(jca.contains("invokevirtual 6;\t\t// increment(S)S"), jca);

        // The applet package is converted from the same class directory; -applet gives the
        // applet's AID and class name, which must appear together in hello.jca.
        r = Fork.java(dir, "com.sun.javacard.converter.Main", "-classdir", classes.getPath(),
                "-exportpath", CardInputs.apiExports().getPath(), "-applet", CardInputs.HELLO_APPLET_AID, "HelloApplet",
                "-out", "EXP", "JCA", "-d", new File(dir, "out").getPath(), "com.acme.hello", CardInputs.HELLO_AID, "1.0");
        assertEquals(0, r.status, r.toString());
        jca = read(new File(dir, "out/com/acme/hello/javacard/hello.jca"));
        assertTrue(jca.contains("0xA0:0x0:0x0:0x0:0x62:0x3:0x1:0xC:0x2:0x1 HelloApplet;"), jca);
        assertTrue(jca.contains("// javacard/framework/Util.arrayCopyNonAtomic([BS[BSS)S"), jca);
    }

    @Test
    void exp2textWritesTheExportFileAsText() throws Exception {
        // Exp2Text reads lib.exp from the converter's output, so -classdir points at that output
        // directory rather than at the classes.
        CardInputs.convertSample(CardInputs.sample(new File(dir, "classes")), new File(dir, "out"), "com.acme.lib", "EXP");
        Fork.Result r = Fork.java(dir, "com.sun.javacard.converter.Exp2Text", "-classdir",
                new File(dir, "out").getPath(), "-d", new File(dir, "txt").getPath(), "com.acme.lib");
        assertEquals(0, r.status, r.toString());
        String text = read(new File(dir, "txt/com/acme/lib/javacard/lib_exp.tex"));
        assertTrue(text.startsWith("export file {\t\t// com/acme/lib"), text);
        assertTrue(text.contains("bytes\tincrement"), text);
        assertTrue(text.contains("bytes\t100"), text);
    }

    @Test
    void refusesClassFilesNewerThanVersion50() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        // In a class file the major version is the big-endian short at offset 6. Writing 51 makes
        // Counter version 51.0 and leaves the rest of the file unchanged.
        try (RandomAccessFile f = new RandomAccessFile(new File(classes, "com/acme/lib/Counter.class"), "rw")) {
            f.seek(6);
            f.writeShort(51);
        }
        Fork.Result r = convertLib(classes, CardInputs.apiExports());
        assertEquals(1, r.status, r.toString());
        assertTrue(r.err.contains("error: class com.acme.lib.Counter has class file version 51.0;"), r.err);
        // When a class is refused, no export file is written for the package.
        assertFalse(new File(dir, "out/com/acme/lib/javacard/lib.exp").exists());
    }

    @Test
    void reportsAShortOverflowInTheFirstOperandOfAnAnd() throws Exception {
        File src = new File(dir, "src/com/acme/lib/Mask.java");
        src.getParentFile().mkdirs();
        // In Java, a short times a short is an int, so a * b can exceed the short range before the
        // & is applied; the converter must report it.
        Files.write(src.toPath(), ("package com.acme.lib; public class Mask { public static short f(short a, short b, short c) {"
                + " if (((a * b) & c) > 0) return 1; return 0; } }").getBytes(StandardCharsets.UTF_8));
        File classes = new File(dir, "classes");
        CardInputs.compile(new File(dir, "src"), classes, CardInputs.apiClasses());
        Fork.Result r = convertLib(classes, CardInputs.apiExports());
        assertEquals(1, r.status, r.toString());
        assertTrue(r.err.contains("a short value may overflow here"), r.err);
    }

    @Test
    void reportsAMissingExportFileOfAnImportedPackage() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        File empty = new File(dir, "empty");
        empty.mkdirs();
        // An empty export path lacks the export file of java.lang, which the sample imports.
        Fork.Result r = convertLib(classes, empty);
        assertEquals(1, r.status, r.toString());
        assertTrue(r.err.contains("error: export file lang.exp of package java.lang not found."), r.err);
        // No "\tat " lines means the failure is reported as a message, without a printed stack
        // trace.
        assertFalse(r.err.contains("\tat "), r.err);
    }
}
