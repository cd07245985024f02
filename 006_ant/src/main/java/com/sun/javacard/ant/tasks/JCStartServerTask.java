package com.sun.javacard.ant.tasks;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Commandline;

/**
 * An ant task to start the development JavaCard server which is installed
 * locally.
 * Properties that may be set
 * ident serverURLProperty The property which will receive the server URL
 * ident cardManagerURLProperty The property which will receive the URL of the card manager
 * ident targetProperty the property which will receive the build target (RI or RC)
 * The server started is cjcre.exe under JC_CONNECTED_HOME, or the program named by the
 * executable attribute with its nested arg elements (e.g. jcwde, or the card manager
 * stand-in, in a java command line); serverUrl gives the URL of what it starts.
 */
public class JCStartServerTask extends Task {

    private String serverId;
    private String serverURLProperty;
    private String cardManagerURLProperty;
    private String targetProperty;
    private String toolsClassPathProperty;
    private boolean forDebug;
    private String warFile;
    private String serverNameProperty;
    private String serverUrl;
    private Commandline command = new Commandline();

    public void setExecutable(String executable) {
        command.setExecutable(executable);
    }

    public Commandline.Argument createArg() {
        return command.createArgument();
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setServerNameProperty(String propertyName) {
        this.serverNameProperty = propertyName;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerUrlProperty(String propertyName) {
        this.serverURLProperty = propertyName;
    }

    public void setCardManagerUrlProperty(String propertyName) {
        this.cardManagerURLProperty = propertyName;
    }

    public void setTargetProperty(String targetProperty) {
        this.targetProperty = targetProperty;
    }

    public void setToolsClassPathProperty(String propertyName) {
        this.toolsClassPathProperty = propertyName;
    }

    public boolean isForDebug() {
        return forDebug;
    }

    public void setForDebug(boolean forDebug) {
        this.forDebug = forDebug;
    }

    public String getWarFile() {
        return warFile;
    }

    public void setWarFile(String warFile) {
        this.warFile = warFile;
    }

    /**
     * Invoke the ant task - start the server and set the configuration properties.
     *
     * @throws org.apache.tools.ant.BuildException if JC_CONNECTED_HOME is not
     * set correctly or cjcre.exe cannot be found.
     */
    public void execute() throws BuildException {
        // The shared instance is used, so a start recorded here is seen by later tasks in the same
        // JVM.
        JavaCardServer server = JavaCardServer.getServer();
        
        if (serverUrl != null) {
            server.setServerURL(serverUrl);
        }
        if (command.getExecutable() != null) {
            server.setCommand(command.getCommandline());
        } else if (server.getJcdkHome() == null) {
            throw new  BuildException("JC_CONNECTED_HOME is not set/correct");
        } else if (!(new File(server.getJcdkHome(),"bin/cjcre.exe").exists())) {
            // Checked before starting because startServer only logs a failed launch. Without this
            // check a wrong home would let the build go on with no server.
            throw new  BuildException("cjcre.exe not found. Make sure JC_CONNECTED_HOME is set correctly.");
        }
        // Does nothing if the server was already started in this JVM. Otherwise it waits about two
        // seconds before the properties below are set.
        server.startServer();

        // The values set below do not confirm that the server is answering.
        if ( serverURLProperty != null ) {
            getProject().setProperty(serverURLProperty,server.getServerURL());
        }
        if ( cardManagerURLProperty != null ) {
            getProject().setProperty(
                    cardManagerURLProperty,
                    server.getCardManagerURL()
            );
        }
        if ( serverNameProperty != null ) {
            getProject().setProperty(
                    serverNameProperty,
                    server.getDisplayName()
                    );
        }
        if ( targetProperty != null ) {
            getProject().setProperty(
                    targetProperty,
                    server.isRi() ? "RI" : "RC"
            );
        }
        // Same scheme as the info task, but ant-contrib comes first and bcel is left out. For
        // example, home C:\jc gives
        // "C:\jc\lib\ant-contrib-1.0b3.jar;C:\jc\lib\commons-cli-1.0.jar;...".
        if (toolsClassPathProperty != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(new File(server.getJcdkHome(), "lib/ant-contrib-1.0b3.jar").getAbsolutePath());
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/commons-cli-1.0.jar").getAbsolutePath());
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/commons-codec-1.3.jar").getAbsolutePath());
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/commons-httpclient-3.0.jar").getAbsolutePath());
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/commons-logging-1.1.jar").getAbsolutePath());
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/tools.jar").getAbsolutePath());
            getProject().setProperty(toolsClassPathProperty,
                sb.toString()
            );
        }
    }
}
