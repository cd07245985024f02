/*
 * Starts a real javac process with the Java Card annotation processor, in each of two modes, on
 * sample sources and checks which unsupported features it reports and at which source lines. javac
 * is taken from the running JDK. Its combined output goes to a file in the temporary directory,
 * which is read back and compared with the expected exit status.
 */
package com.sun.javacard.apt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JCAnnotationProcessorTest {

    @TempDir
    File dir;

    @Test
    void flagsFloatDoubleStrictfpAndNativeAtTheirLines() throws Exception {
        for (String mode : new String[] {"connected", "cjcre"}) {
            String bad = javac(1, mode, "Bad.java");
            assertTrue(bad.contains("Bad.java:4: error: type float is not supported"), bad);
            assertTrue(bad.contains("Bad.java:7: error: double literal 2.5 is not supported"), bad);
            assertTrue(bad.contains("Bad.java:10: error: modifier strictfp is not supported"), bad);
            assertEquals(mode.equals("connected"), bad.contains("Bad.java:14: error: modifier native"), bad);
            javac(0, mode, "Good.java");
        }
    }

    /** Runs javac with the processor, as the README does, on a source of src/test/resources/apt; returns its output. */
    private String javac(int status, String mode, String source) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/javac").getPath());
        // The processor uses javac's internal packages, so -J passes the exports, and the opening
        // of the processing package, to the JVM that runs javac.
        for (String p : new String[] {"processing", "tree", "util"}) {
            cmd.add("-J--add-exports=jdk.compiler/com.sun.tools.javac." + p + "=ALL-UNNAMED");
        }
        cmd.add("-J--add-opens=jdk.compiler/com.sun.tools.javac.processing=ALL-UNNAMED");
        // -proc:only runs annotation processing without compiling, so the exit status depends on
        // the errors the processor reports.
        cmd.addAll(Arrays.asList("-processorpath", System.getProperty("java.class.path"), "-processor",
                JCAnnotationProcessor.class.getName(), "-Amode=" + mode, "-proc:only",
                new File("src/test/resources/apt", source).getAbsolutePath()));
        File out = new File(dir, "javac.out");
        // Standard error is merged into the file so javac's diagnostics are captured; waitFor
        // blocks until javac exits and gives its status.
        int rc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start().waitFor();
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertEquals(status, rc, text);
        return text;
    }
}
