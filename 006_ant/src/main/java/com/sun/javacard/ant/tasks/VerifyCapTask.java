/*
 * Runs the CAP off-card verifier in a forked JVM. The inherited setupCommandLineOptions adds the
 * common options, expands the nested export filesets into exportFiles, and adds -nowarn and
 * -verbose when they are set. This class then appends an optional -package name, each export file,
 * and finally the CAP file. A nonzero exit status fails the build.
 */
package com.sun.javacard.ant.tasks;

import java.util.ListIterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

public class VerifyCapTask extends VerifierTask {

    private static final String VerifyCap =
        "com.sun.javacard.offcardverifier.Verifier";

    protected String capName;

    /**
     * Optional; when it is set, "-package" and the name come before the export files.
     */
    protected String pkgName;

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     *  Sets the cap file to validate.
     */
    public void setCapFile(String capName) {
        this.capName = capName;
    }

    /**
     *  Ensures that all the required parameters are present, and
     *  delegates to the off card verifier if there are no errors.
     */
    public void execute() throws BuildException {
        printDisclaimer();
        // This must run before the size check, because it is the call that fills exportFiles from
        // the filesets.
        super.setupCommandLineOptions();

        if (pkgName != null) {
            Commandline.Argument packageNameOption = createArg();
            packageNameOption.setValue("-package");
            Commandline.Argument packageNameArg = createArg();
            packageNameArg.setValue(pkgName);
        }

        // At least one export file is required; the check runs after any -package arguments are
        // added.
        if (exportFiles.size() == 0) {
            throw new BuildException(messages.getString("verifyCap.noExportFiles"));
        }
        ListIterator expsItr = exportFiles.listIterator();
        while (expsItr.hasNext()) {
            String expName = (String)expsItr.next();
            Commandline.Argument exportFile = createArg();
            exportFile.setValue(expName);
        }
        if (capName == null) {
            throw new BuildException(messages.getString("verifyCap.noCapFile"));
        }
        // The CAP file is always the last argument, after every export file.
        Commandline.Argument capFile = createArg();
        capFile.setValue(capName);
        setClassname(VerifyCap);
        setFork(true);
        if (executeJava() != 0) {
            throw new BuildException(messages.getString("verifier.verificationFailed"));
        }

    }

    
}
