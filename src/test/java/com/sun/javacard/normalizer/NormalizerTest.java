package com.sun.javacard.normalizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.javacard.test.CardInputs;
import com.sun.javacard.test.Fork;
import java.io.File;
import java.util.spi.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NormalizerTest {

    @TempDir
    File dir;

    /** jc.home for the run: the stand-in nhelper.dll, built with gcc, and the card API classes as api_connected.jar. */
    private File jcHome() throws Exception {
        File lib = new File(dir, "jchome/lib");
        lib.mkdirs();
        String jdk = System.getProperty("java.home");
        // The library keeps the name nhelper.dll under jc.home/lib even though it is built for
        // Linux, since that is the name looked up there.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
                "-o", new File(lib, "nhelper.dll").getPath(), "stubs/src/main/c/nhelper.c").inheritIO().start();
        assertEquals(0, gcc.waitFor());
        assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err,
                "cf", new File(lib, "api_connected.jar").getPath(), "-C", CardInputs.apiClasses().getPath(), "."));
        return lib.getParentFile();
    }

    @Test
    void normalizesCapTheVerifierAccepts() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        File hello = CardInputs.convertSample(classes, new File(dir, "out"), "com.acme.hello", "CAP", "EXP");
        File exp = CardInputs.apiExports();
        // Main.execute runs in this JVM, so the property must be set here before it runs.
        System.setProperty("jc.home", jcHome().getAbsolutePath());
        File out = new File(dir, "normalized");
        assertEquals(0, Main.execute(new String[] {"normalize", "-i", new File(hello, "hello.cap").getPath(),
            "-p", exp.getPath(), "-f", new File(hello, "hello.exp").getPath(), "-o", out.getPath()}));

        // The verifier also needs the export files of java.lang and javacard.framework, which
        // hello imports.
        Fork.Result r = Fork.java(dir, "com.sun.javacard.offcardverifier.Verifier", "-nobanner",
                new File(exp, "java/lang/javacard/lang.exp").getPath(),
                new File(exp, "javacard/framework/javacard/framework.exp").getPath(),
                new File(out, "com/acme/hello/javacard/hello.cap").getPath());
        assertEquals(0, r.status, r.toString());

        // Without -i there is no input CAP, and execute returns 1.
        assertEquals(1, Main.execute(new String[] {"normalize", "-p", exp.getPath()}));
    }
}
