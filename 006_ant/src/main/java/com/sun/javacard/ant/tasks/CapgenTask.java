/*
 * Wraps the JCA assembler as an Ant task. execute builds an argument list of an optional -o output
 * file followed by the JCA input file, runs the assembler in a forked JVM, and turns a nonzero
 * exit or recorded errors into a build failure.
 */
package com.sun.javacard.ant.tasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

public class CapgenTask extends JavacardTaskBase{
    private static final String className = "com.sun.javacard.jcasm.cap.Main";
    protected String outFileName;
    protected String JCAFileName;
    
    public void setOutFile (String  outputFile) {
        outFileName = outputFile;
    }
    
    public void setJCAFile (String jcaFileName) {
        JCAFileName = jcaFileName;
    }

    public void execute() throws BuildException {
        
        printDisclaimer();
        
        // The flag and the file name go in as two arguments ahead of the JCA file; with no
        // outFile, neither is passed.
        if (outFileName != null) {
            Commandline.Argument outFileNameFlag = createArg();
            outFileNameFlag.setValue("-o");
        
            Commandline.Argument outFileNameArg = createArg();
            outFileNameArg.setValue(outFileName);
        }
        
        // Without a JCA file the task fails here, so no tool class is ever set or run.
        if (JCAFileName != null) {
            Commandline.Argument inputJCAArg  = createArg();
            inputJCAArg.setValue(JCAFileName);
            setClassname(className);
            // The assembler ends in System.exit, so it runs in its own JVM.
            setFork(true);
            if((executeJava() != 0) || (errorsFound)) {
                throw new BuildException(messages.getString("capkgen.failure"));
            }

        } else {
             throw new BuildException(messages.getString("capgen.nojca"));
        }
    }
}
