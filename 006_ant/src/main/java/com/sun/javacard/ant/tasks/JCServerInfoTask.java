package com.sun.javacard.ant.tasks;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An ant task to query the development JavaCard server which is installed
 * locally.
 *
 * Properties that may be set or overwritten:
 * ident serverURLProperty The property which will receive the server URL
 * ident cardManagerURLProperty The property which will receive the URL of the card manager
 * ident contactedPortProperty The property which will receive the contacted port to which applet is installed
 * ident contactlessPortProperty The property which will receive the contactless port to which applet is installed
 * ident targetProperty the property which will receive the build target (RI or RC)
 */
public class JCServerInfoTask extends Task {

    /**
     * serverId is accepted as an attribute, but execute() does not read it.
     */
    private String serverId;
    private String serverURLProperty;
    private String cardManagerURLProperty;
    private String targetProperty;
    private String toolsClassPathProperty;
    private String contactedPortProperty;
    private String contactlessPortProperty;
    private String serverNameProperty;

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

    public void setContactedPortProperty(String contactedPortProperty) {
        this.contactedPortProperty = contactedPortProperty;
    }

    public void setContactlessPortProperty(String contactlessPortProperty) {
        this.contactlessPortProperty = contactlessPortProperty;
    }

    public void setTargetProperty(String targetProperty) {
        this.targetProperty = targetProperty;
    }

    public void setToolsClassPathProperty(String propertyName) {
        this.toolsClassPathProperty = propertyName;
    }

    /**
     * Invoke the ant task - set the configuration properties if a
     * JavaCard server is configured.
     *
     * @throws org.apache.tools.ant.BuildException if JC_CONNECTED_HOME is not
     * set or does not point to a directory.
     */
    public void execute() throws BuildException {
        // getServer() is overridable, so a subclass can supply another server. This task only
        // reads values and never starts the server.
        JavaCardServer server = getServer();
        // Only the home directory is checked here. cjcre.exe is not required, unlike in the start
        // task.
        if (server.getJcdkHome() == null) {
            throw new  BuildException("JC_CONNECTED_HOME is not set/correct");
        }
        // Project.setProperty overwrites an existing non-user property of the same name, so each
        // run sets these values again.
        if ( serverURLProperty != null ) {
            getProject().setProperty(serverURLProperty,server.getServerURL());
        }
        if ( cardManagerURLProperty != null ) {
            getProject().setProperty(
                    cardManagerURLProperty,
                    server.getCardManagerURL()
            );
        }
        // The port values are fixed strings and do not come from the server object.
        if ( contactedPortProperty != null ) {
            getProject().setProperty(
                    contactedPortProperty,
                    "9025"
            );
        }
        if ( contactlessPortProperty != null ) {
            getProject().setProperty(
                    contactlessPortProperty,
                    "9026"
            );
        }
        if ( serverNameProperty != null ) {
            getProject().setProperty(
                    serverNameProperty,
                    server.getDisplayName()
                    );
        }
        // Any false result from isRi() yields "RC".
        if ( targetProperty != null ) {
            getProject().setProperty(
                    targetProperty,
                    server.isRi() ? "RI" : "RC"
            );
        }
        // Absolute paths joined by the platform path separator, tools.jar first. With home C:\jc
        // on Windows the value starts "C:\jc\lib\tools.jar;C:\jc\lib\commons-cli-1.0.jar". No
        // check is made that the jars exist.
        if (toolsClassPathProperty != null) {
            StringBuffer sb = new StringBuffer();
            sb.append( new File(server.getJcdkHome(), "lib/tools.jar").getAbsolutePath() );
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/commons-cli-1.0.jar").getAbsolutePath());
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/commons-codec-1.3.jar").getAbsolutePath());
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/commons-httpclient-3.0.jar").getAbsolutePath());
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/commons-logging-1.1.jar").getAbsolutePath());
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/bcel-5.2.jar").getAbsolutePath());
            sb.append(File.pathSeparator);
            sb.append(new File(server.getJcdkHome(), "lib/ant-contrib-1.0b3.jar").getAbsolutePath());
            getProject().setProperty(toolsClassPathProperty,
                sb.toString()
            );
        }
    }

    /**
     * Return a JavaCardServer instance to use.
     * @return the JavaCardServer
     */
    protected JavaCardServer getServer()
        throws BuildException
    {
        // Returns the shared instance, so state such as the running flag is common to every task
        // in the same JVM.
        return JavaCardServer.getServer();
    }
}
