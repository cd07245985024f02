package com.sun.javacard.ant.tasks;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Describes the local command line JavaCard server found through
 * JC_CONNECTED_HOME and starts it on demand; JCStartServerTask may point it at
 * another program (such as jcwde or the card manager stand-in) and URL instead.
 */
public class JavaCardServer {

    /**
     * The only instance.
     */
    static JavaCardServer server = new JavaCardServer();
    /**
     * True once the server has been started.
     */
    private boolean running;
    /**
     * The program and its arguments, when set by JCStartServerTask; else cjcre.exe under
     * JC_CONNECTED_HOME.
     */
    private String[] command;
    /**
     * The server's URL, when set by JCStartServerTask.
     */
    private String serverURL;

    /**
     * Return an instance of the server.
     *
     * @return the java card server.
     */
    public static JavaCardServer getServer() {
        return server;
    }

    /**
     * Return card manager URL.
     * @return a URL such as http://localhost:8019/cardmanager
     */
    public String getCardManagerURL() {
        return getServerURL() + "/cardmanager";
    }

    /**
     * Return a unique name to display for java card server.
     * @return a displayable name for java card server.
     */
    public String getDisplayName() {
        return "Command line JC_CONNECTED_HOME";
    }

    public String getServerURL() {
        return serverURL != null ? serverURL : "http://localhost:8019";
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public void setCommand(String[] command) {
        this.command = command;
    }

    /**
     * Returns true if the server is the reference implementation.
     * @return always true.
     */
    public boolean isRi() {
        return true;
    }

    /**
     * Return the directory named by the JC_CONNECTED_HOME environment variable.
     * @return the directory, or null if the variable is not set or does not
     * name an existing directory.
     */
    public File getJcdkHome() {
        File home = null;
        // The environment is read on every call, so nothing is cached. An unset variable or a path
        // that is not a directory gives null.
        String jchome = System.getenv("JC_CONNECTED_HOME");
        if (jchome != null) {
            home = new File(jchome);
            if (!home.exists() || !home.isDirectory()) {
                home = null;
            }
        }

        return home;
    }

    /**
     * Start the command line server once, then wait briefly for it to come up.
     */
    public void startServer() {
        String[] cmd = command;
        if (cmd == null) {
            File home = getJcdkHome();
            if ( home == null ) {
                return;
            }
            home = new File(home, "bin/cjcre.exe");
            // "cmd /c start" opens the program in its own console and returns at once, so this
            // works only on Windows. -e2psize is always 8M here.
            cmd = new String[]{"cmd", "/c", "start", "\"\"", home.getAbsolutePath(), "-e2psize", "8M"};
        }
        if (!running) {
            // The flag is set before launching, so a launch that throws is only logged and is not
            // retried in this JVM.
            running = true;
            try {
                // The server outlives this call; its output goes where the build's goes.
                new ProcessBuilder(cmd).inheritIO().start();
            } catch (IOException ex) {
                Logger.getLogger(JavaCardServer.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                // A fixed two-second wait stands in for a readiness check. An interrupt ends the
                // wait early and is only logged.
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Logger.getLogger(JavaCardServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
