package com.sun.javacard.ant.tasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

/**
 *  Runs the off-card verifier tools as an Ant target.
 *
 */
public class VerifyExpTask extends VerifierTask {

    private static final String VerifyExp =
        "com.sun.javacard.offcardverifier.VerifyExp";

    /**
     *  Ensures that all the required parameters are present, and
     *  delegates to the off card verifier if there are no errors.
     */
    public void execute() throws BuildException {
        printDisclaimer();
        super.setupCommandLineOptions();
        // Exactly one export file is accepted. Zero files or several files both fail.
        if (exportFiles.size() != 1) {
            throw new BuildException(messages.getString("verifyExp.exportNumError"));
        }
        String expName = exportFiles.get(0);
        Commandline.Argument exportFile = createArg();
        exportFile.setValue(expName);
        setClassname(VerifyExp);
        // The verifier runs in a separate JVM. Any non-zero exit code fails the build.
        setFork(true);
        if (executeJava() != 0) {
            throw new BuildException(messages.getString("verifier.verificationFailed"));
        }
    }

    
}
