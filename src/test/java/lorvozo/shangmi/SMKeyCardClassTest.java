/*
 * Compiles a card-side class implementing SM4Key with ECJ at -source and -target 1.6, and checks
 * that the class file has major version 50. The boot class path is a temporary folder filled with
 * the java.lang class files of the running JDK, read through its jrt file system. The SM4Key API
 * goes on the class path from the code source location of SM4Key.
 */
package lorvozo.shangmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMKeyCardClassTest {

    @TempDir
    File dir;

    @Test
    void cardClassImplementingSM4KeyCompilesForTheCard() throws Exception {
        // java.lang for the card-side compile: the running JDK's classes, as ECJ 4.6.1 cannot read its modules
        Path lang = dir.toPath().resolve("boot/java/lang");
        Files.createDirectories(lang);
        try (DirectoryStream<Path> s = Files.newDirectoryStream(
                FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules/java.base/java/lang"), "*.class")) {
            for (Path p : s) {
                Files.copy(p, lang.resolve(p.getFileName().toString()));
            }
        }
        // The folder or jar that SM4Key was loaded from becomes the -cp for the card class.
        File api = new File(SM4Key.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        StringWriter err = new StringWriter();
        boolean ok = BatchCompiler.compile(new String[] {"-source", "1.6", "-target", "1.6", "-bootclasspath",
                dir + "/boot", "-cp", api.getPath(), "-d", dir + "/out", "src/test/resources/apt/shangmi/demo/CardSM4Key.java"},
                new PrintWriter(err), new PrintWriter(err), null);
        assertTrue(ok, err.toString());
        byte[] cls = Files.readAllBytes(dir.toPath().resolve("out/demo/CardSM4Key.class"));
        // Byte 7 of a class file is the low byte of its major version, and 50 is the version for
        // target 1.6.
        assertEquals(50, cls[7], "class file major version");
    }
}
