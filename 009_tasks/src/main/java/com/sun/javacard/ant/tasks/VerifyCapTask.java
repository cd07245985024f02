package com.sun.javacard.ant.tasks;

import java.util.ListIterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

/**
 * Verifies the cap file.
 *
 * The verifycap task can take the following arguments
 * <ul>
 * <li><b>capfile</b> - The cap file</li>
 * <li><b>exportFile</b> - The export file paths</li>
 * <li><b>pkgName</b> -  The package name corresponding to the CAP file
 *                       (to verify if the name in the CAP
 *                       file and this name is the same)</li>
 * <li><b>nobanner</b>  - Disables banner generation</li>
 * <li><b>version</b>   - displays the version</li>
 * <li><b>target</b>    - specifies the target
 * <li><b>outfile</b>   - filename for the CAP file digest
 * </ul>
 */

public class VerifyCapTask extends VerifierTask {

    /**
     * This is the main class of the off-card verifier, run in a forked JVM.
     */
    private static final String VerifyCap =
	"com.sun.javacard.offcardverifier.Verifier";

    protected String capName;
    protected String pkgName;
    protected String digestOuptut;
    protected String sTarget;

    /**
     * Sets the package name
     * (Optional Argument)
    */
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Set the cap file name.
     * (Required argument) <br>
     *
     * @param capName input cap file for verifier
     */
    public void setCapFile(String capName) {
        this.capName = capName;
    }

    /**
     * Set the digest file name.
     * (Optional argument) <br>
     *
     * @param digestOuptutFile digest file name
     */
    public void setOutFile(String digestOuptutFile) {
        digestOuptut = digestOuptutFile;
    }

    /**
     * Set the target.
     * (Optional argument) <br>
     *
     * @param target target platform
     */
    public void setTarget(String target) {
        sTarget = target;
    }

    public void execute() throws BuildException {
		printDisclaimer();
        // The inherited options are appended first. The options below follow them in the order
        // written.
        super.setupCommandLineOptions();


        // -outfile, -package and -target each take their value as the next argument, so each
        // option and its value are created together.
        if (digestOuptut != null) {
            Commandline.Argument digestFileOption = createArg();
            digestFileOption.setValue("-outfile");
            Commandline.Argument digestFileNameArg = createArg();
            digestFileNameArg.setValue(digestOuptut);
        }

	if(pkgName != null) {
	    Commandline.Argument packageNameOption = createArg();
	    packageNameOption.setValue("-package");
	    Commandline.Argument packageNameArg = createArg();
	    packageNameArg.setValue(pkgName);
	}

	if (sTarget != null) {
	    Commandline.Argument targetOption = createArg();
	    targetOption.setValue("-target");
	    Commandline.Argument targetArg = createArg();
	    targetArg.setValue(sTarget);
	}

	//Add the export file now...

	ListIterator<String> expsItr = exportFiles.listIterator();
	// Export files go before the CAP file. Each one becomes a separate bare argument with no
	// option flag.
	while (expsItr.hasNext()) {
	    String expName = expsItr.next();
	    Commandline.Argument exportFile = createArg();
	    exportFile.setValue(expName);
	}

	//Now add the cap file
	if (this.capName == null) {
        // This check runs after all other arguments have been appended. Without a CAP file the
        // build fails before the verifier is started.
        throw new BuildException(messages.getString("verifyCap.noCapFile"));
	} else {
	    // The CAP file is always the last argument.
	    Commandline.Argument capFile = createArg();
	    capFile.setValue(capName);
	}

	setClassname(VerifyCap);
	// Forking makes executeJava return the verifier's exit status. A nonzero status fails the
	// build.
	setFork(true);

	if (executeJava() != 0) {
	    throw new BuildException(messages.getString("verifier.verificationFailed"));
	}
    }
}
