package com.sun.javacard.ant.tasks;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Commandline;

/**
 * Abstract base class for Java Card support tasks.
 */
public abstract class JavacardTaskBase extends Java {

    /* Resource bundle */
    protected final static String bundleName = "com/sun/javacard/ant/tasks/MessagesBundle";
    protected boolean noBanner = false;
    protected boolean version = false;
    /**
     * Loaded when the class initializes, so a missing bundle makes every subclass fail to load.
     */
    protected static ResourceBundle messages = PropertyResourceBundle.getBundle(bundleName);

    void printDisclaimer() {
        // The same flag also adds -nobanner in setupCommonOptions.
        if (!noBanner) {
            System.out.println( messages.getString("disclaimer.nosupport") );
        }
    }

    public void setNoBanner(boolean on) {
        noBanner = on;
    }

    public void setVersion(boolean on) {
        version = on;
    }

    /**
     * Appends to the Java argument list, so it must run before the program executes. -nobanner
     * comes before -version.
     */
    public void setupCommonOptions() {
        if (noBanner) {
            Commandline.Argument noBannerArg = createArg();

            noBannerArg.setValue("-nobanner");
        }
        if (version) {
            Commandline.Argument arg = createArg();
            arg.setValue("-version");
        }
    }
}
