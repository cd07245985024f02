package com.sun.javacard.test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a tool's main class in a forked JVM on the test classpath, for tools that end in System.exit. */
public final class Fork {

    /** What a forked tool printed, and its exit status. */
    public static final class Result {
        public final int status;
        public final String out;
        public final String err;

        Result(int status, String out, String err) {
            this.status = status;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            return "status " + status + "\n--- out\n" + out + "--- err\n" + err;
        }
    }

    private Fork() {
    }

    /** Starts the main class in dir, its output (both streams) going to out; the caller waits for it and stops it. */
    public static Process start(File dir, File out, String mainClass, String... args) throws IOException {
        return new ProcessBuilder(command(mainClass, args)).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
    }

    /** Runs the main class in dir to its end, at most two minutes. */
    public static Result java(File dir, String mainClass, String... args) throws Exception {
        return run(dir, command(mainClass, args), mainClass);
    }

    /** Like java, with dir ahead of the test classpath, for settings the tool reads from the class path. */
    public static Result javaWithDirOnClassPath(File dir, String mainClass, String... args) throws Exception {
        List<String> cmd = command(mainClass, args);
        cmd.set(2, dir.getPath() + File.pathSeparator + cmd.get(2));
        return run(dir, cmd, mainClass);
    }

    private static Result run(File dir, List<String> cmd, String mainClass) throws Exception {
        File out = File.createTempFile("fork", ".out", dir);
        File err = File.createTempFile("fork", ".err", dir);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
        if (!p.waitFor(2, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not end");
        }
        return new Result(p.exitValue(), read(out), read(err));
    }

    private static List<String> command(String mainClass, String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    private static String read(File f) throws IOException {
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        f.delete();
        return s;
    }
}
