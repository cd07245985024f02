/*
 * Tests the normalizer's normalize command: once in this JVM on the hello CAP, whose output the
 * off-card verifier must then accept, and twice in a forked JVM on one-class packages with
 * exception handlers at edge positions. Each run needs a jc.home that holds a native library built
 * by gcc from C source in the tree and the API classes packed as a jar; jcHome builds both afresh
 * on every call.
 */
package com.sun.javacard.normalizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.javacard.test.CardInputs;
import com.sun.javacard.test.Fork;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.spi.ToolProvider;
import org.apache.bcel.classfile.ClassParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NormalizerTest {

    @TempDir
    File dir;

    /** jc.home for the run: the stand-in nhelper.dll, built with gcc, and the card API classes as api_connected.jar. */
    private File jcHome() throws Exception {
        // gcc with -shared -fPIC compiles nhelper.c, found relative to the working directory,
        // against the JDK's JNI headers in include and include/linux.
        File lib = new File(dir, "jchome/lib");
        lib.mkdirs();
        String jdk = System.getProperty("java.home");
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
                "-o", new File(lib, "nhelper.dll").getPath(), "stubs/src/main/c/nhelper.c").inheritIO().start();
        assertEquals(0, gcc.waitFor());
        // Runs the JDK's jar tool in this JVM; -C makes the entry names relative to the API class
        // directory.
        assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err,
                "cf", new File(lib, "api_connected.jar").getPath(), "-C", CardInputs.apiClasses().getPath(), "."));
        return lib.getParentFile();
    }

    @Test
    void normalizesCapTheVerifierAccepts() throws Exception {
        File classes = CardInputs.sample(new File(dir, "classes"));
        File hello = CardInputs.convertSample(classes, new File(dir, "out"), "com.acme.hello", "CAP", "EXP");
        File exp = CardInputs.apiExports();
        // Main.execute runs in this JVM, so jc.home is set as a system property, and it stays set
        // for any later test in the same JVM.
        System.setProperty("jc.home", jcHome().getAbsolutePath());
        File out = new File(dir, "normalized");
        // Returns 0 on success; the normalized CAP is written under out at the package's usual
        // javacard path.
        assertEquals(0, Main.execute(new String[] {"normalize", "-i", new File(hello, "hello.cap").getPath(),
            "-p", exp.getPath(), "-f", new File(hello, "hello.exp").getPath(), "-o", out.getPath()}));

        // The verifier is given the java.lang and javacard.framework export files along with the
        // normalized CAP.
        Fork.Result r = Fork.java(dir, "com.sun.javacard.offcardverifier.Verifier", "-nobanner",
                new File(exp, "java/lang/javacard/lang.exp").getPath(),
                new File(exp, "javacard/framework/javacard/framework.exp").getPath(),
                new File(out, "com/acme/hello/javacard/hello.cap").getPath());
        assertEquals(0, r.status, r.toString());

        // Without -i and the other options, execute returns 1 rather than throwing.
        assertEquals(1, Main.execute(new String[] {"normalize", "-p", exp.getPath()}));
    }

    /** Converts one class of package com.acme.n (source: its body) to a CAP file and normalizes that in a forked JVM. */
    private Fork.Result normalizeClass(String name, String body) throws Exception {
        File src = new File(dir, "src/com/acme/n/" + name + ".java");
        src.getParentFile().mkdirs();
        // The whole source is one line: the package, a public class of the given name, and the
        // body given.
        Files.write(src.toPath(), ("package com.acme.n; public class " + name + " { " + body + " }").getBytes(StandardCharsets.UTF_8));
        File classes = new File(dir, "classes");
        CardInputs.compile(new File(dir, "src"), classes, CardInputs.apiClasses());
        CardInputs.convert(dir, "-classdir", classes.getPath(), "-exportpath", CardInputs.apiExports().getPath(),
                "-out", "CAP", "EXP", "-d", "out", "com.acme.n", "0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x07", "1.0");
        // In the forked JVM, jc.home is passed with -D instead, and the output goes to norm under
        // dir.
        return Fork.java(dir, Arrays.asList("-Djc.home=" + jcHome().getAbsolutePath()), "com.sun.javacard.normalizer.Main",
                "normalize", "-i", "out/com/acme/n/javacard/n.cap", "-p", CardInputs.apiExports().getPath(),
                "-f", "out/com/acme/n/javacard/n.exp", "-o", "norm");
    }

    @Test
    void keepsTheHandlerOffsetsOfAMethodWithAnExtendedHeader() throws Exception {
        // 16 arguments need the 4-byte method header.
        Fork.Result r = normalizeClass("Wide", "public static short f(short a, short b, short c, short d, short e, short f,"
                + " short g, short h, short i, short j, short k, short l, short m, short n, short o, short p) {"
                + " try { if (a == 0) throw new RuntimeException(); a = (short) (a + p); }"
                + " catch (RuntimeException x) { return b; } return a; }");
        // Status 0 means the normalizer kept the handler offsets consistent after the 4-byte
        // header.
        assertEquals(0, r.status, r.toString());
    }

    @Test
    void keepsAHandlerThatEndsTwoBytesBeforeTheEndOfTheCode() throws Exception {
        Fork.Result r = normalizeClass("Drop", "public static void f(short a) {"
                + " try { a++; throw new RuntimeException(); } catch (RuntimeException x) { } }");
        assertEquals(0, r.status, r.toString());
        // Parses the normalized Drop.class with BCEL; f must still have exactly one exception
        // table entry.
        assertEquals(1, Arrays.stream(new ClassParser(new File(dir, "norm/com/acme/n/Drop.class").getPath()).parse().getMethods())
                .filter(m -> m.getName().equals("f")).findFirst().get().getCode().getExceptionTable().length);
    }
}
