package com.sun.javacard.ant.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;

/**
 *  Runs the off-card verifier tools as an Ant target.
 *
 */
abstract public class VerifierTask extends JavacardTaskBase {

    protected boolean verbose = false;

    protected boolean noWarn = false;

    protected ArrayList<String> exportFiles = new ArrayList<String>();

    protected Vector<FileSet> exportFileSets = new Vector<FileSet>();

    /**
     *  Translates filesets to list of file names
     */
    protected void extractFileNames(FileSet fs) {
        // Each name is the fileset's absolute directory joined to an included relative path. For
        // example, /a/exp with match b/c.exp gives /a/exp/b/c.exp on Unix.
        String dir = fs.getDir(getProject()).getAbsolutePath();
        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        String[] filesArray = ds.getIncludedFiles();
        for (int i = 0; i < filesArray.length; i++) {
            exportFiles.add(dir + File.separatorChar + filesArray[i]);
        }
    }

    /**
     *  Sets the verbose option to true or false.
     */
    public void setVerbose(boolean on) {
        this.verbose = on;
    }

    /**
     *  Sets the nowarn option to true or false.
     */
    public void setNoWarn(boolean on) {
        this.noWarn = on;
    }

    /**
     *  Adds a nested fileset tag.
     */
    public void addExportFiles(FileSet fs) {
        if (fs != null) exportFileSets.add(fs);
    }

    /**
     *  Adds the command line options to be sent to verifiers subprocess
     */
    public void setupCommandLineOptions() {
        super.setupCommonOptions();
        printDisclaimer();
        // Each call appends to exportFiles without clearing it. The list follows the order
        // filesets were added, then scanner order within each fileset.
        for (int i = 0; i < exportFileSets.size(); i++) {
            extractFileNames(exportFileSets.elementAt(i));
        }
        // These options come after the common options and before any subclass arguments, with
        // -nowarn ahead of -verbose.
        if (noWarn) {
            Commandline.Argument noWarn = createArg();
            noWarn.setValue("-nowarn") ;
        }
        if (verbose) {
            Commandline.Argument noWarn = createArg() ;
            noWarn.setValue("-verbose") ;
        }
    }
}
