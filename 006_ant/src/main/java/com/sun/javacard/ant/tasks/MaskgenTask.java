package com.sun.javacard.ant.tasks;

import com.sun.javacard.ant.types.JCAInputFile;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Commandline;

/**
 * Description of parameters : <- required, optional ┤ (exclusive)
 * * command line | ant task attribute (use) | ant task resource collection <-?
 * *--------------|-----------------------|----------------
 * * None Static Main class name is "com.sun.javacard.jcasm.mask.Main"
 * *--------------|-----------------------|----------------
 * * -c | configFile (?) | None
 * * -debuginfo | debugInfo (?) | None
 * * -16bit | mem32BitFlag (<-?) | None
 * * -32bit | mem32BitFlag (<-?) | None
 * * -o | outFileName (?) | None
 * * (<-) | generator (<-) | None
 * * (<-) | None | (<- 1-to-N) inputJCAFileNameList (com.sun.javacard.ant.types.JCAInputFile)
 * *--------------|-----------------------|----------------
 *
 */
public class MaskgenTask extends JavacardTaskBase {

    /**
     * The main class that does the work. This value is also added as value into
     * super Java task.
     */
    protected final static String className = "com.sun.javacard.jcasm.mask.Main";
    /**
     * Config file containing card capabilities info.
     */
    protected String configFileName;
    /**
     * Use 32-bit memory references; 16-bit otherwise. Default is 32-bit.
     */
    protected boolean mem32BitFlag = true;
    /**
     * Output generated binary file.
     */
    protected String outFileName;
    /**
     * Name of the mask generator class to be used.
     */
    protected String generator;
    /**
     * Should debug info in the binary be generated. Default is no debug info.
     */
    protected boolean debugInfo;
    /**
     * A list of JCA input file names.
     */
    protected ArrayList<JCAInputFile> inputJCAs = new ArrayList<JCAInputFile>();

    public void setConfigFile(String configName) {
        this.configFileName = configName;
    }

    public void setOutFile(String outFileName) {
        this.outFileName = outFileName;
    }

    /**
     * Only exactly 32 selects 32-bit. 16, 64 or any other value selects 16-bit.
     */
    public void setMemRefSize(int memRefSize) {
        if (memRefSize == 32) {
            this.mem32BitFlag = true;
        } else {
            this.mem32BitFlag = false;
        }
    }

    public void setDebugInfo(boolean on) {
        debugInfo = on;
    }

    public void setGenerator(String generator) {
        this.generator = generator;
    }

    /**
     * Null entries are skipped. Files keep the order they were added in, and that is their order
     * on the command line.
     */
    public void addJCAInputFile(JCAInputFile inputFile) {
        if (inputFile != null) {
            this.inputJCAs.add(inputFile);
        }
    }

    /**
     * Execute the ant task.
     *
     * @throws org.apache.tools.ant.BuildException
     */
    public void execute() throws BuildException {
        // Arguments are appended in a fixed order: -c, -debuginfo, -32bit or -16bit, -o, the
        // generator, then each JCA file.
        printDisclaimer();
        if (configFileName != null) {
            Commandline.Argument configFileFlag = createArg();
            configFileFlag.setValue("-c");
            Commandline.Argument configFileArg = createArg();
            configFileArg.setValue(configFileName);
        }

        if (debugInfo) {
            Commandline.Argument debugInfoFlag = createArg();
            debugInfoFlag.setValue("-debuginfo");
        }

        // One of the two size flags is always passed, -32bit by default.
        if (mem32BitFlag) {
            Commandline.Argument memRefSizeArg = createArg();
            memRefSizeArg.setValue("-32bit");
        } else {
            Commandline.Argument memRefSizeArg = createArg();
            memRefSizeArg.setValue("-16bit");
        }

        if (outFileName != null) {
            Commandline.Argument outFileNameFlag = createArg();
            outFileNameFlag.setValue("-o");
            Commandline.Argument outFileNameArg = createArg();
            outFileNameArg.setValue(outFileName);
        }

        // Checked after the earlier options are appended. The failure still stops the build, so
        // those arguments are never used.
        if (generator == null) {
            throw new BuildException( messages.getString("maskgen.nogenerator") );
        }
        Commandline.Argument generatorArg = createArg();
        generatorArg.setValue(generator);

        // At least one JCA file is required.
        if (this.inputJCAs.size() == 0) {
            throw new BuildException( messages.getString("maskgen.nojcas") );
        } else {
            ListIterator jcasItr = inputJCAs.listIterator();

            while (jcasItr.hasNext()) {
                JCAInputFile jcaInputName = (JCAInputFile) jcasItr.next();
                Commandline.Argument jcaInputFileArg = createArg();
                jcaInputFileArg.setValue(jcaInputName.getInputFileName());
            }
        }

        // Forking runs the mask generator in its own JVM, with the class name set just before
        // running.
        setClassname(className);
        setFork(true);

        // executeJava returns the exit code, and any nonzero code fails the build.
        if (executeJava() != 0) {
            throw new BuildException( messages.getString("maskgen.failure") );
        }
    }
}
