/*
 * Checks Java Card CAP files off the card, from the command line or from other code. main parses
 * options, which may come from a file of whitespace-separated tokens. It then loads export files
 * and, for each CAP file, reads its components into Cap's static state, runs consistencyChecks and
 * prints the per-entry digests. Settings such as verbose, packageName, outFile and targetPlatform
 * are static fields shared by every call, as is the component state held in Cap. Each CAP file is
 * read and checked fully before the next one starts.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.ToolsVersion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class Verifier {
    /**
     * main entry
     * @param argv arguments
     */

    public static void main(String[] argv) {
        boolean banner = true;
        List<String> argsList = Arrays.asList(argv);
        //Check if argument file is specified.
        if(argsList.contains("-C") || argsList.contains("--commandoptionsfile")) {
            // An options file is only accepted as the sole option: "-C opts.txt" works, but
            // "-nobanner -C opts.txt" prints usage and exits.
            if (argv.length == 2 && (argv[0].equals("-C") || argv[0].equals("--commandoptionsfile"))) {
                try {
                    FileInputStream fs = new FileInputStream(new File(argv[1]).getCanonicalPath());
                    argv = getArgsFromFile(fs);
                } catch(Exception e) {
                    System.err.println(e);
                    Runtime.getRuntime().exit(1);
                }
            } else {
                printUsageAndExit();
            }
        }
        int i = 0;
        // Options end at the first argument that is empty or does not start with '-'. An option
        // that needs a value but is last, such as a trailing "-outfile", drops to the final else
        // and prints usage.
        for (; (i < argv.length) && (argv[i].length() > 0) && (argv[i].charAt(0) == '-'); i++) {
            String s = argv[i];
            if (s.equals("-verbose")) {
                verbose++;
            } else if (s.equals("-nobanner")) {
                banner = false;
            } else if (s.equals("-nowarn")) {
                VerifierError.noWarn = true;
            } else if (s.equals("-help")) {
                printUsageAndExit();
            } else if (s.equals("-version")) {
                Messages.println("Main.3", ToolsVersion.getVersion(2));
                Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
                Runtime.getRuntime().exit(2);
            } else if (s.equals("-package") && (i + 1 < argv.length)) {
                i++;
                packageName = argv[i];
            } else if (s.equals("-digest") && (i + 1 < argv.length)) {
                i++;
                Cap.setDigestAlgorithm(argv[i]);
            } else if (s.equals("-outfile") && (i + 1 < argv.length)) {
                i++;
                outFile = argv[i];    
            } else if (s.equals("-target") && (i + 1 < argv.length)) {
                i++;
                String pVersion = argv[i];
                verifyTargetPlatform(pVersion,false);
            } else {
                printUsageAndExit();
            }
        }
        // With no file arguments left, for example from an empty options file, i and argv.length
        // are both 0 and usage is printed.
        if (i == argv.length) {
            printUsageAndExit();
        }

        if (banner) {
            Messages.println("Main.3", ToolsVersion.getVersion(2));
            Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
        }

        boolean foundCapFile = false;
        for (; i < argv.length; i++) {
            try {
                String s = argv[i];
                File f = new File(s);
                // Files are handled in argument order, so an export file only serves CAP files
                // named after it.
                if (s.endsWith(".exp")) {
                    ImportComponent.readExportFile(f);
                } else {
                    if (verbose >= 1) {
                        Messages.println("Main.4", s);
                    }
                    // The warning count is reset for each CAP file, so Main.5 reports that file's
                    // warnings alone.
                    Messages.numWarning = 0;
                    Cap.readComponents(f);
                    consistencyChecks(f);
                    printDigests(Cap.digests);
                    if (verbose >= 1) {
                        Messages.println("Main.5", Messages.numWarning);
                    }
                    foundCapFile = true;
                }
            } catch (VerifierError e) {
                Messages.printSevere("Main.2",
                        Messages.numWarning,
                        e.getMessage(),
                        Messages.format("Main.6"));
                Runtime.getRuntime().exit(2);
            }
        }
        if (!foundCapFile && (verbose >= 1)) {
            printUsageAndExit();
        }
    }
    /**
     * Prints one Main.7 line per digest entry. When outFile is set, it also writes those lines
     * plus the warning count to that file. The file is truncated on each call, so after several
     * CAP files it holds only the last one's results. A write failure gives a warning, not an
     * error.
     */
    private static void printDigests(HashMap<String,byte[]> digests) {
        for (Map.Entry<String,byte[]> entry : digests.entrySet()) {
            Messages.println("Main.7",
                    Cap.getDigestAlgorithm(),
                    entry.getKey(),
                    hexEncode(entry.getValue(), new StringBuilder()));
        }
        if (outFile == null) {
            return;
        }
        try (BufferedWriter out = Files.newBufferedWriter(Paths.get(outFile), 
                StandardCharsets.UTF_8, 
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {        
            for (Map.Entry<String,byte[]> entry : digests.entrySet()) {
              out.write(Messages.format("Main.7",
                    Cap.getDigestAlgorithm(),
                    entry.getKey(),
                    hexEncode(entry.getValue(), new StringBuilder())));
              out.newLine();
            }
            out.write(Messages.format("Main.5",
                        Messages.numWarning));
            out.newLine();
        } catch (IOException ex) {
            Messages.warning("Main.8", outFile);
        }        
    }
    
        
    private static void printUsageAndExit() {
        Messages.println("Main.1");
        Runtime.getRuntime().exit(2);
    }
    /**
     * Appends two lowercase hex digits per byte to app and returns it. Formatter treats a negative
     * byte as unsigned, so {0x0A, (byte)0xFF} gives "0aff"; null data appends "null".
     */
    private static StringBuilder hexEncode(byte[] data, StringBuilder app) {
        Formatter formatter = new Formatter(app);
        if (data == null) {
            formatter.format("%s", "null");
        } else {
            for (byte b : data) {
                formatter.format("%02x", b);
            }
        }
        return app;
    }
    /**
     * Reopens the CAP file as a JAR and hashes every entry that Cap.accept admits, using the
     * configured digest algorithm. It compares each hash with the digest recorded for that entry
     * name while the components were read. A missing or different digest is only a warning, which
     * -nowarn suppresses.
     */
    private static void checkUnicity(File cap) {
        try (
            FileInputStream fs = new FileInputStream(cap);
            JarInputStream js = new JarInputStream(fs)
        ) {
            MessageDigest md = MessageDigest.getInstance(Cap.getDigestAlgorithm());
            for (JarEntry je; (je = js.getNextJarEntry()) != null; ) {
                if (!Cap.accept(cap, je)) {
                    continue;
                }
                // The digest object is reused for every entry, so it is reset so that no bytes
                // from the previous entry are included.
                md.reset();
                byte buffer[] = new byte[1024];
                for (int r; (r = js.read(buffer)) != -1;) {
                    // The wrapped buffer is limited to r so that only the bytes read in this pass
                    // are hashed, not old data left in the buffer.
                    ByteBuffer bb = ByteBuffer.wrap(buffer);
                    bb.limit(r);
                    md.update(bb);
                }
                byte[] digest = md.digest();

                byte[] prevDigest = Cap.getDigest(je.getName());
                if (prevDigest == null || !Arrays.equals(digest, prevDigest)) {
                    VerifierError.warning("Cap.27",
                          je.getName(),
                          hexEncode(prevDigest, new StringBuilder()).toString(),
                          hexEncode(digest, new StringBuilder()).toString());
                }
            }
        } catch (IOException ex) {
            throw new VerifierError("Cap.24");
        } catch (NoSuchAlgorithmException ex) {
            throw new VerifierError("Cap.25", ex.getMessage());
        }
    }
    /**
     * Runs the component checks in a fixed order. The header goes first because its minor version
     * decides how the debug data is handled. Import, class reference and interpreter setup runs
     * after the descriptor and import checks and before the constant pool, class and method
     * checks.
     */
    private static void consistencyChecks(File cap) {
        // A CAP file read from a stream has no file to read again.
        if (cap != null) {
            checkUnicity(cap);
        }
        Cap.headerComp.verify();
        if (Cap.debugComponentDataBuffer != null) {
            if (Cap.headerComp.minorVersion() >= 2) {
                // Minor version 2 or higher parses the debug data as a debug component; an older
                // header gets it back as a custom component.
                Cap.debugComp = new DebugComponent(Cap.debugComponentDataBuffer);
            } else {
                Cap.addCustomComponent(Cap.debugComponentDataBuffer, Cap.debugComponentTag); 
            }
        }
        Cap.directoryComp.verify();
        Cap.descriptorComp.verify();
        Cap.importComp.verify();
        if (Cap.exportComp != null) {
            Cap.exportComp.findExportFile();
        }
        Cap.importComp.initialize();
        Classref.initialize();
        AbstrInterp.initialize();
        Cap.constantPoolComp.verify();
        Cap.classComp.verify();
        Cap.methodComp.verify();
        Cap.staticFieldComp.verify();
        Cap.referenceLocationComp.verify();
        if(Cap.appletComp != null) {
            Cap.appletComp.verify();
        }
        if (Cap.exportComp != null) {
            Cap.exportComp.verify();
        }
        Cap.importComp.checkUnreferencedPackages();
        //Check if the INT feature is not supported, and 
        //is used in the classes.
        Cap.headerComp.checkIntFlag();
        // This test uses Cap.capMinorVersion, not the header minor version used above.
        if(Cap.debugComp != null && Cap.capMinorVersion >= 2) {
            Cap.debugComp.verify();
        }
        
        if (Cap.staticResourcesComp != null) {
            Cap.staticResourcesComp.verify();
        }
    }
    /**
     * Library entry point: it clears the export file list, loads the given export files, reads the
     * CAP file and checks it. Unlike main, it prints no digests, and a failure reaches the caller
     * as a VerifierError.
     */
    public static void verifyCap(File cap, String packageName, Vector<File> exportFiles) throws Exception {
        Verifier.packageName = packageName;

        ImportComponent.resetExportFileList();
        for (int i = 0; i < exportFiles.size(); i++) {
            ImportComponent.readExportFile(exportFiles.elementAt(i));
        }
        Cap.readComponents(cap);
        consistencyChecks(cap);
    }

    /**
     * Verifies a CAP file read from a stream, against the given export files.
     */
    public static void verifyCap(FileInputStream cap, String packageName, Vector<File> exportFiles) throws Exception {
        Verifier.packageName = packageName;

        ImportComponent.resetExportFileList();
        for (int i = 0; i < exportFiles.size(); i++) {
            ImportComponent.readExportFile(exportFiles.elementAt(i));
        }
        Cap.readComponents(cap);
        // Passing null skips checkUnicity, because a stream cannot be read a second time.
        consistencyChecks(null);
    }
    static String targetPlatform = "3.2.0";
    /**
     * Built from the default target; verifyTargetPlatform rebuilds it whenever targetPlatform
     * changes, so the two stay matched.
     */
    static String APIExpDir = "api_export_files_" + targetPlatform;
    static boolean targetPlatformSpecified = false;
    
    public static String getTargetPlatform() {
        return targetPlatform;
    }    
    /**
     * Starts at 1, so progress and warning counts print by default; each -verbose adds one.
     */
    static int verbose = 1;

    static String packageName = null;
    
    static boolean printTrace = false;

    public static boolean isPrintTrace() {
        return printTrace;
    }
    
    static String outFile = null;

    /**
     * Reads the whole file as UTF-8 and splits it on whitespace with StringTokenizer's default
     * delimiters. An argument therefore cannot contain spaces, and quote characters are kept as
     * part of a token.
     */
    private static String[] getArgsFromFile(FileInputStream file) {
        BufferedReader r =
            new BufferedReader(new InputStreamReader(file, StandardCharsets.UTF_8));

        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = r.readLine()) != null) {
                sb.append(line + "\n");
            }
            r.close();
        } catch (IOException ioe) {
            System.err.println(ioe);
            Runtime.getRuntime().exit(1);;
        }

        ArrayList<String> args = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(sb.toString());
        while(st.hasMoreTokens()) {
            String s = st.nextToken();
            args.add(s);
        }
        String[] argsArr = new String[args.size()];
        return args.toArray(argsArr);
    }
    
    /**
     * check target user string for correct value
     *
     * @param target target platform user input
     * @param converter not used here
     */
    
    public static void verifyTargetPlatform(String target, boolean converter) {
        final String validValues[] = {"3.0.4", "3.0.5", "3.1.0", "3.2.0"};
        boolean validTarget = false;
        // Trimming lets " 3.1.0 " match; targetPlatform then becomes "3.1.0" and APIExpDir becomes
        // "api_export_files_3.1.0".
        target = target.trim();
        for (String aValue : validValues) {
            if (aValue.equals(target)) {
                validTarget = true;
                break;
            }
        }
        // A value not in the list prints the allowed values and ends the process with status -1,
        // before any static field is changed.
        if (!validTarget) {
            Messages.println("Main.9",
                     target, Arrays.toString(validValues));
            Runtime.getRuntime().exit(-1);
        }
        targetPlatform = target;
 
        targetPlatformSpecified = true;
        APIExpDir = "api_export_files_" + targetPlatform;
    }
}
