package com.sun.javacard.ant.tasks;

import java.util.ListIterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

/**
 *  Runs the off-card verifier tools as an Ant target.
 *
 */
public class VerifyRevTask extends VerifierTask {

    private static final String VerifyRev =
        "com.sun.javacard.offcardverifier.VerifyRev";

    /**
     *  Ensures that all the required parameters are present, and
     *  delegates to the off card verifier if there are no errors.
     */
    public void execute() throws BuildException {
        printDisclaimer();
        super.setupCommandLineOptions();
        // Exactly two export files are required. They are passed in collection order: filesets in
        // the order added, then scanner order within each.
        if (exportFiles.size() != 2) {
            throw new BuildException(messages.getString("verifier.exportNumError"));
        }
        ListIterator expsItr = exportFiles.listIterator();
        while (expsItr.hasNext()) {
            String expName = (String)expsItr.next();
            Commandline.Argument exportFile = createArg();
            exportFile.setValue(expName);
        }
        setClassname(VerifyRev);
        // The verifier runs in a separate JVM. Any non-zero exit code fails the build.
        setFork(true);
        if (executeJava() != 0) {
            throw new BuildException(messages.getString("verifier.verificationFailed"));
        }
    }
}
