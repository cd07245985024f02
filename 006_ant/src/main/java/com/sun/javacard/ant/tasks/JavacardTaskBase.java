package com.sun.javacard.ant.tasks;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.apache.tools.ant.Project;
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
    /**
     * Set when a line the tool prints reports errors (a line starting "error:", or a nonzero
     * count such as "capdump: 1 error(s)."), for tools whose exit status does not show them.
     */
    protected boolean errorsFound = false;
    private static final Pattern ERROR_LINE = Pattern.compile("^error:|\\b[1-9][0-9]* error", Pattern.CASE_INSENSITIVE);

    /** The forked tool's standard output and error come here line by line. */
    @Override
    public void log(String msg, int msgLevel) {
        if (msgLevel <= Project.MSG_INFO && msg != null && ERROR_LINE.matcher(msg).find()) {
            errorsFound = true;
        }
        super.log(msg, msgLevel);
    }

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
