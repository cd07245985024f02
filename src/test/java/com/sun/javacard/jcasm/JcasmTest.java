/*
 * Runs capgen, capdump, the converter and maskgen as mains in forked JVMs under a per-test
 * directory and checks their exit codes, output files and text. The hand-written impl.jca is the
 * shared input. The mask tests call langJca first because maskgen is given its java/lang output by
 * path, and cref masks also need the mapping that writeCrefMap writes. The last test checks, in
 * this JVM, that each instruction token of the generated parser maps to an opcode whose mnemonic
 * is the same string.
 */
package com.sun.javacard.jcasm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.test.CardInputs;
import com.sun.javacard.test.Fork;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * capgen, maskgen and the converter's CAP output. jcasm/impl.jca is a hand-written package (the
 * runtime classes a cref mask needs) with switches, an exception table and an interface.
 */
class JcasmTest {

    @TempDir
    File dir;

    private static String impl() {
        return new File(CardInputs.resource("jcasm"), "impl.jca").getPath();
    }

    /** Converts the test API's java.lang to out/java/lang/javacard/lang.jca and returns that path. */
    private String langJca() throws Exception {
        // The returned path is relative, so it resolves only for tools that run with dir as their
        // working directory, as the forked mains here do.
        CardInputs.convert(dir, "-classdir", CardInputs.apiClasses().getPath(), "-exportpath",
                CardInputs.apiExports().getPath(), "-out", "JCA", "-d", "out", "java.lang", CardInputs.JAVA_LANG_AID, "1.0");
        return "out/java/lang/javacard/lang.jca";
    }

    /** Writes cref.map, naming the runtime package's package tables as a cref mask needs. */
    private void writeCrefMap() throws Exception {
        // The [Cref] section points PACKAGE_TABLE and PACKAGE_CONTEXT_TABLE at two fields of
        // impl.jca's PackageEntry class; maskgen reads the file through -c.
        Files.write(new File(dir, "cref.map").toPath(), ("[Cref]\nPACKAGE_TABLE=com/sun/javacard/impl/PackageEntry/table\n"
                + "PACKAGE_CONTEXT_TABLE=com/sun/javacard/impl/PackageEntry/contexts\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void capgenWritesACapThatCapdumpLists() throws Exception {
        // capgen assembles impl.jca into impl.cap, and capdump must then print a heading for each
        // of the ten components listed below.
        Fork.Result r = Fork.java(dir, "com.sun.javacard.jcasm.cap.Main", "-nobanner", "-o", "impl.cap", impl());
        assertEquals(0, r.status, r.toString());
        Fork.Result dump = Fork.java(dir, "com.sun.javacard.capdump.CapDump", "impl.cap");
        assertEquals(0, dump.status, dump.toString());
        for (String c : new String[] {"Header", "Directory", "Import", "ConstantPool", "Class", "Method",
                "StaticField", "RefLocation", "Export", "Descriptor"}) {
            // Each heading is the component's entry path under the package's javacard directory
            // followed by " :".
            assertTrue(dump.out.contains("com/sun/javacard/impl/javacard/" + c + ".cap :"), c + "\n" + dump.out);
        }
    }

    @Test
    void aSyntaxErrorNamesItsLine() throws Exception {
        Files.write(new File(dir, "bad.jca").toPath(), (".package a/b {\n\t.aid 0xA0:0x0:0x0:0x0:0x62:0x9;\n"
                + "\t.version 1.0\n\t.class public C 0 {\n\t}\n}\n").getBytes(StandardCharsets.UTF_8));
        Fork.Result r = Fork.java(dir, "com.sun.javacard.jcasm.cap.Main", "-nobanner", "-o", "bad.cap", "bad.jca");
        assertNotEquals(0, r.status, r.toString());
        assertTrue(r.err.contains("bad.jca(4): syntax error at column 2: found \".class\", expected \";\""), r.err);
        // A failed assembly must leave no partial output file behind.
        assertFalse(new File(dir, "bad.cap").exists());
    }

    @Test
    void converterWritesTheCapBesideTheExportFile() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        // Only CAP and EXP are requested, so both land in out/com/acme/hello/javacard and no JCA
        // file is kept there.
        CardInputs.convert(dir, "-classdir", classes.getPath(), "-exportpath", CardInputs.apiExports().getPath(),
                "-out", "CAP", "EXP", "-d", "out", "-applet", CardInputs.HELLO_APPLET_AID,
                "com.acme.hello.HelloApplet", "com.acme.hello", CardInputs.HELLO_AID, "1.0");
        File javacard = new File(dir, "out/com/acme/hello/javacard");
        assertTrue(new File(javacard, "hello.exp").isFile());
        assertFalse(new File(javacard, "hello.jca").exists());
        try (ZipFile cap = new ZipFile(new File(javacard, "hello.cap"))) {
            // Because an applet is declared, the CAP holds an Applet component alongside Method.
            assertNotNull(cap.getEntry("com/acme/hello/javacard/Applet.cap"));
            assertNotNull(cap.getEntry("com/acme/hello/javacard/Method.cap"));
        }
    }

    @Test
    void aMissingInputCapFailsTheConversionAndLeavesNoCap() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        // -inputcap names a file that does not exist; the converter must exit non-zero and write
        // no lib.cap.
        Fork.Result r = Fork.java(dir, "com.sun.javacard.converter.Main", "-noverify", "-classdir", classes.getPath(),
                "-exportpath", CardInputs.apiExports().getPath(), "-out", "NORMALIZED_CAP", "-inputcap", "missing.cap",
                "-d", "out", "com.acme.lib", CardInputs.LIB_AID, "1.0");
        assertNotEquals(0, r.status, r.toString());
        assertFalse(new File(dir, "out/com/acme/lib/javacard/lib.cap").exists());
    }

    @Test
    void maskgenWritesACrefMaskAndASizeReport() throws Exception {
        String lang = langJca();
        writeCrefMap();

        // The cref format writes the mask as C source, with java.lang and impl.jca laid into one
        // ROM array.
        Fork.Result r = Fork.java(dir, "com.sun.javacard.jcasm.mask.Main", "-c", "cref.map", "-o", "mask.c", "cref", lang, impl());
        assertEquals(0, r.status, r.toString());
        String mask = new String(Files.readAllBytes(new File(dir, "mask.c").toPath()), StandardCharsets.UTF_8);
        assertTrue(mask.contains("ROM_ARRAY(u8, rommask) = {"), mask);
        // The switch in impl.jca must appear as its opcode macro followed by its operand bytes
        // exactly as given.
        assertTrue(mask.contains("_STABLESWITCH, 0, 15, 0, 0, 0, 1, 0, 11, 0, 13,"), mask);

        // The size format needs no map file and reports one figure per class and per method
        // signature.
        r = Fork.java(dir, "com.sun.javacard.jcasm.mask.Main", "-o", "size.txt", "size", lang, impl());
        assertEquals(0, r.status, r.toString());
        String size = new String(Files.readAllBytes(new File(dir, "size.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(size.contains("java/lang/Object: 12"), size);
        assertTrue(size.contains("com/sun/javacard/impl/PackageEntry/kind()S: 25"), size);
    }

    @Test
    void maskgenLeavesAPackagePrivateClassOutOfTheGlobalReferenceTable() throws Exception {
        langJca();
        writeCrefMap();
        // lib.jca declares C without public and imports java.lang by its AID; C must get a class
        // entry in the mask but no global reference table entry.
        Files.write(new File(dir, "lib.jca").toPath(), (".package a/b {\n.aid 0xA0:0x0:0x0:0x0:0x62:0x9;\n.version 1.0;\n"
                + ".imports {\n0xA0:0x0:0x0:0x0:0x62:0x0:0x1 1.0;\n}\n.class C 0 extends 0.0 {\n"
                + ".publicMethodTable 1 {\nequals(Ljava/lang/Object;)Z;\n}\n.packageMethodTable 0 {\n}\n}\n}\n")
                .getBytes(StandardCharsets.UTF_8));
        Fork.Result r = Fork.java(dir, "com.sun.javacard.jcasm.mask.Main", "-c", "cref.map", "-o", "mask.c", "cref",
                "out/java/lang/javacard/lang.jca", impl(), "lib.jca");
        assertEquals(0, r.status, r.toString());
        String mask = new String(Files.readAllBytes(new File(dir, "mask.c").toPath()), StandardCharsets.UTF_8);
        assertTrue(mask.contains("/* class@0x0000008e:0x0000:  a/b/C */"), mask);
        // Cuts out only the text between the two table headings, so the check below sees just the
        // global reference table.
        String grt = mask.substring(mask.indexOf("/* Global reference table */"),
                mask.indexOf("/* Global Reference Table: Main Table"));
        assertFalse(grt.contains("0x00, 0x00, 0x8e, 0x02, "), grt); // C at 0x8e in package 2
    }

    @Test
    void maskgenWritesA51AppletAndSuperinterfaceLines() throws Exception {
        langJca();
        // app.jca declares an applet, two interfaces, a third interface that extends both, and a
        // class with an install method.
        Files.write(new File(dir, "app.jca").toPath(), (".package a/b {\n.aid 0xA0:0x0:0x0:0x0:0x62:0x9;\n.version 1.0;\n"
                + ".imports {\n0xA0:0x0:0x0:0x0:0x62:0x0:0x1 1.0;\n}\n.applet {\n0xA0:0x0:0x0:0x0:0x62:0x9:0x1 App;\n}\n"
                + ".interface public abstract I 0 {\n}\n.interface public abstract J 1 {\n}\n"
                + ".interface public abstract K 2 {\n.superInterfaces {\nI;\nJ;\n}\n}\n"
                + ".class public App 3 extends 0.0 {\n.publicMethodTable 1 {\nequals(Ljava/lang/Object;)Z;\n}\n"
                + ".packageMethodTable 0 {\n}\n.method public static install([BSB)V 0 {\n.stack 0;\n.locals 0;\n"
                + "L0: return;\n}\n}\n}\n").getBytes(StandardCharsets.UTF_8));
        Fork.Result r = Fork.java(dir, "com.sun.javacard.jcasm.mask.Main", "-o", "mask.a51", "a51",
                "out/java/lang/javacard/lang.jca", "app.jca");
        assertEquals(0, r.status, r.toString());
        String mask = new String(Files.readAllBytes(new File(dir, "mask.a51").toPath()), StandardCharsets.UTF_8);
        // The applet's AID from app.jca must appear as a51 hex byte constants.
        assertTrue(mask.contains("DB 1, 7, 0a0h, 00h, 00h, 00h, 62h, 09h, 01h, "), mask);
        // No list in the a51 output may hold an empty item between commas.
        assertFalse(mask.contains(", ,"), mask);
        for (String line : mask.split("\\R")) {
            // No line of the mask may begin with a HIGH( expression.
            assertFalse(line.startsWith("HIGH("), line);
        }
    }

    /** The exception table line of an a51 mask of java.lang and impl.jca, made with the mapping file given. */
    private String a51ExceptionEntry(String map) throws Exception {
        // The map file is the only thing that differs between calls; the mask is rebuilt from the
        // same inputs each time.
        Files.write(new File(dir, "a51.map").toPath(), map.getBytes(StandardCharsets.UTF_8));
        Fork.Result r = Fork.java(dir, "com.sun.javacard.jcasm.mask.Main", "-c", "a51.map", "-o", "mask.a51", "a51",
                "out/java/lang/javacard/lang.jca", impl());
        assertEquals(0, r.status, r.toString());
        String mask = new String(Files.readAllBytes(new File(dir, "mask.a51").toPath()), StandardCharsets.UTF_8);
        // Takes the first line after the EXCEPTION_TABLE: label, the first entry of impl.jca's
        // exception table.
        return mask.split("EXCEPTION_TABLE:\\R")[1].split("\\R")[0];
    }

    @Test
    void maskgenA51KeepsTheCatchTypeOfAHandlerOffTheRomBase() throws Exception {
        langJca();
        // "{ start, active length, handler, catch type,  },": only the two addresses move with ROMBASE.
        String[] atZero = a51ExceptionEntry("[Common]\n").split(", ");
        String[] at4000 = a51ExceptionEntry("[Common]\nROMBASE=0x4000\n").split(", ");
        // Index 3 of the split entry is the catch type, which must be the same whether ROMBASE is
        // 0 or 0x4000.
        assertEquals(atZero[3], at4000[3], String.join(", ", at4000));
    }

    @Test
    void everyMnemonicIsTheParsersToken() {
        // Walks every token kind from NOP through PUTFIELD_I_THIS; STACK, NATIVE and LOCALS fall
        // inside that range and are skipped.
        for (int kind = ParserConstants.NOP; kind <= ParserConstants.PUTFIELD_I_THIS; kind++) {
            if (kind == ParserConstants.STACK || kind == ParserConstants.NATIVE || kind == ParserConstants.LOCALS) {
                continue;
            }
            // tokenImage holds each token in double quotes, which are stripped to get the mnemonic
            // text.
            String image = ParserConstants.tokenImage[kind].replace("\"", "");
            // A negative opcode means getOpcode does not know the mnemonic; the round trip through
            // Instruction must return the same text.
            int opcode = Instruction.getOpcode(image);
            assertTrue(opcode >= 0, image);
            assertEquals(image, new Instruction(opcode).getMnemonic());
        }
    }
}
