package com.sun.javacard.ant.tasks;

import org.apache.tools.ant.BuildException;

/**
 * Base of the tasks that send an APDU script to a card or simulator with apdutool
 * (com.sun.javacard.apdutool.Main), run in a forked JVM on the task's classpath.
 * Attributes: scriptFile, host (-h), port (-p), t0 (-t0, the protocol jcwde speaks).
 */
public abstract class APDUToolTask extends JavacardTaskBase {

    private static final String APDUToolClassName = "com.sun.javacard.apdutool.Main";

    protected String scriptFileName;
    protected String host;
    protected String port;
    protected boolean t0 = false;

    public void setScriptFile(String scriptFile) {
        scriptFileName = scriptFile;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setT0(boolean on) {
        t0 = on;
    }

    /**
     * Starts apdutool's command line afresh: the common options, then host, port and protocol.
     */
    protected void initCard() {
        // The arguments are cleared first, so a task that runs again does not repeat the previous
        // run's options.
        clearArgs();
        setClassname(APDUToolClassName);
        setFork(true);
        setupCommonOptions();
        // An unset host or port leaves apdutool's own default.
        if (host != null) {
            createArg().setValue("-h");
            createArg().setValue(host);
        }
        if (port != null) {
            createArg().setValue("-p");
            createArg().setValue(port);
        }
        if (t0) {
            createArg().setValue("-t0");
        }
    }

    /**
     * Runs apdutool on the script; a nonzero exit status fails the build.
     */
    protected void sendAPDUSToCard(boolean verbose) throws BuildException {
        // These arguments follow those of initCard, so initCard must run first; the script file
        // must be the last argument.
        if (verbose) {
            createArg().setValue("-verbose");
        }
        createArg().setValue(scriptFileName);
        // Any nonzero exit status fails the build, not only 1.
        if (executeJava() != 0) {
            throw new BuildException(messages.getString("apdutool.failure"));
        }
    }
}
