/*
 * Wraps the CapDump tool as an Ant task. execute passes the CAP file name from setCapFile as the
 * only argument, runs the tool in a forked JVM, and fails the build on a nonzero exit code or
 * recorded errors.
 */
package com.sun.javacard.ant.tasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

public class CapDumpTask extends JavacardTaskBase{
    protected final static String className = "com.sun.javacard.capdump.CapDump";
    protected String capName;

    public CapDumpTask() {
    }

    public void setCapFile(String capName) {
        this.capName = capName;
    }

    public void execute() throws BuildException {

        printDisclaimer();

        // A missing cap file stops the build before the tool is run.
        if (capName != null) {
            Commandline.Argument arg = createArg();
            arg.setValue(capName);
        } else {
            throw new BuildException(messages.getString("capdump.nocapfile"));
        }

        setClassname(className);
        // CapDump returns normally, so it runs in its own JVM like the other tools.
        setFork(true);
        if((executeJava() != 0) || (errorsFound)) {
            throw new BuildException(messages.getString("capdump.failure"));
        }
    }

}
