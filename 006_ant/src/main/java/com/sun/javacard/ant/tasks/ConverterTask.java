/*
 * Drives the Java Card converter from Ant: setters collect package identity, paths, applet entries
 * and switches, and execute turns them into the converter's command line before running it. When a
 * config file is set, execute passes only -config with its absolute path, plus a -target taken
 * from the JC_TARGET_PLATFORM environment variable, and every other attribute is ignored.
 * Otherwise it appends common options, then each enabled flag with its value, and finally the
 * package name, AID and version as the last three arguments. A nonzero exit code or recorded
 * errors fail the build.
 */
package com.sun.javacard.ant.tasks;

import com.sun.javacard.ant.types.AppletNameAID;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

public class ConverterTask  extends JavacardTaskBase {
    private static final String Converter = "com.sun.javacard.converter.Main";
    protected String packageName;
    protected String packageAID;
    protected String majorminorVersion;
    /**
     * Stays null until the first non-empty appletnameaid is added, so execute tests for null
     * rather than for an empty list.
     */
    protected ArrayList<AppletNameAID> applets = null;
    protected Path classDir;
    protected Path outputDir;
    protected boolean debug = false;
    protected boolean exportmap = false;
    /**
     * Built up across setExportPath, createExportpath and setExportpathRef; each adds to the same
     * Path rather than replacing it.
     */
    protected Path exportPath;
    protected String targetPlatform = null;
    protected boolean intSupport = false;
    protected boolean mask = false;
    protected boolean noverify = false;
    protected boolean nowarn = false;
    protected boolean outCAP = false;
    protected boolean outJCA = false;
    protected boolean outEXP = false;
    protected boolean verbose = false;
    protected File configfile;

    public ConverterTask(){ 
    }

    // sets the package name passed to the converter
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    // sets the package aid passed to the converter
    public void setPackageAID(String packageAid) {
        this.packageAID = packageAid;
    }

    // sets the package version number passed to the converter
    public void setMajorminorversion(String majorMinor) {
        this.majorminorVersion = majorMinor;
    }
    
    // sets the directory for the class files
    public void setClassDir(Path classdir) {
        classDir  = classdir;
    }

    public void setOutputDirectory(Path dir) {
        outputDir = dir;
    }

    public void setDebug(boolean on) { 
        debug = on;
    }

    public void setExportmap(boolean on) {
        exportmap = on;
    }

    public void setTarget(String target) {
        targetPlatform = target;
    }

    /**
     * The first call stores the given Path itself; later calls append their elements to it, so
     * repeated export paths accumulate.
     */
    public void setExportPath(Path exportPath) {
        if(this.exportPath == null) {
            this.exportPath = exportPath;
        } else {
            this.exportPath.append(exportPath);
        }
    }

    /**
     * Creates the owning Path on first use and returns a new nested element of it, which Ant fills
     * from a nested exportpath element.
     */
    public Path createExportpath() {
        if (exportPath  == null) {
            exportPath = new Path(getProject());
        }
        return exportPath.createPath();
    }

    /**
     * Entries for which isNull reports true are dropped, so they never produce an -applet
     * argument.
     */
    public void addConfiguredAppletnameaid(AppletNameAID appletaid) {
        if (!appletaid.isNull()) {
            if (applets == null) {
                applets = new ArrayList<AppletNameAID>();
            }
            applets.add(appletaid);
        }
    }

    /**
     * The reference becomes a nested element of exportPath, so it adds to any paths already set
     * instead of replacing them.
     */
    public void setExportpathRef(Reference r) {
        createExportpath().setRefid(r);
    }

    public void setInt(boolean on) {
        intSupport = on;
    }
    
    public void setMask(boolean on) { 
        mask = on;
    }

    public void setNoverify(boolean on) {
        noverify = on;
    }

    public void setNoWarn(boolean on) {
        nowarn = on;
    }
    
    public void setCap(boolean on) {
        outCAP = on;
    }
    
    public void setJca(boolean on) {
        outJCA = on;
    }

    public void setExp(boolean on) {
        outEXP = on;
    }

    public void setVerbose(boolean on) {
        verbose = on;
    }

    public void setConfigfile(File config) {
        configfile  = config;
    }
    public void execute () throws BuildException{  // Ant method

        printDisclaimer();
        
        if(configfile != null) {
            // This local shadows the field, hence this.configfile below for the file itself.
            Commandline.Argument configfile = createArg();
            configfile.setValue("-config");
            
            Commandline.Argument filename = createArg();
            filename.setValue(this.configfile.getAbsolutePath());
            
            // The target attribute is not consulted in this branch; only the environment variable
            // supplies -target.
            if (System.getenv("JC_TARGET_PLATFORM") != null) {
                Commandline.Argument target = createArg();
                target.setValue("-target");
                
                Commandline.Argument targetVal = createArg();
                targetVal.setValue(System.getenv("JC_TARGET_PLATFORM"));;
            }
        } else {
            // Common options come first on the command line, ahead of every converter-specific
            // flag.
            super.setupCommonOptions();

            // A single -out is followed by one token per enabled format in the order CAP, JCA,
            // EXP; for example, cap and exp set give -out CAP EXP.
            if (outCAP || outJCA || outEXP) {
                Commandline.Argument out = createArg();
                out.setValue ("-out");
            }

            if (outCAP) {
                Commandline.Argument outputOption = createArg();
                outputOption.setValue ("CAP");
            }

            if (outJCA) {
                Commandline.Argument outputOption = createArg();
                outputOption.setValue ("JCA");
            }

            if (outEXP) {
                Commandline.Argument outputOption = createArg();
                outputOption.setValue ("EXP");
            }
        
            // dealing with applet
            if (applets != null) {
                // Each applet adds three arguments, -applet, its AID, then its class name, in the
                // order the entries were added.
                ListIterator appletsiter = applets.listIterator();
                while (appletsiter.hasNext()) {
                    AppletNameAID temp = (AppletNameAID) appletsiter.next();
                    Commandline.Argument applet = createArg();
                    applet.setValue("-applet");

                    Commandline.Argument  appletaid = createArg();
                    appletaid.setValue(temp.getAid());

                    Commandline.Argument classname = createArg();
                    classname.setValue(temp.getAppletname());
                }
            }

            // dealing with classdir
            if (classDir != null) {
                Commandline.Argument classdir = createArg();
                classdir.setValue("-classdir");

                // setPath joins the Path elements with the platform separator into one argument.
                Commandline.Argument classDir = createArg();
                classDir.setPath(this.classDir);
            }

            // dealing with output directory
            if (outputDir != null) {
                Commandline.Argument  d = createArg();
                d.setValue("-d");
            
                Commandline.Argument outputdir = createArg();
                outputdir.setPath(outputDir);
            }
        
            // handling debug flag
            if (debug) {
                Commandline.Argument Debug = createArg();
                Debug.setValue("-debug");
            }

            // handling exportmap flag
            if (exportmap) {
                Commandline.Argument Exportmap = createArg();
                Exportmap.setValue("-exportmap");
            }


            // exportPath is non-null once any of its three setters has run, even if only an empty
            // nested path was created.
            if (exportPath != null) {
                Commandline.Argument exportpath = createArg();
                exportpath.setValue("-exportpath");
            
                Commandline.Argument exportpathdir = createArg();
                exportpathdir.setPath(exportPath);
            }

            // handling  i flag
            if (intSupport) {
                Commandline.Argument intsupport = createArg();
                intsupport.setValue("-i");
            }

            // handling mask flag
            if (mask) {
                Commandline.Argument mmask = createArg();
                mmask.setValue("-mask");
            }


            // handling noverify flag
            if (noverify) {
                Commandline.Argument nnoverify  = createArg();
                nnoverify.setValue("-noverify");
            }

            if (this.nowarn) {
                Commandline.Argument nowarn = createArg();
                nowarn.setValue("-nowarn");
            }

            if (this.verbose) {
                Commandline.Argument verbose  = createArg();
                verbose.setValue("-verbose");
            }

            // dealing with the target 
            if ((targetPlatform != null) || (System.getenv("JC_TARGET_PLATFORM") != null)){
                Commandline.Argument claTargetName = createArg();
                claTargetName.setValue("-target");

                Commandline.Argument claTargetVal = createArg();

                if (targetPlatform != null) {
                    claTargetVal.setValue(targetPlatform);
                } else { 
                    claTargetVal.setValue(System.getenv("JC_TARGET_PLATFORM"));
                }
            }

            // These checks run after the optional arguments are built but before executeJava, so a
            // missing package name, AID or version fails the build without running the converter.
            if (packageName == null) {
                throw new BuildException(messages.getString("converter.noPackageName"));
            }
        
            if (packageAID == null) {
                throw new BuildException(messages.getString("converter.noPackageAID"));
            }
        
            if (majorminorVersion == null) {
                throw new BuildException(messages.getString("converter.noVersionNumber"));
            }

            // Package name, AID and version go last, in this order, as positional arguments after
            // every flag.
            Commandline.Argument packagename = createArg();
            packagename.setValue(packageName);

            Commandline.Argument packageaid = createArg();
            packageaid.setValue(packageAID);

            Commandline.Argument majorminorversion = createArg();
            majorminorversion.setValue(majorminorVersion);
        }

        setClassname (Converter);

        if ((executeJava() != 0) || (errorsFound)) {
            throw new BuildException(messages.getString("converter.ErrorReturned"));
        }

    }
}
