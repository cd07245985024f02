package com.sun.javacard.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.test.CardInputs;
import com.sun.javacard.test.Fork;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ResourceBundle;
import org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * src/test/resources/ant/build.xml in a forked Ant: it converts the sample applet package, runs the
 * tools on it through their tasks and deploys it to jcwde; its target "bad" gives capdump a file
 * that is no CAP file.
 */
class AntBuildTest {

    @TempDir
    File dir;

    @Test
    void buildRunsTheToolsAndDeploysToJcwdeAndFailsOnABadCap() throws Exception {
        int port;
        // Binding port 0 finds a free loopback port; the socket is closed again so that jcwde can
        // listen on it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        try {
            // Target "all" builds, runs the tools and deploys to jcwde on that port.
            Fork.Result r = ant(port, "all");
            assertEquals(0, r.status, r.toString());
            // capdump's count goes to its standard error, which Ant may log inside a line of its output
            assertTrue(r.out.contains("capdump: 0 error(s)."), r.toString());
            for (String f : new String[] {"capgen/hello.cap", "text/com/acme/hello/javacard/hello_exp.tex", "hello.scr", "mask.txt"}) {
                assertTrue(new File(dir, f).isFile(), f + "\n" + r);
            }
            // the installer applet in jcwde answers the end of the load with the package's AID; the
            // if took its else branch (skip.deploy unset), then its then branch
            assertTrue(r.out.matches("(?s).*INS: bc,[^\\n]*Le: 09, a0, 00, 00, 00, 62, 03, 01, 0c, 02, SW1: 90, SW2: 00.*"
                    + "capgen wrote .*BUILD SUCCESSFUL.*"), r.toString());

            Fork.Result bad = ant(port, "bad");
            assertEquals(1, bad.status, bad.toString());
            String failure = ResourceBundle.getBundle("com/sun/javacard/ant/tasks/MessagesBundle").getString("capdump.failure");
            // A file that is no CAP file makes capdump report a ZipException and count one error.
            assertTrue(bad.out.matches("(?s).*\\[capdump\\] java.util.zip.ZipException.*capdump: 1 error\\(s\\)\\..*"), bad.toString());
            // Ant writes BUILD FAILED and the task's failure message to standard error.
            assertTrue(bad.err.contains("BUILD FAILED") && bad.err.contains(failure), bad.toString());
        } finally {
            // a jcwde left waiting by a failed build
            ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(dir.getPath() + "/jcwde.cfg"))
                    .forEach(ProcessHandle::destroyForcibly);
        }
    }

    private Fork.Result ant(int port, String target) throws Exception {
        // The ecj jar is found from where BatchCompiler was loaded and passed to the build as
        // ecj.jar.
        File ecj = new File(BatchCompiler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // jc.home is the test's working directory, and the build gets the test classpath.
        return Fork.java(dir, "org.apache.tools.ant.Main", "-f", CardInputs.resource("ant/build.xml").getPath(),
                "-Djc.home=" + new File("").getAbsolutePath(), "-Djc.classpath=" + System.getProperty("java.class.path"),
                "-Decj.jar=" + ecj, "-Dwork=" + dir, "-Djcwde.port=" + port, target);
    }
}
