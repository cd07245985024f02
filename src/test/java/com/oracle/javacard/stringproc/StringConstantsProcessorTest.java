/*
 * Runs the string-constants annotation processor inside the system Java compiler on sample sources
 * and checks what it generates. Each test calls javac with the exit status it expects. Compiled
 * classes and generated sources both land in the per-test temporary directory, where the test then
 * loads or looks for them. Sources are taken from SRC unless an absolute path is given.
 */
package com.oracle.javacard.stringproc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringConstantsProcessorTest {

    static final String SRC = "src/test/resources/apt/strings/";

    @TempDir
    File dir;

    @Test
    void generatesUtf8ConstantsForValuesAndReferences() throws Exception {
        // App and LibApp are compiled in one run so that App's pool can refer to a constant
        // defined in LibApp; status 0 means the whole compilation must succeed.
        String out = javac(0, "demo/App.java", "lib/LibApp.java");
        assertTrue(out.contains("Processing string pool of App"), out);
        assertTrue(new File(dir, "demo/App$$Strings.java").isFile(), out);
        // The generated class is loaded from dir, where -d put its compiled form;
        // try-with-resources closes the loader after the checks.
        try (URLClassLoader l = new URLClassLoader(new URL[] {dir.toURI().toURL()})) {
            Class<?> strings = l.loadClass("demo.App$$Strings");
            Field hello = strings.getDeclaredField("Hello");
            Field lib = strings.getDeclaredField("LibMessage");
            hello.setAccessible(true);
            lib.setAccessible(true);
            // A value is stored as its UTF-8 bytes, so each of the two non-ASCII letters takes two
            // bytes: the five letters give seven bytes.
            assertArrayEquals("Gr\u00fc\u00dfe".getBytes(StandardCharsets.UTF_8), (byte[]) hello.get(null));
            // A constant that refers to another class starts out null in the generated class and
            // is filled only by importLibConstants, which the next steps call.
            assertNull(lib.get(null));
            Method m = strings.getDeclaredMethod("importLibConstants");
            m.setAccessible(true);
            m.invoke(null);
            // After the import the field holds the library constant's bytes.
            assertArrayEquals(new byte[] {0x48, 0x69}, (byte[]) lib.get(null));
        }
    }

    @Test
    void malformedNameIsAnErrorAndNothingIsGenerated() throws Exception {
        // A name that starts with a digit must be refused with a javac error and exit status 1,
        // and the check below shows that no source was generated for the pool.
        String out = javac(1, "demo/Bad.java");
        assertTrue(out.contains("error: Malformed name \"1st\""), out);
        assertFalse(new File(dir, "demo/Messages.java").exists(), out);
    }

    @Test
    void namedPoolOnANestedClassGoesInItsPackage() throws Exception {
        File src = new File(dir, "src/demo/Outer.java");
        src.getParentFile().mkdirs();
        // The source is written at run time so that the pool sits on a nested class; the pool's
        // name Texts becomes the generated class, expected in the enclosing package demo rather
        // than under Outer.
        Files.write(src.toPath(), ("package demo;\nclass Outer {\n    @lorvozo.annotations.StringPool(name = \"Texts\", value ="
            + " @lorvozo.annotations.StringDef(name = \"Hi\", value = \"Hi\"))\n    static class Inner {}\n}\n").getBytes(StandardCharsets.UTF_8));
        // The absolute path makes javac use the written file as it is, not a name under SRC.
        String out = javac(0, src.getPath());
        assertTrue(new File(dir, "demo/Texts.java").isFile(), out);
    }

    /** Runs javac in this JVM with the processor on sources of SRC, writing classes and sources to dir. */
    private String javac(int status, String... sources) {
        // The test's own classpath gives javac both the processor and the annotation types; -s
        // puts generated sources in dir next to the classes, so the tests can find them there.
        List<String> args = new ArrayList<>(Arrays.asList("-cp", System.getProperty("java.class.path"), "-processor",
                StringConstantsProcessor.class.getName(), "-d", dir.getPath(), "-s", dir.getPath()));
        for (String s : sources) {
            // Relative names are resolved under SRC, while an absolute path, as in the
            // nested-class test, is passed unchanged.
            args.add(new File(s).isAbsolute() ? s : SRC + s);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no input stream, and standard output and error both sent to one buffer, messages
        // from the processor and from javac end up in the same returned text.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, out, out, args.toArray(new String[0]));
        String text = out.toString(StandardCharsets.UTF_8);
        // On a status mismatch the assertion message is the full compiler output, so the cause
        // shows in the test report.
        assertEquals(status, rc, text);
        return text;
    }
}
