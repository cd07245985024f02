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
 * This class implements the converter task. It wraps the converter
 * Main class. It has parameters as follows
 * <ul>
 * <li><b>appletnameaid</b>	- specifies applet aid + classname</li>
 * <li><b>classdir</b> 	- The directory under which the applet and library classes can be found.</li>
 * <li><b>cap</b>	- If true, it builds CAP files.</li>
 * <li><b>configfile</b> 	- The config file for Converter. If this file is specified then all the other attrs are discarded.</li>
 * <li><b>debug</b> 	- If true, build the debug version of the CAP file(includes local variable tables.</li>
 * <li><b>exp</b> 	- If true, after linking the package, export all global tokens to a EXP file.</li>
 * <li><b>exportmap</b> 	- If true, generate the export map.</li>
 * <li><b>exportpath</b> - specifies import directories to customize the contents of the output CAP file.
 * 			 - can use the path element or refid to specify path</li>
 * <li><b>int</b>		- If true, build CAP files with support of int type.</li>
 * <li><b>jca</b>	- If true, build the JCA file for the linked CAP file.</li>
 * <li><b>mask</b>	- If true, passes the -mask option to the converter.</li>
 * <li><b>noverify</b>	- turn off bytecode verification (useful if you are developing byte-code optimizing tools and converting classes to Java Card).</li>
 * <li><b>nowarn</b>	- Turn off warnings.</li>
 * <li><b>outputdirectory</b> - The output directory for CAP file.</li>
 * <li><b>packagename</b>	- The Java package name corresponding to the Java Card applet package.</li>
 * <li><b>packageaid</b>	- The AID of the package.</li>
 * <li><b>majorminorversion</b>   - The version of this package</li>
 * </ul>
 **/
public class ConverterTask extends JavacardTaskBase {

    /**
     * This is the main class that execute() launches in a forked JVM.
     */
    private static final String Converter = "com.sun.javacard.converter.Main";

    protected String packageName, packageAID, majorminorVersion;
    protected ArrayList<AppletNameAID> applets;
    protected Path classDir, outputDir;
    protected boolean debug = false;
    protected boolean exportmap = false;
    protected Path exportPath;
    protected boolean intSupport = false;
    protected boolean mask = false;
    protected boolean noverify = false;
    protected boolean nowarn = false;
    /**
     * Each enabled flag adds its kind after a single shared -out option. If all three are false,
     * no -out is passed at all.
     */
    protected boolean outCAP = false, outJCA = false, outEXP = false;
    /* These bools are to insert the -out CAP/JCA/EXP depending upon
     * the outputs expected */
    protected boolean verbose = false;
    protected File configfile;
    /** Sets the Java package name corresponding to the Java Card
     * applet package.
     * (Required argument) */
    public void setPackageName(String packageName) {
    	this.packageName = packageName;
    }

    /** Sets the package AID */
    public void setPackageAID(String packageAid) {
    	this.packageAID = packageAid;
    }

    /** Sets the Major minor version for the CAP package */
    public void setMajorminorversion(String majorMinor) {
    	this.majorminorVersion = majorMinor;
    }

    /** Sets the Input class directory.
     * (Required argument) */
    public void setClassDir(Path classdir) {
    	this.classDir = classdir;
    }

    /** Sets the destination directory for the output files.
     * (Required argument) */
    public void setOutputDirectory(Path dir) {
    	this.outputDir = dir;
    }

    /** Set to true for generating debug CAP files.
     * (Optional argument. default false) */
    public void setDebug(boolean on) {
    	this.debug = on;
    }

    /** Set to true for generating the export map (map.xml)
     * (Optional argument. default false) */
    public void setExportmap(boolean on) {
    	this.exportmap = on;
    }

    /** Directories or Jar/Zip locations where the export files will be
     * looked up.  The absolute paths for all the directories and/or
     * files are specified using this element. Only Jar and Zip files
     * are allowed. Multiple jar/zip files can be included by
     * separating the paths by using the standard path separator for
     * this platform (':' for UNIX and ';' for Windows NT).
     * (Optional argument) */
    public void setExportPath(Path exportPath) {
    	// Repeated calls accumulate. Later paths are appended to the first one rather than
    	// replacing it.
    	if (this.exportPath == null) {
            this.exportPath = exportPath;
        } else {
            this.exportPath.append(exportPath);
        }
        return;
    }

    /** Create a nested &lt;exportpath&gt; path element. */
    public Path createExportpath() {
        // The path is created lazily, so nested exportpath elements, setExportPath and
        // setExportpathRef all feed the same Path.
        if (exportPath == null) {
            exportPath = new Path(getProject());
        }
        return this.exportPath.createPath();
    }

    /** Adds a Configured AppletNameAID to list of AppletNameAIDs*/
    public void addConfiguredAppletnameaid(AppletNameAID appletaid) {

        // Entries reporting isNull() are dropped. The list stays null until the first usable
        // entry, and null means no -applet options are passed.
        if (!appletaid.isNull()) {
            if (applets == null) {
                applets = new ArrayList<AppletNameAID>();
            }
            applets.add(appletaid);
        }
    }

    /** Set the reference to an exportpath defined elsewhere. */
    public void setExportpathRef(Reference r) {
        // The reference becomes a new nested element of exportPath, so it adds to any paths
        // already set instead of replacing them.
        createExportpath().setRefid(r);
    }

    /** Set to true if int types are supported in the input class files.
     * This flag enables int support even if absent in the
     * input packages. If int types are present in the input
     * packages and this option is set to false, then an error is
     * reported.
     * (Optional argument. default false) */
    public void setInt(boolean on) {
    	this.intSupport = on;
    }

    /** Set to true if you are developing byte-code rewriting models
     * or pre-processors that handle all type errors and wish to
     * bypass the converter's byte-code verifier. This flag disables
     * the type-checking performed by Converter. To prevent any type
     * errors, expect more ClassCastExceptions and NullPointerExceptions
     * than usual if you enable this flag.
     * (Optional argument. default false) */
    public void setNoverify(boolean on) {
    	this.noverify = on;
    }

    /** Set to true if warnings are to be disabled for this task.
     * (Optional argument. default false) */
    public void setNoWarn(boolean on) {
    	this.nowarn = on;
    }

    /** Set to true if mask is to be enabled for this task.
     * (Optional argument. default false) */
    public void setMask(boolean on) {
    	this.mask = on;
    }

    /** Set to true if cap files are to be generated
     * (Optional argument. default false) */
    public void setCap(boolean on) {
    	this.outCAP = on;
    }

    /** Set to true if jca files are to be generated
     * (Optional argument. default false) */
    public void setJca(boolean on) {
    	this.outJCA = on;
    }

    /** Set to true if exp files are to be generated
     * (Optional argument. default false) */
    public void setExp(boolean on) {
    	this.outEXP = on;
    }

    /** Set to true if verbose output is to be generated
     * (Optional argument. default false) */
    public void setVerbose(boolean on) {
    	this.verbose = on;
    }

    /** File that specifies the Import Properties file location, and
     * location of files. */
    public void setConfigfile(File config) {
    	this.configfile = config;
    }


    /** This is where all the work gets done */
    public void execute() throws BuildException {
	// The order of the createArg calls below is the order of the converter's command line.
	printDisclaimer();
        
    /* If the config file is specified, then ignore all the other
     parameters */
    if (this.configfile == null) {
        // -nobanner and -version are appended first, ahead of every other option.
        setupCommonOptions();
        // For example, cap and exp set to true give "-out CAP EXP": one -out followed by every
        // chosen kind.
        if (outCAP || outJCA || outEXP) {
            Commandline.Argument out = createArg();
            out.setValue("-out");
        }
        if (outCAP) {
            Commandline.Argument outputOption = createArg();
            outputOption.setValue("CAP");
        }
        if (outJCA) {
            Commandline.Argument outputOption = createArg();
            outputOption.setValue("JCA");
        }
        if (outEXP) {
            Commandline.Argument outputOption = createArg();
            outputOption.setValue("EXP");
        }

        // Each applet yields three arguments: -applet, its AID, then its class name. Applets
        // appear in the order their elements were added.
        if (applets != null) {
            ListIterator appletsiter = applets.listIterator();
            AppletNameAID temp;
            while (appletsiter.hasNext()) {
                temp = (AppletNameAID) appletsiter.next();
                Commandline.Argument applet = createArg();
                applet.setValue("-applet");
                Commandline.Argument appletaid = createArg();
                appletaid.setValue(temp.getAid());
                Commandline.Argument classname = createArg();
                classname.setValue(temp.getAppletname());
            }
        }
        if (classDir != null) {
            Commandline.Argument classdir = createArg();
            classdir.setValue("-classdir");
            // The local name shadows the field; this.classDir is the Path. setPath emits it as one
            // argument joined with the platform path separator.
            Commandline.Argument classDir = createArg();
            classDir.setPath(this.classDir);
        }

        if (this.outputDir != null) {
            Commandline.Argument d = createArg();
            d.setValue("-d");
            Commandline.Argument outputdir = createArg();
            outputdir.setPath(this.outputDir);
        }
        if (this.debug == true) {
            Commandline.Argument Debug = createArg();
            Debug.setValue("-debug");
        }
        if (exportmap == true) {
            Commandline.Argument Exportmap = createArg();
            Exportmap.setValue("-exportmap");
        }
        // All collected export paths, whether from attributes, nested elements or references, go
        // out as one joined argument.
        if (exportPath != null) {
            Commandline.Argument exportpath = createArg();
            exportpath.setValue("-exportpath");
            Commandline.Argument exportpathdir = createArg();
            exportpathdir.setPath(exportPath);
        }
        if (intSupport == true) {
            Commandline.Argument intsupport = createArg();
            intsupport.setValue("-i");
        }
        if (mask == true) {
            Commandline.Argument mmask = createArg();
            mmask.setValue("-mask");
        }
        if (noverify == true) {
            Commandline.Argument nnoverify = createArg();
            nnoverify.setValue("-noverify");
        }
        if (nowarn == true) {
            Commandline.Argument nowarn = createArg();
            nowarn.setValue("-nowarn");
        }
        if (verbose == true) {
            Commandline.Argument verbose = createArg();
            verbose.setValue("-verbose");
        }
        // These checks run after the options above have already been appended. A missing value
        // still fails the build before the converter runs.
        if (packageName == null) {
            throw new BuildException(messages.getString(
                    "converter.noPackageName"));
        }
        if (packageAID == null) {
            throw new BuildException(messages.getString(
                    "converter.noPackageAID"));
        }
        if (majorminorVersion == null) {
            throw new BuildException(messages.getString(
                    "converter.noVersionNumber"));
        }
        /* Package name, Aid AND version string are mandatory arguments;
        So add them at the end.*/
        Commandline.Argument packagename = createArg();
        // The positional arguments must come last, in this order: package name, package AID,
        // version.
        packagename.setValue(this.packageName);
        Commandline.Argument packageaid = createArg();
        packageaid.setValue(this.packageAID);
        Commandline.Argument majorminorversion = createArg();
        majorminorversion.setValue(this.majorminorVersion);

    } else {
        // With a config file, only -config reaches the converter (it has no -target option). Every
        // other attribute is ignored; nobanner still governs the printed disclaimer.
        Commandline.Argument configfile = createArg();
            configfile.setValue("-config");
            Commandline.Argument filename = createArg();
            // The absolute path keeps the file resolvable independently of the forked process's
            // working directory.
            filename.setValue(this.configfile.getAbsolutePath());
    }
    setClassname(Converter);
	// Forking makes executeJava return the converter's exit status. Any nonzero value becomes a
	// BuildException.
	setFork(true);
	if (executeJava() != 0) {
	    throw new BuildException(messages.getString("converter.ErrorReturned"));
	}
    }
}
