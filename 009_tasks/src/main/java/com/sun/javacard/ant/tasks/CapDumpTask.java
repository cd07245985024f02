package com.sun.javacard.ant.tasks;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Commandline;

/**
 * <br>
 * The <em>capdump</em> task wraps the
 * "com.sun.javacard.capdump.CapDump" program that is part of the Java
 * Card Development Kit.<br>
 * <br>
 * The attributes of the <em>capdump</em> task are -
 * <ul>
 *  <li><em>capFile</em> - specifies the input CAP file for capdump.</li>
 * </ul>
 */
public class CapDumpTask extends Java {

    /* These two variables must be set to the resource bundle name
       and the name of the class file to execute. */
    protected static final String bundleName =
    "com/sun/javacard/ant/tasks/MessagesBundle";
    
    /** The Resource Bundle that stores the error strings */
    protected static final ResourceBundle messages =
	PropertyResourceBundle.getBundle(bundleName);

    protected static final String className =
    "com.sun.javacard.capdump.CapDump";    

        
    protected String capName;

    /**
     * This always prints the disclaimer. Unlike JavacardTaskBase, this class has no nobanner
     * switch to suppress it.
     */
    void printDisclaimer() {
		System.out.println(messages.getString("disclaimer.nosupport"));
    }

    /**
     * Set the cap file name.
     * (Required argument) <br>
     *
     * @param capName input cap file for capdump
     */
    public void setCapFile(String capName) {
        this.capName = capName;
    }

    public void execute() throws BuildException {
		printDisclaimer();

	// The disclaimer has already been printed by this point, even when the required capFile is
	// missing and the build fails.
	if (capName == null) {
		throw new BuildException(messages.getString("capdump.nocapfile"));
	}
	// The CAP file name is the only argument passed to CapDump.
	Commandline.Argument arg = createArg();
        arg.setValue(capName);

	setClassname(className);
	// Forking makes executeJava return the child process exit status. Any nonzero status fails the
	// build.
	setFork(true);

	if (executeJava() != 0) {
		throw new BuildException(messages.getString("capdump.failure"));
	}
    }
}
