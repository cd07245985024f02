/*
 * Forks the packager's Main with jc.home pointing at a directory built from the test API's export
 * files and classes. The tests check create then validate on a classic-applet module, validate on
 * a module whose applet.xml lacks an applet-AID, create of a classic library from the converter's
 * exploded output, and sign with a right and then a wrong keystore password. Modules are laid out
 * on disk by writing manifest and descriptor text and compiling the sample sources into
 * APPLET-INF/classes. Results are judged by exit status, phrases in standard output and entries in
 * the produced zip files.
 */
package com.sun.javacard.packager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.test.CardInputs;
import com.sun.javacard.test.Fork;
import com.sun.javacard.util.sign.SignTest;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The packager on a classic-applet module holding the sample applet com.acme.hello. */
public class PackagerTest {

    @TempDir
    File dir;

    /** A jc.home for the packager: the test API's export files and its classes as lib/api.jar. */
    private File jcHome() throws Exception {
        File home = new File(dir, "jchome");
        // The temporary directory is fresh for each test, so the home is built on the first
        // packager run of a test and reused by later runs in the same test.
        if (home.exists()) {
            return home;
        }
        Path exp = CardInputs.apiExports().toPath();
        // Files.walk visits a directory before its contents, so each directory is created before
        // any file is copied into it; the export root itself maps to api_export_files.
        try (Stream<Path> files = Files.walk(exp)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = home.toPath().resolve("api_export_files").resolve(exp.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        new File(home, "lib").mkdirs();
        Path classes = CardInputs.apiClasses().toPath();
        try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(home, "lib/api.jar")));
                Stream<Path> files = Files.walk(classes)) {
            // Only regular files become entries, so the jar holds no directory entries and no
            // manifest.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Zip entry names need forward slashes, so the platform separator is replaced, for
                // example com\foo\A.class becomes com/foo/A.class on Windows.
                jar.putNextEntry(new ZipEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(f));
            }
        }
        return home;
    }

    /** A classic-applet module folder: manifest, APPLET-INF/applet.xml and the applet's classes. */
    private File module(String name) throws Exception {
        File m = new File(dir, name);
        CardInputs.compile(CardInputs.resource("card/com/acme/hello"), new File(m, "APPLET-INF/classes"),
                CardInputs.apiClasses());
        // The manifest declares the classic-applet type and the package AID; the descriptor's
        // applet AID is that package AID with 01 appended.
        write(new File(m, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nRuntime-Descriptor-Version: 3.0\n"
                + "Application-Type: classic-applet\nClassic-Package-AID: //aid/A000000062/03010C02\n");
        write(new File(m, "APPLET-INF/applet.xml"), "<applet-app xmlns=\"http://java.sun.com/xml/ns/javacard\" version=\"3.0\">\n"
                + "  <applet>\n    <applet-class>com.acme.hello.HelloApplet</applet-class>\n"
                + "    <applet-AID>//aid/A000000062/03010C0201</applet-AID>\n  </applet>\n</applet-app>\n");
        return m;
    }

    private static void write(File f, String text) throws Exception {
        // Creating the parent first lets callers write into nested paths such as
        // META-INF/MANIFEST.MF in a fresh folder.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private Fork.Result packager(String... args) throws Exception {
        // jc.home is given as a system property of the forked JVM, pointing at the home built
        // above.
        List<String> jvm = Arrays.asList("-Djc.home=" + jcHome());
        return Fork.java(dir, jvm, "com.sun.javacard.packager.Main", args);
    }

    @Test
    void createsAClassicAppletModuleHoldingTheCapThatValidates() throws Exception {
        File out = new File(dir, "hello.cap");
        Fork.Result r = packager("create", "-t", "classic-applet", "-o", out.getPath(), module("hello").getPath());
        assertEquals(0, r.status, r.toString());
        assertTrue(r.out.contains("Packager/create OK"), r.toString());
        // The CAP must hold the Header and Applet components under the package's javacard folder,
        // plus the descriptor copied from the module.
        try (ZipFile cap = new ZipFile(out)) {
            assertNotNull(cap.getEntry("com/acme/hello/javacard/Header.cap"), "Header component");
            assertNotNull(cap.getEntry("com/acme/hello/javacard/Applet.cap"), "Applet component");
            assertNotNull(cap.getEntry("APPLET-INF/applet.xml"), "applet.xml");
        }
        r = packager("validate", "-t", "classic-applet", out.getPath());
        assertEquals(0, r.status, r.toString());
        // Validating the CAP just created must report zero errors.
        assertTrue(r.out.contains("Packager/validate OK [0 errors"), r.toString());
    }

    @Test
    void reportsAModuleWithABrokenDescriptor() throws Exception {
        File bad = module("bad");
        // The descriptor is overwritten with one that has no version attribute and no applet-AID
        // element; validation must fail with exactly one error that names applet-AID.
        write(new File(bad, "APPLET-INF/applet.xml"), "<applet-app xmlns=\"http://java.sun.com/xml/ns/javacard\">\n"
                + "  <applet><applet-class>com.acme.hello.HelloApplet</applet-class></applet>\n</applet-app>\n");
        Fork.Result r = packager("validate", "-t", "classic-applet", bad.getPath());
        assertEquals(1, r.status, r.toString());
        assertTrue(r.out.contains("Error parsing") && r.out.contains("applet-AID"), r.toString());
        assertTrue(r.out.contains("Packager/validate FAILED [1 errors"), r.toString());
    }

    /** A classic library is rebuilt from its exploded form: classes, CAP components, export file. */
    @Test
    void createsAClassicLibrary() throws Exception {
        File lib = new File(dir, "lib");
        CardInputs.compile(CardInputs.resource("card/com/acme/lib"), lib, CardInputs.apiClasses());
        // The converter writes the CAP and export file into the same folder that holds the
        // compiled classes.
        File cap = new File(CardInputs.convertSample(lib, lib, "com.acme.lib", "CAP", "EXP"), "lib.cap");
        try (ZipFile zip = new ZipFile(cap)) {
            // Unzipping the CAP over that folder puts the components beside the classes; the CAP
            // is then deleted so that only the exploded form remains.
            for (ZipEntry e : Collections.list(zip.entries())) {
                File f = new File(lib, e.getName());
                f.getParentFile().mkdirs();
                Files.copy(zip.getInputStream(e), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        cap.delete();
        File out = new File(dir, "out/lib.cap");
        // The -p option gives the package AID and -e the folder holding the export file; the last
        // argument is the exploded library.
        Fork.Result r = packager("create", "-t", "classic-lib", "-p", "//aid/A000000062/03010C01",
                "-e", lib.getPath(), "-o", out.getPath(), lib.getPath());
        assertEquals(0, r.status, r.toString());
        try (ZipFile zip = new ZipFile(out)) {
            assertNotNull(zip.getEntry("com/acme/lib/javacard/Export.cap"), "Export component");
        }
    }

    @Test
    void signsAModuleAndTheSignatureVerifies() throws Exception {
        // The keystore, alias and passwords come from SignTest, which also checks the signature.
        File ks = SignTest.keystore(dir);
        File jar = new File(dir, "hello.jar");
        // The module's content is plain text, since signing works on its bytes.
        write(jar, "module bytes");
        Fork.Result r = packager("sign", "-K", ks.getPath(), "-S", SignTest.PASSWORD, "-A", SignTest.ALIAS,
                "-P", SignTest.PASSWORD, jar.getPath());
        assertEquals(0, r.status, r.toString());
        // The signature is expected beside the jar, under the jar's base name with the signature
        // suffix.
        SignTest.assertSignatureVerifies(jar, new File(dir, "hello.signature"), ks);

        // Deleting it first means the final check proves that the failing run wrote no signature.
        new File(dir, "hello.signature").delete();
        // Only the keystore password is wrong, so the run must fail while reading the keystore and
        // report a failed sign.
        r = packager("sign", "-K", ks.getPath(), "-S", "wrong", "-A", SignTest.ALIAS, "-P", SignTest.PASSWORD, jar.getPath());
        assertEquals(1, r.status, r.toString());
        assertTrue(r.out.contains("Cannot read keystore") && r.out.contains("Packager/sign FAILED"), r.toString());
        assertFalse(new File(dir, "hello.signature").exists());
    }
}
