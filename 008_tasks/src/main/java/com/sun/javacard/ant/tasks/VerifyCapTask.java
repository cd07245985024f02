/*
 * Builds a command line for the off-card verifier and runs it in a forked JVM to check a CAP file.
 * execute adds the parent's common options, then the optional -outfile and -package pairs, then
 * each export file in list order, and the CAP file last. An empty export list or an unset CAP file
 * throws a BuildException before the tool starts, as does a nonzero exit status.
 */
package com.sun.javacard.ant.tasks;

import java.util.ListIterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

public class VerifyCapTask extends VerifierTask {

    /** The class name for the off-card verifier */
    final private static String VerifyCap =
	"com.sun.javacard.offcardverifier.Verifier" ;

    // Options
    protected String pkgName;
    protected String capName;
    /**
     * Set by setOutFile; when non-null it is passed after -outfile.
     */
    protected String digestOuptut;

    public VerifyCapTask () {
	super();
    }

    /*-[ Task Options ]----------------------------------*/
    public void setPkgName(String pn) {
	pkgName = pn;
    }

    public void setCapFile(String cf) {
	capName = cf;
    }

    public void setOutFile(String dof) {
	digestOuptut = dof;
    }

    
    public void execute() throws BuildException {
	// Disclaimer
	printDisclaimer();
	// Set up the basic arguments
	super.setupCommandLineOptions();
	// -outfile option
	if (digestOuptut != null) {
	    Commandline.Argument digestFileOption = createArg();
	    digestFileOption.setValue("-outfile");
	    Commandline.Argument digestFileNameArg = createArg();
	    digestFileNameArg.setValue(digestOuptut);
	}
	// -package option
	if (pkgName != null) {
	    Commandline.Argument packageNameOption = createArg();
	    packageNameOption.setValue("-package");
	    Commandline.Argument packageNameArg = createArg();
	    packageNameArg.setValue(pkgName);
	}
	// And now export files
	if (exportFiles.size() == 0) {
	    throw new BuildException
		(messages.getString("verifyCap.noExportFiles"));
	}
	// Each entry is cast to String, so a non-String entry throws ClassCastException.
	ListIterator expsItr = exportFiles.listIterator();
	while (expsItr.hasNext()) {
	    String expName = (String)expsItr.next();
	    Commandline.Argument exportFile = createArg();
	    exportFile.setValue(expName);	    
	}
	// CAP file
	if (capName == null)
	    throw new BuildException
		(messages.getString("verifyCap.noCapFile"));
	Commandline.Argument capFile = createArg();
	capFile.setValue(capName);

	// And here we go...
	setClassname(VerifyCap);
	setFork(true);
	// Any nonzero exit status from the forked verifier fails the build as a verification failure.
	if (executeJava() != 0) {
	    throw new BuildException
		(messages.getString("verifier.verificationFailed"));
	}
    }


}
