package com.sun.javacard.ant.tasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

/**
 *  Runs the script generation tool from an Ant script.
 *
 */
public class ScriptgenTask extends JavacardTaskBase {

    private static final String ScriptgenClassName =
        "com.sun.javacard.scriptgen.Main";

    protected boolean noBeginEnd = false;

    protected String outFileName;

    protected String pkgName;

    protected String capName;

    /**
     *  Sets the package name passed to the script generation tool.
     */
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     *  If true, do not echo "begin" and "end" when running the script.
     */
    public void setNoBeginEnd(boolean on) {
        this.noBeginEnd = on;
    }

    /**
     *  Sets the name of the output script file.
     */
    public void setOutFile(String outFileName) {
        this.outFileName = outFileName;
    }

    /**
     *  Sets the name of the cap file to process.
     */
    public void setCapFile(String capName) {
        this.capName = capName;
    }

    /**
     *  Checks for valid parameters and passes them off to the
     *  script generation tool.
     */
    public void execute() throws BuildException {
        // Arguments follow the common options in this order: -nobeginend, -o file, -package name,
        // and the cap file last.
        printDisclaimer();
        super.setupCommonOptions();
        if (noBeginEnd) {
            Commandline.Argument noBeginEndArg = createArg();
            noBeginEndArg.setValue("-nobeginend");
        }
        if (outFileName != null) {
            Commandline.Argument outFileNameOption = createArg();
            outFileNameOption.setValue("-o");
            Commandline.Argument outFileNameArg = createArg();
            outFileNameArg.setValue(outFileName);
        }
        if (pkgName != null) {
            Commandline.Argument packageNameOption = createArg();
            packageNameOption.setValue("-package");
            Commandline.Argument packageNameArg = createArg();
            packageNameArg.setValue(pkgName);
        }

        // The cap file is checked only after the optional arguments have been added, but a missing
        // cap file still fails the build before the tool runs.
        if (capName == null) {
            throw new BuildException(messages.getString("scriptgen.noCapFile"));
        }
        Commandline.Argument capFile = createArg();
        capFile.setValue(capName);
        setClassname(ScriptgenClassName);
        // The tool runs in a separate JVM. Any non-zero exit code fails the build.
        setFork(true);
        if (executeJava() != 0) {
            throw new BuildException(messages.getString("scriptgen.failure"));
        }
    }



}
