/*
 * The command-line front end of the off-card verifier. main parses the leading options and then
 * handles each remaining argument in order: export files are loaded into ExportLoader, and other
 * files are loaded into the static VerifierTables and checked by verifyComponents.
 * verifyComponents runs a fixed sequence of component checks, passes and linking, with an optional
 * debug-data check at the end. verify offers the same path for a stream, without option parsing or
 * exiting. State is shared through static fields here and in VerifierTables.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.VersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * Main class of the Off-Card Verifier
 */
public class Verifier
{

    /* Command line settings */
    static int verboseLevel = 1;
    /**
     * Set by the -package option or by verify's parameter.
     */
    static String packageName = null;
    static boolean debugFlag = false;
    

    /**
     * Command line entry point.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        int i = 0;
        
        boolean filesExist = false;
        boolean verbose = true;
        // Options are the leading arguments that start with '-'; an empty argument ends option
        // parsing. Example: "-verbose -verbose a.cap" leaves verboseLevel at 3 and i at 2.
        while ((i < args.length) && args[i].length() > 0 && args[i].charAt(0) == '-') {
            String opt = args[i];
            if (opt.equals(new String("-verbose")))
                verboseLevel++;
            else
                if (opt.equals(new String("-nobanner")))
                    verbose = false;
                else
                    if (opt.equals(new String("-nowarn")))
                        VerifierException.suppressErrors = true;
                    else
                        if (opt.equals(new String("-help")))
                            printUsage();
                        else
                            if (opt.equals(new String("-version"))) {
                                // -version prints the version and notice, then exits with status
                                // 2.
                                VerifierMessages.printMessage("Main.3", new Object[]{VersionInfo.getBuildVersion(), VersionInfo.getVersion(2)});
                                VerifierMessages.printText(VersionInfo.getNotice());
                                System.exit(2);
                            }
                            else
                                if (opt.equals(new String("-package")) && (i + 1) < args.length)
                                    packageName = args[++i];
                                else
                                    printUsage();
                                    
            i++;
        }

        // Having no file arguments after the options prints usage and exits.
        if( i == args.length)
        	printUsage();

        // The banner is shown unless -nobanner is given; verboseLevel starts at 1.
        if (verbose && (verboseLevel > 0 ))
            VerifierMessages.printMessage("Main.3", VersionInfo.getVersion(2));

        VerifierMessages.printText(VersionInfo.getNotice());

        // Arguments are handled in order, so an export file is loaded only in time for CAP files
        // listed after it.
        for (int arg_count = i; arg_count < args.length; arg_count++) {
            try {
                String cardPath = args[arg_count];
                File newFile = new File(cardPath);

                if (cardPath.endsWith(".exp"))
                {
                    ExportLoader.load(newFile);
                }
                else
                {
	                if (verboseLevel > 0)
	                    VerifierMessages.printMessage("Main.4", cardPath);
	
	                // The error count is reset for each CAP file, so Main.5 reports the count for
	                // that file alone.
	                VerifierMessages.errorCount = 0;
	                VerifierTables.loadFile(newFile);
	                verifyComponents();
	                if (verboseLevel > 0)
	                    VerifierMessages.printMessage("Main.5", VerifierMessages.errorCount);
	                filesExist = true;
                }
                
            }
            catch (VerifierException ex) {
                // The first VerifierException prints to stderr and exits with status 2, so any
                // remaining files are never processed.
                VerifierMessages.setOutput(System.err);
                VerifierMessages.printMessage("Main.2", VerifierMessages.errorCount, ex.getMessage(), VerifierMessages.getMessage("Main.6"));
                System.exit(2);
            }
        }

        // If only export files were given, usage is printed and the program exits.
        if (!filesExist && verboseLevel > 0)
            printUsage();
    }

    /** Displays this application's command line help information.
     */
    private static void printUsage() {
        // Always exits with status 2, so control never returns to the caller.
        VerifierMessages.setOutput(System.err);
        VerifierMessages.printMessage("Main.1");
        System.exit(2);
    }

    /**
     * Verifies the loaded components and, when present, the debug data.
     */
    private static void verifyComponents() {

        // The order below matters: the header comes first, and the class component's first pass
        // precedes the export lookup and the second pass.
        VerifierTables.header.verify();

        if (VerifierTables.debugData != null) {
            // Header value 4 is read as the minor version. With 2, the debug data becomes a
            // ConstantPool checked at the end; otherwise it is handed to handleDebugData.
            int cap_minor_version = VerifierTables.header.readValue(4);
            if (cap_minor_version == 2)
                VerifierTables.debugComponent = new ConstantPool(VerifierTables.debugData);
            else
                VerifierTables.handleDebugData(VerifierTables.debugData, VerifierTables.debugInfo);
        }

        VerifierTables.importComponent.verify();

        VerifierTables.descriptorComponent.verify();

        VerifierTables.classComponent.firstPass();

        if (VerifierTables.exportComponent != null) {
            ExportComponent expComp = VerifierTables.exportComponent;
            PackageInfo input = VerifierTables.header.getPackageInfo();
            // Looks up the export file for the header's package. If none is loaded,
            // ExportComponent.1 is thrown with the package name and both version parts.
            expComp.exportFile = ExportLoader.lookup(input);
            ExportLoader.lookup(input);
            if (expComp.exportFile == null)
                throw new VerifierException("ExportComponent.1", PackageNames.describe(input), input.getVersion(1),
                                            input.getVersion(0));
        }

        VerifierTables.classComponent.secondPass();

        //Linking
        ClassRegistry.resolve();
        LinkChecker.check();

        VerifierTables.methodComponent.verify();

        VerifierTables.staticFieldComponent.verify();

        VerifierTables.refLocationComponent.verify();

        VerifierTables.codeComponent.verify();

        VerifierTables.bytecodeVerifier.verify();

        if (VerifierTables.appletComponent != null)
            VerifierTables.appletComponent.verify();

        if (VerifierTables.exportComponent != null)
            VerifierTables.exportComponent.verify();

        // The third pass runs after every component check, and header.finish comes last.
        VerifierTables.classComponent.thirdPass();

        VerifierTables.header.finish();

        // Runs only when the debug component was built (minor version 2) and debugOption is 2.
        if (VerifierTables.debugComponent != null && VerifierTables.debugOption == 2) {

            ConstantPool cVerifier = VerifierTables.debugComponent;

            // string table: a count at offset 0, then size-prefixed entries
            int pos = 2;
            // The u2 at offset 0 gives the string count and bounds the loop. Each entry is a u2
            // length followed by that many bytes. Example: lengths 3 and 5 move pos from 2 to 7,
            // then to 14.
            cVerifier.strings = new String[cVerifier.readU2(0)];

            for (int i = 0; i < cVerifier.readU2(0); i++) {
                int attribute_size = cVerifier.readU2(pos);
                pos += 2;
                String signature = FieldDescriptor.decode(attribute_size, cVerifier.sliceAt(pos));
                cVerifier.strings[i] = signature;
                pos += attribute_size;

            }

            // The strings are followed by a u2 source index, a u2 class count, and then the class
            // entries.
            cVerifier.sourceIndexOffset = pos;

            cVerifier.classCountOffset = cVerifier.sourceIndexOffset + 2;

            cVerifier.classesOffset = cVerifier.classCountOffset + 2;

            String poolSource =
                cVerifier.getString(cVerifier
                            .readU2(cVerifier
                                .sourceIndexOffset));

            // The source name is compared only when the header knows it.
            if (VerifierTables.header.sourceKnown && !poolSource.equals(VerifierTables.header.getSourceName()))
                throw new VerifierException("DebugComponent.1");

            int classCount = cVerifier.readU2(cVerifier.classCountOffset);

            // The class count must equal the descriptor component's value at 0.
            if (classCount != VerifierTables.descriptorComponent.readValue(0))
                throw new VerifierException("DebugComponent.3");

            for (int i = 0; i < classCount; i++) {

                ClassEntry2 ce = new ClassEntry2(cVerifier, cVerifier.sliceAt(cVerifier.classesOffset));
                ce.parse();

                // Entries are parsed back to back, so once the loop ends the offset must reach the
                // end of the data, or DebugComponent.4 is thrown.
                cVerifier.classesOffset += ce.end;

            }

            if (!cVerifier.sliceAt(cVerifier.classesOffset).isAtEnd())
                throw new VerifierException("DebugComponent.4");
        }
    }

    /**
     * Verifies a CAP stream after loading the given export files.
     */
    public static void verify(FileInputStream in, String pkg, Vector files) {

    	// Loads every export file in the list before the stream. A VerifierException propagates to
    	// the caller rather than exiting.
    	packageName = pkg;
        int i;

        for (i = 0; i < files.size(); i++)
            ExportLoader.load((File)files.elementAt( i));

        VerifierTables.loadStream(in);
        
        verifyComponents();
    }

}
