/*
 * Turns the converter's command line, or tokens read from a file named after -config, into field
 * values on a shared ConverterOptions object. run is the public entry point: it tokenizes the
 * config file when the first argument is -config and hands the tokens to parseArgs. It then fills
 * in defaults for settings left unset and calls resolveClassDir to list the package's class files.
 * parseArgs walks the tokens with one index, and options that take values advance that index
 * themselves, so a missing value raises an exception that run turns into the usage text and exit
 * status 1. Most errors end the process through System.exit(1) rather than returning to the
 * caller.
 */
package com.sun.javacard.converter;

import com.sun.javacard.VersionInfo;
import com.sun.javacard.converter.util.ByteUtil;
import com.sun.javacard.converter.util.ClassFileFilter;
import com.sun.javacard.converter.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public final
class OptionParser {


    private String[] args;
    private ConverterOptions settings;
    /**
     * -applet and -out appear only in knownOptions: -applet takes two values and -out takes a run
     * of them, so neither fits the single-value or pure-flag lists.
     */
    private static String[] knownOptions = {
        "-classdir", "-i", "-exportpath", "-exportmap",
        "-applet", "-d", "-out", "-V",
        "-version", "-v", "-verbose",
        "-help", "-nowarn", "-mask",
        "-debug", "-nobanner", "-noverify",
        "-config"
    };
    private static String[] valueOptions = {
        "-classdir", "-exportpath", "-d", "-config"
    };
    private static String[] flagOptions = {
        "-exportmap", "-i", "-V", "-version",
        "-v", "-verbose", "-help", "-nowarn",
        "-mask", "-debug", "-nobanner", "-noverify"
    };


     /**
      * Static, so shared by every OptionParser; each constructor call appends the three arrays
      * again, so a second parser leaves every name in its list twice.
      */
     private static Vector knownOptionList = new Vector();
     private static Vector valueOptionList = new Vector();
     private static Vector flagOptionList = new Vector();

    /**
     * Stores references only; nothing is parsed or validated until run is called.
     */
    public
    OptionParser(String[] args, ConverterOptions settings) {
        this.args = args;
        this.settings = settings;
        int i;

        for (i = 0; i < knownOptions.length; ++i) {
            knownOptionList.addElement(knownOptions[i]);
        }
        for (i = 0; i < valueOptions.length; ++i) {
            valueOptionList.addElement(valueOptions[i]);
        }
        for (i = 0; i < flagOptions.length; ++i) {
            flagOptionList.addElement(flagOptions[i]);
        }
    }


    /**
     * Defaults below apply only to fields still null (or options still 0) after parsing, so values
     * already on settings, or given on the command line, are kept.
     */
    public final void
    run() {
        try {
            if((args == null) || (args.length == 0)) {
                // print usage error message
                printUsage();
                System.exit(1);
            }
            // -config is recognized only as the very first argument; args[1] names the file and
            // any arguments after it are ignored. With no file name, the
            // ArrayIndexOutOfBoundsException reaches the outer catch and becomes usage plus exit
            // 1.
            if(args[0].equals("-config")) {
                // read options from file
                final Vector tokens = new Vector();
                final String fname = args[1];

                try {
                    String line;
                    BufferedReader input;
                    // Sizes one token buffer to the total character count of the file plus one, so
                    // no token, even a quoted one spanning lines, can overflow it. Example: lines
                    // "-d out" and "pkg" give 1 + 6 + 3 = 10.
                    int size = 1;

                    // count the approximate size of the file
                    input = new BufferedReader(new FileReader(fname));
                    line = input.readLine();
                    while(line != null) {
                        size += line.length();
                        line = input.readLine();
                    }
                    input.close();

                    // Second pass over the same file does the actual tokenizing.
                    input = new BufferedReader(new FileReader(fname));
                    // Quoting state survives line ends, so an opened quote continues onto
                    // following lines.
                    boolean quoting = false;
                    char[] word = new char[size];
                    int pos = 0;
                    line = input.readLine();
                    while(line != null) {
                        char[] linearr = line.toCharArray();

                        // loop through all chars in line
                        for(int i = 0; i < linearr.length; ++i) {
                            switch(linearr[i]) {
                                // The quote character itself is never stored: "my dir" yields the
                                // single token my dir.
                                case '"':
                                    // toggle quoting
                                    if(quoting) quoting = false;
                                    else quoting = true;
                                    break;
                                // \n and \r never reach this switch because readLine strips line
                                // terminators; in practice only tab and form feed end a token
                                // here.
                                case '\f':
                                case '\t':
                                case '\n':
                                case '\r':
                                    // inside quotes these characters are dropped
                                    if(!quoting && pos > 0) {
                                        tokens.addElement(new String(word, 0, pos));
                                        word = new char[size]; // re-allocate token
                                        pos = 0;
                                    }
                                    break;
                                case ' ':
                                    // check if quoting...
                                    if(quoting) {
                                        word[pos++] = linearr[i];
                                        break;
                                    }
                                    // not quoting: finish the current token
                                    if(pos > 0) {
                                        tokens.addElement(new String(word, 0, pos));
                                        word = new char[size]; // re-allocate token
                                        pos = 0;
                                    }
                                    break;
                                default:
                                    word[pos++] = linearr[i];
                            }
                        }
                        line = input.readLine();
                        // Inside an open quote the token carries on to the next line with nothing
                        // inserted, so a quoted value split over two lines is joined directly.
                        if(!quoting && pos > 0) {
                            // finish the token at the end of the line
                            tokens.addElement(new String(word, 0, pos));
                            word = new char[size]; // re-allocate token
                            pos = 0;
                        }
                    }
                    // Flushes a token left pending by a quote that is never closed before end of
                    // file.
                    if(pos > 0) tokens.addElement(new String(word, 0, pos));
                }
                catch(FileNotFoundException f) {
                    // Unlike other errors here, the file name is reported before the usage text.
                    Log.reportError("converter.0", fname);
                    printUsage();
                    System.exit(1);
                }
                catch(IOException ioe) {
                    Log.reportError("converter.1", fname);
                    printUsage();
                    System.exit(1);
                }
                // The file's tokens replace the command line entirely and are parsed exactly as if
                // typed there.
                final String[] argTokens = new String[tokens.size()];
                tokens.copyInto(argTokens);
                this.parseArgs(argTokens);
            }
            else parseArgs(args);
        }
        catch(Exception e) {
            // Also catches runtime failures from parseArgs, such as an option whose value is
            // missing at the end of the arguments.
            printUsage();
            System.exit(1);
        }
        try {
            // The package name, AID and version are mandatory; without a plain argument there is
            // nothing to convert.
            if (settings.packageInfo == null) {
                printUsage();
                System.exit(1);
            }

            if (settings.appletName == null) {
                settings.appletName = new String(System.getProperty("user.dir"));
            }
            // Must run after the packageInfo check and the appletName default, since
            // resolveClassDir dereferences both.
            resolveClassDir();

            // 0 means no -out value was accepted, so all three bits are set, giving 7, the same
            // result as -out CAP EXP.
            if (settings.options == 0) {
                settings.options |= 1;
                settings.options |= 2;
                settings.options |= 4;
            }

            // Output defaults to the class root, which may itself be the working directory from
            // the default above.
            if (settings.outputDir == null) {
                settings.outputDir = settings.appletName;
            }

            // The export path defaults to the JVM's own class path, split on the platform path
            // separator.
            if (settings.exportedPackages == null) {
                String str = System.getProperty("java.class.path");
                settings.exportedPackages = ByteUtil.splitTokens(str, File.pathSeparator);
            }

            if (settings.sourceEntries == null) {
                settings.sourceEntries = new SourceEntry[0];
            }

            // Rejects -mask whenever bit 1 is set. Because the default above sets it, -mask needs
            // an explicit -out without CAP: -mask -out EXP gives 2 and passes, while -mask alone
            // gives 7 and exits without the usage text.
            if (settings.writeMaskFile && (settings.options & 1) != 0) {
                Log.reportError("profile.7");
                System.exit(1);
            }
        }
        catch(Exception e) {
            printUsage();
            System.exit(1);
        }
    }


    /**
     * Each branch reads the token at i, and value options read following tokens with args[++i];
     * the shared i++ at the bottom then steps past the last token consumed. Later occurrences of
     * an option overwrite earlier ones, except -applet, which appends.
     */
    private void
    parseArgs(String[] args) {
        // Collects -applet entries in command-line order.
        Vector sourceEntryList = new Vector();
        int i;

        i = 0;
	    while (i < args.length) {
            final String arg = args[i];
	        if (arg.equals("-i")) {
                settings.verbose = true;
            }
            else if(arg.equals("-classdir")) {
                settings.appletName = args[++i];
            }
            else if(arg.equals("-exportpath")) {
                // A missing value lands in the catch below, which only prints a line and keeps the
                // previous export path; i then equals args.length, so the loop ends.
                try {
                    String exports = args[++i];
                    String[] dirs = ByteUtil.splitTokens(exports, File.pathSeparator);
                    settings.exportedPackages = dirs;
                }
                catch (Exception e) {
                    System.out.println("error to get system EnvVars");
                }
            }
            else if(arg.equals("-exportmap")) {
                settings.checkExisting = true;
	        }
            else if (arg.equals("-applet")) {
	            SourceEntry e = new SourceEntry();
                // -applet consumes two tokens: a colon-separated AID, then the applet class name.
                byte[] aid = null;
                try {
                    aid = ByteUtil.parseHexBytes(args[++i], ":");
                }
                catch(Exception ex) {
                    // i already points at the failed token, so the message names the bad AID text.
                    Log.reportError("profile.4", args[i]);
                    printUsage();
                    System.exit(1);
                }

		        // AIDs must parse to 5 to 16 bytes; a 4-byte or 17-byte value exits with
		        // profile.1.
		        if ((aid.length > 16) || (aid.length < 5)) {
		            Log.reportError("profile.1", args[i]);
                    printUsage();
		            System.exit(1);
		        }

		        e.aid = aid;
		        // Dotted class name becomes slash form, e.g. com.foo.MyApplet becomes
		        // com/foo/MyApplet.
		        e.path = args[++i].replace('.', '/');

		        sourceEntryList.addElement(e);
	        }
            else if (arg.equals("-out")) {
                // Consumes every following JCA, CAP or EXP token and stops at the first other
                // token without consuming it. Example: -out CAP EXP pkg sets 1|4|2 = 7, leaves i
                // on EXP, and the bottom i++ moves to pkg.
                for (;;) {
                    // Stops once a value has been consumed and nothing follows. If -out is itself
                    // the last argument this test is false, and args[i + 1] throws, ending in
                    // usage and exit 1.
                    if (i + 1 == args.length && !args[i].equals("-out")) break;
                    String option = args[i + 1];
                    if (option.equals("JCA")) {
                        settings.options |= 4;
                        settings.deleteOutputs = false;
                        ++i;
                    }
                    else if (option.equals("CAP")) {
                        settings.options |= 1;
                        settings.options |= 4;
                        ++i;
                    }
                    else if (option.equals("EXP")) {
                        settings.options |= 2;
                        ++i;
                    }
                    else {
                        break;
                    }
                }
            }
	        else if (arg.equals("-d")) {
                // Sets the output directory to the next token.
                settings.outputDir = args[++i];
	        }
	        else if (arg.equals("-verbose")) {
                Log.enableDebug(true);
	        }
	        else if(arg.equals("-v")) {
                Log.enableDebug(true);
            }
	        else if(arg.equals("-noverify")) {
                settings.strict = true;
            }
            else if (arg.equals("-version")) {
                // Prints and exits with status 0 at once, so any arguments after this one are
                // never read; -V below behaves identically.
                Log.printRaw(VersionInfo.getToolName() + " " +
                    VersionInfo.getVersion(1) + ", " +
                    VersionInfo.getBuildName() + " " +
                    VersionInfo.getBuildDate(1));
                Log.printRaw(VersionInfo.getNotice());
                System.exit(0);
            }
            else if (arg.equals("-V")) {
                Log.printRaw(VersionInfo.getToolName() + " " +
                    VersionInfo.getVersion(1) + ", " +
                    VersionInfo.getBuildName() + " " +
                    VersionInfo.getBuildDate(1));
                Log.printRaw(VersionInfo.getNotice());
                System.exit(0);
            }
            else if (arg.equals("-help")) {
                // Exits with status 0, unlike the error paths.
                printUsage();
                System.exit(0);
            }
	        else if (arg.equals("-debug")) {
                settings.writeDebugFiles = true;
	        }
	        else if (arg.equals("-mask")) {
                settings.writeMaskFile = true;
	        }
	        else if (arg.equals("-nowarn")) {
                Log.suppressWarnings(true);
	        }
	        else if (arg.equals("-nobanner")) {
                Log.suppressInfo(true);
	        }
            else { // this is a plain argument: the package name, followed by its AID and version
                // Unknown dash tokens are rejected here, including -config anywhere but first
                // position.
                if (arg.startsWith("-")) {
                    Log.reportError("profile.0", arg);
                    printUsage();
                    System.exit(1);
                }
                // Each plain argument creates a new PackageInfo, so a second package triple
                // replaces the first.
                settings.packageInfo = new PackageInfo();
                settings.packageInfo.packageName = arg.replace('.', '/');

                byte[] aid = null;
                try {
                    aid = ByteUtil.parseHexBytes(args[++i], ":");
                }
                catch(Exception ex) {
                    Log.reportError("profile.4", args[i]);
                    printUsage();
                    System.exit(1);
                }
                if (aid.length < 5 || aid.length > 16) {
                    Log.reportError("profile.1", args[i]);
                    printUsage();
                    System.exit(1);
                }
                settings.packageInfo.aid = aid;

                byte[] ver = null;
                try {
                    // The version uses '.' as separator and must yield exactly two bytes, the
                    // first taken as major and the second as minor.
                    ver = ByteUtil.parseHexBytes(args[++i], ".");
                }
                catch(Exception ex) {
                    Log.reportError("profile.2", args[i]);
                    printUsage();
                    System.exit(1);
                }

                if ((ver.length != 2)) {
                    Log.reportError("profile.2", args[i]);
                    printUsage();
                    System.exit(1);
                }
                settings.packageInfo.majorVersion = ver[0];
                settings.packageInfo.minorVersion = ver[1];
            }
	        i++;
	    }


        // Always assigns sourceEntries, possibly as an empty array, in the order -applet options
        // appeared.
        settings.sourceEntries = new SourceEntry[sourceEntryList.size()];
        sourceEntryList.copyInto(settings.sourceEntries);

    }

    /**
     * Prints message keys allusage.0 through allusage.30; adding a usage line means raising the
     * 31.
     */
    private static void
    printUsage() {
        for (int i = 0; i < 31; ++i) {
            Log.printLocalized("allusage." + i);
        }
    }

    /**
     * Requires packageInfo and appletName to be set. It converts the slash package name to
     * platform separators and checks that the class root exists (profile.3) and that the package
     * directory under it exists (profile.5). It then stores the package's class files in
     * classPath.
     */
    private void
    resolveClassDir() {
        String path = settings.packageInfo.packageName.replace('/', File.separatorChar);
        File dir = new File(settings.appletName);
        if ( !dir.exists()) {
            Log.reportError("profile.3", settings.appletName);
            printUsage();
            System.exit(1);
        }
        File dir2 = new File(dir, path);
        if ( !dir2.exists()) {
            // When a Windows root already ends in a backslash, no extra separator is added, so the
            // message does not show a doubled one.
            if (File.separatorChar == '\\' && settings.appletName.endsWith("\\")) {
                Log.reportError("profile.5", settings.appletName + path);
            } else {
                Log.reportError("profile.5", settings.appletName + File.separatorChar + path);
            }
            printUsage();
            System.exit(1);
        }

        // File.list returns null when the path is not a directory or cannot be read; an empty
        // directory instead yields an empty array and a zero-length classPath without error.
        String[] names = dir2.list(new ClassFileFilter());
        if (names == null) {
            Log.reportError("profile.6");
            printUsage();
            System.exit(1);
        }
        // Sorting fixes the order of classPath by file name, independent of the order the file
        // system lists entries.
        Arrays.sort(names);
        settings.classPath = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            settings.classPath[i] = new File(dir2, names[i]);
        }
    }

}
