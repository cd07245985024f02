package com.sun.javacard.ant.tasks;

import com.sun.javacard.ant.types.AppletNameAID;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * This is the Converter Task for the Ant Build tool. It is used to Convert
 * class files to a javacard executable (either .cap or .jca/.exp pair). </br>
 * Set attributes, nested elements and their subattributes to set values that
 * correspond to the following elements in order to set arguments for the
 * Converter task.
 */

public class ConverterTask extends JavacardTaskBase {
    
    /**
     * Fully qualified main class of the converter; execute() passes it to setClassname before
     * running.
     */
    private final static String Converter = "com.sun.javacard.converter.Main";
    protected String packageName;
    protected String packageAID;
    protected String majorminorVersion;
    protected ArrayList<AppletNameAID> applets;
    protected Path classDir;
    protected Path outputDir;
    protected boolean debug = false;
    protected boolean exportmap = false;
    protected Path exportPath;
    protected String targetPlatform = null;
    protected String enablePreview = null;
    protected boolean intSupport = false; // implies no support
    protected boolean mask = false;
    protected boolean noverify = false;
    protected boolean nowarn = false;
    protected boolean outCAP = false;
    protected boolean outJCA = false;
    protected boolean outEXP = false;
    protected boolean verbose = false;
    protected File configfile;

    /**
     * Sets the package name of the project
     * 
     * @param packageName
     *            - the name of the package to set
     */
    public void setPackageName(String packageName){
        this.packageName = packageName;
    }

    /**
     * Sets the package AID of the project
     * 
     * @param packageAid
     *            - the AID string of the package to set
     */
    public void setPackageAID(String packageAid){
        packageAID = packageAid;
    }

    /**
     * Sets the version number of the project in the form of "major.minor"
     * 
     * @param majorMinor
     *            - the version string of the package/project in the form
     *            "major.minor"
     */
    public void setMajorminorversion(String majorMinor){
        majorminorVersion = majorMinor;
    }

    /**
     * Sets the location of the Class files in the form of the -classdir option.
     * 
     * @param classdir
     *            - the path to the directory where the project class files are
     *            stored
     */
    public void setClassDir(Path classdir){
        classDir = classdir;
    }

    /**
     * Sets the Output Directory to store output files (i.e. .cap, .jca, .exp
     * files)
     * 
     * @param dir
     *            - the path to the ouput directory
     */
    public void setOutputDirectory(Path dir){
        outputDir = dir;
    }

    /**
     * Sets the debug flag
     * 
     * @param on
     *            - the debug flag
     */
    public void setDebug(boolean on){
        debug = on;
    }

    /**
     * Enables converter exportmap
     * 
     * @param on
     *            - the exportmap flag
     */
    public void setExportmap(boolean on){
        exportmap = on;
    }

    /**
     * Sets target device. An alternative to the env variable JC_TARGET_PLATFORM
     *
     * @param target
     *               - target device/platform
     */
    public void setTarget(String target) {
        this.targetPlatform = target;
    }

    public void setEnablePreview(String enablePreview) {
        this.enablePreview = enablePreview;
    }

    /**
     * Sets the exportpath by appending a path to it or creating one if it does
     * not exist
     * 
     * @param exportPath
     *            - the exportpath to set
     */
    public void setExportPath(Path exportPath){
        // The first call stores the given Path as is. Later calls append to it, so several
        // exportpath attributes add up instead of replacing each other.
        if (this.exportPath == null) {
            this.exportPath = exportPath;
        } else {
            this.exportPath.append(exportPath);
        }
    }

    /**
     * Called by Ant during processing a buildfile to create exportpath child
     * element. Creates the exportpath if it does not exist yet and returns a
     * new nested path element of it.
     * 
     * @return the nested path element added to the exportpath.
     */
    public Path createExportpath(){
        // The export path is created on first use, so attribute setters, nested elements and
        // references can be mixed in any order.
        if (exportPath == null){
            exportPath = new Path(getProject());
        }
        return exportPath.createPath();
    }

    /**
     * 
     * <p>
     * Adds the AppletNameAID object to the applets array list.
     * 
     * There is a specific naming convention necessary to be a Nested Element.
     * Normally (with an attribute) it is root + attribute name. Since the
     * Nested Element is a class we put in effect root + the class name without
     * the props.Task/Attribute part and with the first letter made lowercase.
     * Upon start of the task, Ant will check the Task for a method with this
     * name and build that type of NestedElement.
     * 
     * <p>
     * The addConfigured method is called once the nested element is fully
     * configured. Elements without values are ignored; the others are tracked
     * via arrayList.
     * 
     * @param appletaid
     *            - the AppletNameAID pair to be added to the applets arrayList
     * 
     */
    public void addConfiguredAppletnameaid(AppletNameAID appletaid){
        // Elements for which isNull() is true are dropped. When no element survives, applets stays
        // null and execute() adds no -applet options.
        if (!appletaid.isNull()) {
            if (applets == null){
                applets = new ArrayList<AppletNameAID>();
            }
            applets.add(appletaid);
        }
    }

    /**
     * The reference is attached to a new nested path element. This keeps any entries that were
     * already added rather than replacing the whole export path.
     */
    public void setExportpathRef(Reference r){
        createExportpath().setRefid(r);
    }

    /**
     * Sets the converter -i flag
     * 
     * @param on
     *            - the value of int support
     */
    public void setInt(boolean on){
        intSupport = on;
    }

    /**
     * Sets the mask flag
     * 
     * @param on
     *            - the value of mask
     */
    public void setMask(boolean on){
        mask = on;
    }

    /**
     * Sets the no verify flag
     * 
     * @param on
     *            - the value of no verify
     */
    public void setNoverify(boolean on){
        noverify = on;
    }

    /**
     * Sets the no warn flag
     * 
     * @param on
     *            - the value of no warn
     */
    public void setNoWarn(boolean on){
        nowarn = on;
    }

    /**
     * Sets the output of a .cap file
     * 
     * @param on
     *            - the value of output .cap files
     */
    public void setCap(boolean on){
        outCAP = on;
    }

    /**
     * Sets the output of a .jca file
     * 
     * @param on
     *            - the value of output .jca files
     */
    public void setJca(boolean on){
        outJCA = on;
    }

    /**
     * Sets the output of a .exp file
     * 
     * @param on
     *            - the value of output .exp files
     */
    public void setExp(boolean on){
        outEXP = on;
    }

    /**
     * Sets the verbose flag
     * 
     * @param on
     *            - the value of verbose
     */
    public void setVerbose(boolean on){
        verbose = on;
    }

    /**
     * Sets the configfile property
     * @param config
     *          -File containing the config file
     */
    public void setConfigfile(File config){
        configfile = config;
    }

    /**
     * Executes the Application Converter
     * 
     * @throws BuildException from Ant
     */
    @Override
    public void execute() throws BuildException{
        // The disclaimer is printed in both branches, before any argument is built.
        printDisclaimer();
        // A config file replaces every per-field option. None of the attributes below, and not
        // setupCommonOptions, affect the command line in that case.
        if(configfile==null){
        super.setupCommonOptions();
            /*
         * The -out option is followed by the output types CAP, JCA, EXP
         */
            if (outCAP || outJCA || outEXP){
                Commandline.Argument out = createArg();
                out.setValue("-out");
            }
            if (outCAP){
                Commandline.Argument outputOption = createArg();
                outputOption.setValue("CAP");
            }
            if (outJCA){
                Commandline.Argument outputOption = createArg();
                outputOption.setValue("JCA");
            }
            if (outEXP){
                Commandline.Argument outputOption = createArg();
                outputOption.setValue("EXP");
            }
             /*
             * cycle through each applet set AppletName and ID
             */
            if (applets != null){
                // Each applet adds three arguments in this order: "-applet", its AID, its class
                // name. Applets keep the order in which their nested elements were configured.
                ListIterator<AppletNameAID> appletsiter = applets.listIterator();
                AppletNameAID temp;
                while (appletsiter.hasNext()){
                    temp = appletsiter.next();
                    Commandline.Argument applet = createArg();
                    applet.setValue("-applet");
                    Commandline.Argument appletaid = createArg();
                    appletaid.setValue(temp.getAid());
                    Commandline.Argument classname = createArg();
                    classname.setValue(temp.getAppletname());
                }
            }
            /*
             * Set Converter classes directory from Ant setting if present
             */
            if (this.classDir != null){
                Commandline.Argument classdir = createArg();
                classdir.setValue("-classdir");
                Commandline.Argument classDir = createArg();
                // setPath passes the Ant Path as a single platform path string.
                classDir.setPath(this.classDir);
            }
            /*
             * Set output directory from Ant setting if present
             */
            if (outputDir != null){
                Commandline.Argument d = createArg();
                d.setValue("-d");
                Commandline.Argument outputdir = createArg();
                outputdir.setPath(outputDir);
            }
            /*
             * Set debug flag if necessary
             */
            if (debug){
                Commandline.Argument Debug = createArg();
                Debug.setValue("-debug");
            }
            /*
             * Set exportmap if necessary
             */
            if (exportmap){
                Commandline.Argument Exportmap = createArg();
                Exportmap.setValue("-exportmap");
            }
            /*
             * Set the exportpath for the export files if necessary
             */
            if (exportPath != null){
                Commandline.Argument exportpath = createArg();
                exportpath.setValue("-exportpath");
                Commandline.Argument exportpathdir = createArg();
                exportpathdir.setPath(exportPath);
            }
            /*
             * Set int support if necessary
             */
            if (intSupport){
                Commandline.Argument intsupport = createArg();
                intsupport.setValue("-i");
            }
            /*
             * Set mask from Ant settings if present
             */
            if (mask){
                Commandline.Argument mmask = createArg();
                mmask.setValue("-mask");
            }
            /*
             * Set no verify if necessary
             */
            if (noverify){
                Commandline.Argument nnoverify = createArg();
                nnoverify.setValue("-noverify");
            }
            /*
             * Set no warn if necessary
             */
            if (nowarn){
                Commandline.Argument nowarn = createArg();
                nowarn.setValue("-nowarn");
            }
            /*
             * Set verbose if necessary
             */
            if (verbose){
                Commandline.Argument verbose = createArg();
                verbose.setValue("-verbose");
            }

          /*
           * Set target device if necessary
           */
            if (this.targetPlatform != null || System.getenv("JC_TARGET_PLATFORM")!=null){
                Commandline.Argument claTargetName = createArg();
                claTargetName.setValue("-target");
                Commandline.Argument claTargetVal = createArg();
                if(this.targetPlatform != null){
                    claTargetVal.setValue(this.targetPlatform);
                }else{
                    claTargetVal.setValue(System.getenv("JC_TARGET_PLATFORM"));
                }
            }
            // A null value or "false" omits the option. "true" emits -enable-preview alone. Any
            // other string is also passed as the argument that follows the flag.
            if (this.enablePreview != null && !this.enablePreview.equals("false")){
                Commandline.Argument claEnablePreview = createArg();
                claEnablePreview.setValue("-enable-preview");
                if(!this.enablePreview.equals("true")){
                  Commandline.Argument claEnablePreviewVal = createArg();
                  claEnablePreviewVal.setValue(this.enablePreview);
                }
            }
            /*
             * Package name, package AID and version must be set
             */
            if (packageName == null){
                throw new BuildException(
                    messages.getString("converter.noPackageName"));
            }
            if (packageAID == null){
                throw new BuildException(
                    messages.getString("converter.noPackageAID"));
            }
            if (majorminorVersion == null) {
                throw new BuildException(
                     messages.getString("converter.noVersionNumber"));
            }
            /*
             * Package Name and AID are required
             */
            Commandline.Argument packagename = createArg();
            packagename.setValue(packageName);
            Commandline.Argument packageaid = createArg();
            packageaid.setValue(packageAID);
            /*
             * Version numbers are required as well
             */
            Commandline.Argument majorminorversion = createArg();
            majorminorversion.setValue(majorminorVersion);
        }else{
            /*
            * The user set the config file, so instead of the field by field
            * arg list only -config with the config file is passed.
            */
            Commandline.Argument configfile = createArg();
            configfile.setValue("-config");
            Commandline.Argument filename = createArg();
            // The absolute path is used so that a relative file name is resolved against the
            // current working directory now, not wherever the converter later runs.
            filename.setValue(this.configfile.getAbsolutePath());
            /*
             * Set target device if necessary
             */
            if (System.getenv("JC_TARGET_PLATFORM")!=null){
                Commandline.Argument target = createArg();
                target.setValue("-target");
                Commandline.Argument targetVal = createArg();
                targetVal.setValue(System.getenv("JC_TARGET_PLATFORM"));
            }

        }
        /*
         * Set the classname and execute the java function
         */
        setClassname(Converter);
        /*
         * Set the integer value from the executed run and test it later
         */
        int exitValue = executeJava();
        /*
         * If the exitValue is not 0 , we had a problem. or if errorsFound is
         * true.
         * throws and error report.
         */
        if (exitValue != 0 || errorsFound != false){
            throw new BuildException(
                messages.getString("converter.ErrorReturned"));
        }
    }
}
