package com.sun.javacard.ant.tasks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;

/**
 * This class is used by subclasses to create an argument specific to the
 * verifier looking at get,set, add, and sub functions.
 */

public abstract class VerifierTask extends JavacardTaskBase {
    /**
     * Sets whether to print verbose information.
     */
    protected boolean verbose = false;
    /**
     * Sets nowarn information.
     */
    protected boolean noWarn = false;
    /**
     * Contains a list of export file names/path to include in the converter
     * process.
     */
    protected ArrayList<String> exportFiles;
    /**
     * Creates a list of fileset values that will be used with the above
     * filenames to create itteratable add attributes if the user for some
     * reason feels like creating '*.exp' they can.
     * It is important to note that order is maintained just like
     * the options in the Ant documentation, thus you must look in at the top
     * to see the order in which the commands are processed.
     */
    protected Vector<FileSet> exportFileSets;

    /**
     * Constructor for the VerifierTask
     */
    public VerifierTask(){
        // Both collections are created here, so they are never null. The add and extract methods
        // depend on this.
        super();
        exportFiles = new ArrayList<String>();
        exportFileSets = new Vector<FileSet>();
    }

    /**
     * Extracts the actual names of files contained in the fileset of *.exp, .cap
     * etc
     * @param fs - takes a single fileset and goes through to gather all the
     * .exp file names and any kind of pseudo regular expressions contained in
     * it.  aka 'SomeThing/*.exp'
     */
    protected void extractFileNames(FileSet fs){
        // Included file names are relative to the fileset's base directory. Resolving them against
        // it gives usable paths, e.g. base "out" and "a/b.exp" become "out/a/b.exp".
        Path dir = fs.getDir(getProject()).toPath();
        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        String[] filesArray = ds.getIncludedFiles();
        for(int i =0; i< filesArray.length; i++){
            // Names are appended without checking for duplicates. A file matched by two filesets,
            // or a second call, appears twice.
            exportFiles.add(dir.resolve(filesArray[i]).toString());
        }
    }

    /**
     * Turns on or off verbosity
     * @param on
     *          - whether to turn verbose on or not
     */
    public void setVerbose(boolean on){
        verbose = on;
    }

    /**
     * Turns on or off nowarn option
     * @param on
     *          - whether to turn off warnings or not
     */
    public void setNoWarn(boolean on){
        noWarn = on;
    }

    /**
     * adds a single fileset to the internal list of files to use when the
     * command line arguments are created in setup commandLine options
     * @param fs - takes a single fileset and will add it to the internal list
     * of filesets to be used by the converter to create the list of files to
     * pass into the converter options
     */
    public void addExportFiles(FileSet fs){
        // Null filesets are ignored. The others are kept in the order added, and that order
        // becomes the order of the extracted file names.
        if (fs != null){
            exportFileSets.add(fs);
        }
    }

    /**
     * Sets the common flags that are used in verifier and api export
     */
    public void setupCommandLineOptions(){
        /*
         * sets the fields common to all jcardTasks
         */
        super.setupCommonOptions();
        /*
         * prints the disclaimer regardless of builds
         */
        printDisclaimer();
        /*
         * Now we turn the fileset into a list of files for processing
         */
        for (int i = 0; i < exportFileSets.size(); i++){
            extractFileNames(exportFileSets.elementAt(i));
        }
        /*
         * Enables '-nowarn'
         */
        if (this.noWarn){
            Commandline.Argument noWarn = createArg();
            noWarn.setValue("-nowarn");
        }
        /*
         * Enables '-verbose'
         */
        if (this.verbose){
            Commandline.Argument noWarn = createArg();
            noWarn.setValue("-verbose");
        }
    }
}
