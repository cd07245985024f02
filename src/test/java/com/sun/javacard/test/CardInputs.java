package com.sun.javacard.test;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

/**
 * Card-side test inputs. The converter reads class files of versions 45 to 50 only, so card sources
 * are compiled with ECJ at -source/-target 1.6 against a small card API (src/test/resources/api:
 * java.lang and javacard.framework), whose export files the converter itself makes. The sample
 * package com.acme.lib (two classes) and the applet package com.acme.hello are in
 * src/test/resources/card.
 */
public final class CardInputs {

    /**
     * The AIDs go to the converter as written. LIB_AID and HELLO_AID differ only in their last
     * byte, and HELLO_APPLET_AID is HELLO_AID with one more byte.
     */
    public static final String JAVA_LANG_AID = "0xA0:0x00:0x00:0x00:0x62:0x00:0x01";
    public static final String FRAMEWORK_AID = "0xA0:0x00:0x00:0x00:0x62:0x01:0x01";
    public static final String LIB_AID = "0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x01";
    public static final String HELLO_AID = "0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x02";
    public static final String HELLO_APPLET_AID = "0xA0:0x00:0x00:0x00:0x62:0x03:0x01:0x0C:0x02:0x01";

    /**
     * Set only inside api(), under the class lock. It stays null until both export passes have
     * succeeded in this JVM.
     */
    private static File api;

    private CardInputs() {
    }

    /** A folder of the test resources (src/test/resources/name). */
    public static File resource(String name) {
        try {
            // getResource gives null for a name that is not there, so a wrong name fails here. The
            // File(URI) form works only while resources sit in a folder, not in a jar.
            return new File(CardInputs.class.getResource("/" + name).toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compiles every .java file under src into classes, at 1.6 with debug information, against the boot classes given. */
    public static void compile(File src, File classes, File bootClasses) throws IOException {
        // -bootclasspath replaces the JDK's own classes, so card sources see the card API and
        // nothing else.
        List<String> args = new ArrayList<>(Arrays.asList("-source", "1.6", "-target", "1.6", "-nowarn", "-g",
                "-bootclasspath", bootClasses.getPath(), "-d", classes.getPath()));
        List<String> files = new ArrayList<>();
        // collect walks folders in sorted order, so ECJ receives the files in the same order on
        // every run.
        collect(src, files);
        args.addAll(files);
        classes.mkdirs();
        StringWriter err = new StringWriter();
        // Standard output is discarded; only ECJ's error stream goes into the exception message.
        if (!BatchCompiler.compile(args.toArray(new String[0]), new PrintWriter(new StringWriter()), new PrintWriter(err), null)) {
            throw new IllegalStateException("ECJ failed on " + src + ":\n" + err);
        }
    }

    /**
     * The card API, made once per JVM under target/card-inputs: its classes in api/classes and the
     * export files of java.lang and javacard.framework in api/exp. Returns the api folder.
     */
    public static synchronized File api() throws Exception {
        if (api == null) {
            // Two levels above the api resource folder: target when resources are copied to
            // target/test-classes, giving target/card-inputs/api.
            File dir = new File(resource("api").getParentFile().getParentFile(), "card-inputs/api");
            File classes = new File(dir, "classes");
            File exp = new File(dir, "exp");
            // The API serves as its own boot class path because it defines java.lang itself.
            compile(resource("api"), classes, classes);
            // java.lang is converted first. The framework pass looks up java.lang's export file
            // through -exportpath, which is the exp folder this pass writes.
            convert(dir, "-classdir", classes.getPath(), "-exportpath", exp.getPath(), "-out", "EXP",
                    "-d", exp.getPath(), "java.lang", JAVA_LANG_AID, "1.0");
            convert(dir, "-classdir", classes.getPath(), "-exportpath", exp.getPath(), "-out", "EXP",
                    "-d", exp.getPath(), "javacard.framework", FRAMEWORK_AID, "1.0");
            // Assigned only after both conversions return, so a failure leaves api null and the
            // next call builds everything again.
            api = dir;
        }
        return api;
    }

    /** The API classes, as a -bootclasspath for card sources. */
    public static File apiClasses() throws Exception {
        return new File(api(), "classes");
    }

    /** The API export files, as an -exportpath for the converter. */
    public static File apiExports() throws Exception {
        return new File(api(), "exp");
    }

    /** The sample card sources (com.acme.lib, com.acme.hello) compiled into dir. */
    public static File sample(File dir) throws Exception {
        // Both sample packages are compiled into dir in a single ECJ run.
        compile(resource("card"), dir, apiClasses());
        return dir;
    }

    /**
     * Converts a sample package (com.acme.lib, or com.acme.hello with its applet) from the classes
     * of sample(...) into out, writing the files named (EXP, JCA, CAP). Returns the folder that
     * holds them, out/&lt;package path&gt;/javacard.
     */
    public static File convertSample(File classes, File out, String pkg, String... files) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-nobanner", "-classdir", classes.getPath(),
                "-exportpath", apiExports().getPath()));
        // Only com.acme.hello gets -applet and HELLO_AID; any other package name is converted with
        // LIB_AID.
        boolean hello = pkg.equals("com.acme.hello");
        if (hello) {
            args.addAll(Arrays.asList("-applet", HELLO_APPLET_AID, "HelloApplet"));
        }
        // The file kinds follow -out and must come before -d, for example -out EXP JCA CAP -d.
        args.add("-out");
        args.addAll(Arrays.asList(files));
        args.addAll(Arrays.asList("-d", out.getPath(), pkg, hello ? HELLO_AID : LIB_AID, "1.0"));
        // The converter runs in out's parent folder.
        convert(out.getParentFile(), args.toArray(new String[0]));
        // For com.acme.lib this is out/com/acme/lib/javacard.
        return new File(out, pkg.replace('.', '/') + "/javacard");
    }

    /** Runs the converter in a forked JVM; fails unless it ends with status 0. */
    public static Fork.Result convert(File dir, String... args) throws Exception {
        // Forked because the converter's main ends in System.exit, which would otherwise stop the
        // test JVM.
        Fork.Result r = Fork.java(dir, "com.sun.javacard.converter.Main", args);
        if (r.status != 0) {
            throw new IllegalStateException("converter " + Arrays.toString(args) + " failed: " + r);
        }
        return r;
    }

    private static void collect(File f, List<String> out) {
        // listFiles gives null for a plain file, which is how files are told from folders here;
        // only names ending in .java are kept.
        File[] list = f.listFiles();
        if (list == null) {
            if (f.getName().endsWith(".java")) {
                out.add(f.getPath());
            }
            return;
        }
        Arrays.sort(list);
        for (File c : list) {
            collect(c, out);
        }
    }
}
