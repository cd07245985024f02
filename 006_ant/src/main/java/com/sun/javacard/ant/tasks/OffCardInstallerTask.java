package com.sun.javacard.ant.tasks;

import java.lang.reflect.Method;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.types.CommandlineJava;
import org.apache.tools.ant.types.Path;

/**
 * Description of parameters : <- required, ? optional, ┤ (exclusive)
 * * command line | ant task attribute (use) | ant task resource collection <-?
 * *--------------|-----------------------|----------------
 * * (<-) | port (<-) | None
 * * (<-) | command (<-) | None
 * * -t | appType (?) | None
 * * -s | sigFile (?) | None
 * * (<-load) | inputJarFile(<-load) | None
 * * -a | aid (?) | None
 * * -i | appURI (?) | None
 * * -v | verbose (?) | None
 * * -u | userName (?) | None
 * * -p | userPassword (?) | None
 * * -n | moduleName (?) | None
 * * help | subCommand (?) | None
 * * -f | forced (?) | None
 * * -d | detailed (?) | None
 *
 * The command is entered as an attribute. The command "loadcreate" runs
 * "load" followed by "create".
 *
 */
public class OffCardInstallerTask extends JavacardTaskBase {

    /**
     * The main class that does the work.
     */
    private String classname = "com.sun.javacard.offcardinstaller.Main";
    /**
     * Taken from the Java task at construction, so a nested classpath given to this task ends up
     * here and is read in execute().
     */
    private CommandlineJava cmdj = getCommandLine();
    /*
     * general attributes for the installer.
     */
    protected String command;
    protected String port;
    protected String moduleName;
    protected String applicationType;
    protected String jarFile;
    protected String signatureFile;
    protected String appURI;
    protected String aid;
    protected String userName;
    protected String userPassword;
    protected String verbose;
    protected String subCommand;
    protected String forced;
    protected String detailed;
    protected Path classpath;
    /*
     * General attributes for cjcre
     */
    // A reference to full path of cjcre executable. If not provided then cjcre is not started.
    protected String cjcreExecutable;
    // Length of the cjcre command line; each option setter adds its share.
    private int cjcreCommandSize = 1;
    protected String httpPort;
    protected String ramSize;
    protected String e2pSize;
    protected String corSize;
    /*
     * Constants to define types of application.
     */
    private final String EXTENDED_TYPE = "extended-applet";

    public void setCommand(String command) {
        this.command = command;
    }

    public void setSubCommand(String subCommand) {
        this.subCommand = subCommand;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;

    }

    public void setAppType(String appType) {
        this.applicationType = appType;
    }

    public void setSigFile(String signatureFile) {
        // A path with a leading dot is resolved against the project base directory: "./app.sig"
        // with base /work becomes "/work/app.sig". Other paths are kept as given.
        if (signatureFile.startsWith(".")) {
            this.signatureFile = getProject().resolveFile(signatureFile).getAbsolutePath();
        } else {
            this.signatureFile = signatureFile;
        }
    }

    public void setInputJarFile(String jarFile) {
        // Same rule as setSigFile: "./build/app.jar" with base /work becomes
        // "/work/build/app.jar".
        if (jarFile.startsWith(".")) {
            this.jarFile = getProject().resolveFile(jarFile).getAbsolutePath();
        } else {
            this.jarFile = jarFile;
        }
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setAppURI(String appURI) {
        this.appURI = appURI;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setVerbose(String verbose) {
        this.verbose = verbose;
    }

    public void setForced(String forced) {
        this.forced = forced;
    }

    public void setDetailed(String detailed) {
        this.detailed = detailed;
    }

    public void setCjcreExe(String cjcreExe) {
        this.cjcreExecutable = cjcreExe;
    }

    public void setRamSize(String ramSize) {
        this.ramSize = ramSize;
        // Each setter adds the number of slots initCard writes for it: two for an option with a
        // value.
        this.cjcreCommandSize += 2;
    }

    public void setE2pSize(String e2pSize) {
        this.e2pSize = e2pSize;
        this.cjcreCommandSize += 2;
    }

    public void setCorSize(String corSize) {
        this.corSize = corSize;
        this.cjcreCommandSize += 2;
    }

    public void setHttpPort(String httpPort) {
        this.httpPort = httpPort;
        // One slot only, because the port is passed as a single -Dhttp.port=value word.
        this.cjcreCommandSize++;

    }

    protected void initCard() throws BuildException {
        String [] commandLineArray;

        // With no executable set, nothing is launched and the simulator options are ignored.
        if ( this.cjcreExecutable == null ) {
            return;
        }
        else {
            Execute cjcreExe =new Execute();
            // Example: the executable plus ramSize and httpPort gives 1 + 2 + 1 = 4 slots, as
            // {exe, "-ramsize", ramSize, "-Dhttp.port=8019"}.
            commandLineArray = new String[cjcreCommandSize];
            commandLineArray[0] = cjcreExecutable;
            // Options are packed one after another, only the ones that were set
            int next = 1;
            if (ramSize != null) {
                commandLineArray[next++] = "-ramsize";
                commandLineArray[next++] = ramSize;
            }
            if (e2pSize != null) {
                commandLineArray[next++]= "-e2psize";
                commandLineArray[next++]= e2pSize;
            }
            if (corSize != null) {
                commandLineArray[next++]= "-corsize";
                commandLineArray[next++]= corSize;
            }
            if (httpPort != null) {
                commandLineArray[next++]="-Dhttp.port=" + httpPort;
            }
            // Spawned processes run detached. The task neither waits for the simulator nor reads
            // its exit code.
            cjcreExe.setSpawn(true);
            cjcreExe.setCommandline(commandLineArray);
            cjcreExe.setAntRun( getProject() );
            try {
                cjcreExe.spawn();
            } catch (Exception e) {
                throw new BuildException( messages.getString("offcardinstaller.cjcreError") );
            }
        }
    }

    /**
     * Execute a sub-command.
     * @param command The command to be executed
     * @throws org.apache.tools.ant.BuildException
     */
    protected void doIt(String command) throws BuildException {
        // Cleared first so that the create step of loadcreate does not inherit the arguments of
        // load.
        cmdj.clearJavaArgs();
        // The sub-command is always the first argument. Names match ignoring case, and an unknown
        // name gets only the shared options below.
        cmdj.createArgument().setValue(command);
        if (command.equalsIgnoreCase("load")) {
            cmdj.createArgument().setValue("-c");
            cmdj.createArgument().setValue("http://localhost:" + port + "/cardmanager");

            // load requires a module name, a jar file and a signature file. A missing one fails
            // the build even though the URL is already appended.
            if (moduleName == null) {
                throw new BuildException( messages.getString("offcardinstaller.noModuleName") );
            }

            if (jarFile == null) {
                throw new BuildException( messages.getString("offcardinstaller.noJarFile") );
            }

            if (signatureFile == null) {
                throw new BuildException( messages.getString("offcardinstaller.noSignatureFile") );
            }

            cmdj.createArgument().setValue("-n");
            cmdj.createArgument().setValue(moduleName);

            if (applicationType != null) {
                cmdj.createArgument().setValue("-t");
                cmdj.createArgument().setValue(applicationType);
            }

            // The jar path is positional, placed after the type and before -s.
            cmdj.createArgument().setValue(jarFile);
            cmdj.createArgument().setValue("-s");
            cmdj.createArgument().setValue(signatureFile);
        }
        if (command.equalsIgnoreCase("create")) {
            cmdj.createArgument().setValue("-c");
            cmdj.createArgument().setValue("http://localhost:" + port + "/cardmanager");
            if (moduleName == null) {
                throw new BuildException(messages.getString("offcardinstaller.noModuleName"));
            }
            cmdj.createArgument().setValue("-n");
            cmdj.createArgument().setValue(moduleName);

            if (appURI != null) {
                cmdj.createArgument().setValue("-i");
                cmdj.createArgument().setValue(appURI);
            }

            // The AID is only passed for extended applets.
            if (EXTENDED_TYPE.equals(applicationType)) {
                // For any other application type a set aid is dropped without a message.
                if (aid != null) {
                    cmdj.createArgument().setValue("-a");
                    cmdj.createArgument().setValue(aid);
                }
            }
        }
        if (command.equalsIgnoreCase("delete")) {
            cmdj.createArgument().setValue("-c");
            cmdj.createArgument().setValue("http://localhost:" + port + "/cardmanager");

            // delete identifies the application by URI, not by module name.
            if (appURI == null) {
                throw new BuildException( messages.getString("offcardinstaller.noApplicationURI") );
            }
            cmdj.createArgument().setValue("-i");
            cmdj.createArgument().setValue(appURI);
            // The installer's delete takes no -f; forced applies to unload.
        }
        if (command.equalsIgnoreCase("unload")) {
            cmdj.createArgument().setValue("-c");
            cmdj.createArgument().setValue("http://localhost:" + port + "/cardmanager");

            if (moduleName == null) {
                throw new BuildException( messages.getString("offcardinstaller.noModuleName") );
            }
            cmdj.createArgument().setValue("-n");
            cmdj.createArgument().setValue(moduleName);

            if (forced != null && forced.equalsIgnoreCase("yes")) {
                cmdj.createArgument().setValue("-f");
            }

        }
        if (command.equalsIgnoreCase("list")) {
            cmdj.createArgument().setValue("-c");
            cmdj.createArgument().setValue("http://localhost:" + port + "/cardmanager");

            if (detailed != null && detailed.equalsIgnoreCase("yes")) {
                cmdj.createArgument().setValue("-d");
            }

        }
        //For the authentication, all the commands should have user name and password set as follow:
        if (userName != null) {
            // A user name without a password fails the build. A password without a user name is
            // ignored.
            if (userPassword == null) {
                throw new BuildException( messages.getString("offcardinstaller.noUserPassrd") );
            } else {
                cmdj.createArgument().setValue("-u");
                cmdj.createArgument().setValue(userName);

                cmdj.createArgument().setValue("-p");
                cmdj.createArgument().setValue(userPassword);
            }
        }

        //For the help command, the argument might be null
        if (command.equalsIgnoreCase("help")) {
            if (subCommand != null) {
                cmdj.createArgument().setValue(subCommand);
            }
        }

        if (verbose != null) {
            if (verbose.equalsIgnoreCase("yes")) {
                cmdj.createArgument().setValue("-v");
            }
        }

        String[] args = cmdj.getJavaCommand().getArguments();
        // Wrapping keeps the array as one String[] parameter for invoke. Passed bare, it would be
        // spread into separate arguments.
        Object[] arguments = {args};

        // load the installer in an isolated class loader built from the classpath
        AntClassLoader loader = getProject().createClassLoader(classpath);
        // The loader uses Ant's core loader as parent, parent-first, and runs isolated. The
        // installer class itself is forced from classpath below.
        loader.setParent(getProject().getCoreLoader());
        loader.setParentFirst(true);
        loader.addJavaLibraries();
        loader.setIsolated(true);
        // The thread context loader is switched so that the installer's own lookups go through
        // this loader.
        loader.setThreadContextLoader();

        Class<?> target = null;
        Method execute;

        try {
            // forceLoadClass takes the class from this loader's own path, not from a parent that
            // may also hold it.
            loader.forceLoadClass(classname);
            target = Class.forName(classname, true, loader);
        } catch (Exception e) {
            throw new BuildException( messages.getString("offcardinstaller.loadPackagerError") );
        }

        try {
            execute = target.getMethod("execute", String[].class);
        } catch (Exception e) {
            throw new BuildException( messages.getString("offcardinstaller.noExecuteMethod") );
        }

        try {
            // execute must be static because it is invoked with a null target. Any exception,
            // including one wrapped by reflection, becomes the packagerError failure, and so does
            // a nonzero status it returns.
            if ((Integer) execute.invoke(null, arguments) != 0) {
                throw new BuildException( messages.getString("offcardinstaller.packagerError") );
            }
        } catch (Exception e) {
            throw new BuildException( messages.getString("offcardinstaller.packagerError") );
        }
    }

    public void execute() throws BuildException {
        // The simulator is launched before validation, so it starts even when the build then fails
        // for a missing command or classpath.
        initCard();
        if (this.command == null) {
            throw new BuildException( messages.getString("offcardinstaller.noCommand") );
        }

        // Without a nested classpath the installer class cannot be loaded, so the build fails
        // here.
        this.classpath = cmdj.getClasspath();
        if (this.classpath == null) {
            throw new BuildException( messages.getString("offcardinstaller.noClassPath") );
        }

        // loadcreate runs load and then create with the same settings. If load throws, create is
        // not run.
        if (command.equalsIgnoreCase("loadcreate")) {
            doIt("load");
            doIt("create");
        } else {
            doIt(command);
        }
    }
}
