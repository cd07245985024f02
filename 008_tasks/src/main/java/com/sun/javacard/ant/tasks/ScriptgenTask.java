package com.sun.javacard.ant.tasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

/**
 * Ant task that runs the Scriptgen tool in a forked JVM to turn a CAP file into an APDU script.
 */
public class ScriptgenTask extends JavacardTaskBase {

    /** The class name for the Scriptgen tool */
    final private static String ScriptgenClassName =
	"com.sun.javacard.scriptgen.Main" ;

    /**
     * Defaults to false, so -nobeginend is passed only when it is set.
     */
    protected boolean noBeginEnd = false;
    protected String outFileName;
    protected String pkgName;
    protected String capName;
    protected String hashFileName;

    public ScriptgenTask() {
	super();
    }

    /*-[ Task Options ]----------------------------------*/

    public void setNoBeginEnd(boolean be) {
	noBeginEnd = be;
    }

    public void setOutFile(String of) {
	outFileName = of;
    }

    public void setPkgName(String pn) {
	pkgName = pn;
    }

    public void setCapFile(String cf) {
	capName = cf;
    }

    public void setHashFile(String hf) {
	hashFileName = hf;
    }

    /**
     * Executes the task.
     * Sets up the arguments, and then invokes the tool
     */
    public void execute() throws BuildException {
	// Disclaimer
	printDisclaimer();
        //
        // Set up arguments
	//
	// Set up the basic arguments
	super.setupCommonOptions();
	// nobeginend option
	if (noBeginEnd == true) {
	    Commandline.Argument noBeginEndArg = createArg();
	    noBeginEndArg.setValue("-nobeginend");
	}		
	// Output file option
	if (outFileName != null) {
	    // -o option
	    Commandline.Argument outFileNameOption = createArg();
	    // -o and -package are emitted only when set; each flag is immediately followed by its
	    // value.
	    outFileNameOption.setValue("-o");
	    Commandline.Argument outFileNameArg = createArg();
	    outFileNameArg.setValue(outFileName);
	}
	// -package option
	if (pkgName != null) {
	    Commandline.Argument packageNameOption = createArg();
	    packageNameOption.setValue("-package");
	    Commandline.Argument packageNameArg = createArg();
	    packageNameArg.setValue(pkgName);
	}
	// CAP file
	if (capName == null)
	    throw new BuildException
		(messages.getString("scriptgen.noCapFile"));
	// The CAP file and hash file are both required; a missing one fails the build before the tool
	// runs.
	Commandline.Argument capFile = createArg();
	capFile.setValue(capName);
	// hash file
	if (hashFileName == null)
	    throw new BuildException
		(messages.getString("scriptgen.noHashFile"));
	Commandline.Argument hashFileOption = createArg();
	hashFileOption.setValue("-hashfile");
	Commandline.Argument hashFileNameArg = createArg();
	hashFileNameArg.setValue(hashFileName);

	//
	// Execute
	//
	setClassname(ScriptgenClassName);
	// Run the tool in a separate JVM process
	setFork(true);
	// Any nonzero exit code of the tool fails the build.
	if (executeJava() != 0) {
	    throw new BuildException(messages.getString("scriptgen.failure"));
	}		
    }
    
}
