/*
 * Runs the Exp2Text tool from Ant. execute passes optional -classdir and -d paths, then the
 * package name as the last argument, forks a JVM, and fails the build on a nonzero exit or
 * recorded errors. A missing package name fails the build before the tool runs.
 */
package com.sun.javacard.ant.tasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Path;

public class Exp2TextTask extends JavacardTaskBase {
    private final static String  Exp2Text  = "com.sun.javacard.converter.Exp2Text";

    protected String  packageName;
    protected Path    classDir;
    protected Path    outputDir;

    public void setPackageName(String packageName) { 
        this.packageName = packageName;
    }

    public void setClassDir(Path classdir) { 
        this.classDir = classdir;
    }
  
    public void setOutputDir (Path dir) { 
        this.outputDir = dir;
    }

    public void execute() throws BuildException { 

        printDisclaimer();

        // setPath renders the Ant Path as one platform path string, so a class directory with
        // several elements becomes a single argument after -classdir.
        if (classDir != null) {
            Commandline.Argument  classDirFlag = createArg();
            classDirFlag.setValue("-classdir");
            Commandline.Argument classDirArg = createArg();
            classDirArg.setPath(classDir);
        }

        if (outputDir != null) { 
            Commandline.Argument outputDirFlag = createArg();
            outputDirFlag.setValue("-d");
            Commandline.Argument outputDirArg = createArg();
            outputDirArg.setPath(outputDir);
        }
        
        // The package name is added after the optional flags, and only when it is set is the tool
        // class chosen.
        if (packageName != null) { 
            Commandline.Argument pkgNameArg = createArg();
            pkgNameArg.setValue(packageName);
            setClassname(Exp2Text);
            // Exp2Text ends in System.exit, so it runs in its own JVM.
            setFork(true);
        } else { 
            throw new BuildException(messages.getString("exptotext.nopackagename"));
        }

        if ((executeJava() != 0 ) || (errorsFound)) {
            throw new BuildException(messages.getString("exptotext.failure"));
        }
    }
}
