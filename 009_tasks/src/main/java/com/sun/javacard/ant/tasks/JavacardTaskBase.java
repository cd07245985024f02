package com.sun.javacard.ant.tasks;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Commandline;

/* All the Javacard Tasks inherit from this class, so that
 * information common to all the tasks is specified here
 */

/* Note that this permits the reuse of the java task */

public abstract class JavacardTaskBase extends Java {

    /* These two variables must be set to the resource bundle name
       and the name of the class file to execute. */
    protected static final String bundleName =
    "com/sun/javacard/ant/tasks/MessagesBundle";
    /**
     * This suppresses both the printed disclaimer and, through setupCommonOptions, the tool's own
     * banner.
     */
    protected boolean noBanner = false;
    protected boolean version = false;
    
    /** The Resource Bundle that stores the error strings */
    protected static final ResourceBundle messages =
	PropertyResourceBundle.getBundle(bundleName);

    /**
     * The disclaimer goes to the standard output of the Ant JVM.
     */
    void printDisclaimer() {
        if(!noBanner){
		System.out.println(messages.getString("disclaimer.nosupport"));
        }
    }

    /**
     * Set to true if banner is required to be disabled
     * (Optional argument. default false) 
     */
    public void setNoBanner(boolean on){noBanner = on;}

    /**
     * Set to true if version is required
     * (Optional argument. default false) 
     */
    public void setVersion(boolean on){version = on;}

    /** Sets the common options for any task that are compatible. */
    public void setupCommonOptions() {

	// Arguments are appended in call order, so calling this method first puts these flags ahead of
	// the rest.
	if(noBanner){
		Commandline.Argument noBannerArg = createArg();	
		noBannerArg.setValue("-nobanner");
        }

	if(version){
		Commandline.Argument arg = createArg();	
		arg.setValue("-version");
	}
	
    }
}
