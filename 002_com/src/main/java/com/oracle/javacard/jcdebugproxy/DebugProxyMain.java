/*
 * Runs the debug proxy that sits between a debugger and a Java Card VM. Options are parsed first,
 * then a ClassicProxyProtocol is built on the IDE port. run() connects to the VM socket with
 * retries and starts the proxy. Once it has started, the VM's package list is matched against
 * packages parsed from the CAP and export files, and the debug info is pushed through the proxy.
 * processArgs must run before run(), because only processArgs creates the proxy. The static flags
 * set while parsing options are also read by IDEClassPath.setPath to choose which files it parses.
 */
package com.oracle.javacard.jcdebugproxy;

import com.oracle.javacard.tools.interfaces.DebugProxyToolInterface;
import com.oracle.tee.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.comm.StreamVMConnection;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugProxyMain implements Runnable, DebugProxyToolInterface {

    /**
     * openVMSocket sleeps 500 ms after each failed attempt, so with 100 attempts it waits roughly
     * 50 seconds before giving up.
     */
    private static final int MAX_ATTEMPT = 100;
    /**
     * The defaults for port, vmPort and vmHost match those printed by printUsage and apply when
     * the matching option is absent.
     */
    private int port = 8000;
    private int vmPort = 9090;
    private String vmHost = "localhost";
    private ClassicProxyProtocol proxy;
    /**
     * This is the same instance handed to the ClassicProxyProtocol constructor, and
     * initPackageList later repopulates it through setPath.
     */
    private IDEClassPath idePath = new IDEClassPath();
    private File restoreDir;
    private File romDebugInfo;
    /**
     * main sets this to true; the state listener then ends the process once the session reaches
     * TERMINATED.
     */
    public boolean isStandAlone = false;
    private String jcApiExpFilesPath;
    private String jcDebugInfoDestFile;
    /**
     * Static, so IDEClassPath can read it through isGenerateDebugInfo() without a reference to
     * this object; -gen-debug-info sets it.
     */
    private static boolean isGenerateDebugInfo = false;

    public static boolean isGenerateDebugInfo() {
        return isGenerateDebugInfo;
    }

    /**
     * -debug-info sets this; when it is true, IDEClassPath.setPath skips parsing export files.
     */
    private static boolean hasDebugInfo = false;

    public static boolean hasDebugInfo() {
        return hasDebugInfo;
    }

    public static boolean isInSystemClassesDebuggingMode() {
        return false;
    }
    private String capPath;
    /**
     * -debugger-jdb clears this; it stays true otherwise.
     */
    private static boolean ideDebugger = true;

    public static boolean isInIdeDebugger() {
        return ideDebugger;
    }

    @Override
    public void setDebugInfo(String fileName) {
        // A null name clears any debug-info file set earlier.
        romDebugInfo = fileName == null ? null : new File(fileName);
    }

    @Override
    public void setPath(String path) throws IOException {
        idePath.setPath(path);
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public void setVmHost(String vmHost) {
        this.vmHost = vmHost;
    }

    @Override
    public void setVmPort(int vmPort) {
        this.vmPort = vmPort;
    }

    @Override
    public void run() {
        System.out.println("--------------- run ----------------");

        try {
            // romDebugInfo stays null unless -debug-info or setDebugInfo supplied a file.
            proxy.setInitImage(romDebugInfo);
            // The socket has to be open before init and start, and opening it can block through
            // all the retry attempts.
            proxy.setVm(new StreamVMConnection(openVMSocket()));
            proxy.setRestoreDir(restoreDir);
            proxy.init();
            // The package list is only exchanged after start returns true, since initPackageList
            // talks to the VM through proxy.sendToVmSync.
            if (proxy.start()) {
                try {
                    initPackageList();
                    if (isGenerateDebugInfo) {
                        proxy.genDebugInfo(jcDebugInfoDestFile);
                    }
                    VMClassPool classPool = proxy.state().classes();
                    // The class pool is populated by initPackageList just above, so it has to be
                    // sent afterwards.
                    classPool.sendDebugInfo(proxy);
                } catch (Exception ex) {
                    Logger.getLogger(DebugProxyMain.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (Exception e) {
            // Any failure, including the IllegalArgumentException thrown when the VM cannot be
            // reached, is only logged, and run then returns.
            Log.LOG(3, e.getMessage());
        }
    }

    public void stop() throws Exception {
        proxy.close();
    }

    @Override
    public void interrupt() {
        // No specific implementation
    }

    @Override
    public void init(Logger log) {
        // Logger is ignored
    }

    public void processArgs(String... list) throws Exception {
        System.out.println("--------------- processArgs ----------------");

        // Options are loaded before init so that the ClassicProxyProtocol is constructed with the
        // final -port value.
        loadOptions(list);
        init();
        proxy.addProxyStateChangeListener(new ClassicProxyProtocol.ProxyStateChangeListener() {

            @Override
            public void stateChanged(ClassicProxyProtocol.ConnectionState newState) {
                // just wait a little so that debugger will understand the state
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(DebugProxyMain.class.getName()).log(Level.SEVERE, null, ex);
                }
                // if in standalone mode exit at the end of session
                if (isStandAlone && newState == ClassicProxyProtocol.ConnectionState.TERMINATED) {
                    // Only TERMINATED ends the process, and only in standalone mode; other states
                    // just incur the one-second delay.
                    System.exit(0);
                }
            }
        });
    }

    /** Standalone entry point.
     * @param args command line options
     */
    public static void main(String[] args) throws Exception {
        System.out.println("--------------- main ----------------");

        DebugProxyMain tool = new DebugProxyMain();
        // Only the standalone entry point exits the process when the session is TERMINATED.
        tool.isStandAlone = true;
        // processArgs and run execute in order on the calling thread, so main returns only after
        // run finishes, unless the listener exits the process first.
        tool.processArgs(args);
        tool.run();
    }

    private void init() {
        // An existing proxy is kept, so a port changed after the first call to processArgs has no
        // effect on it.
        if (proxy == null) {
            proxy =
                    new ClassicProxyProtocol(port, idePath);
        }
    }

    private Socket openVMSocket() {
        System.out.println("--------------- openVMSocket ----------------");
        int i = 0;
        // Any exception from the Socket constructor counts as a failed attempt and is followed by
        // a 500 ms wait.
        while (i < MAX_ATTEMPT) {
            try {
                return new Socket(vmHost, vmPort);
            } catch (Exception ex) {
                try {
                    Thread.sleep(500);
                } catch (Exception ex2) {
                    // An interrupted sleep ends the retries early and falls through to the
                    // exception below.
                    break;
                }
            }
            i++;
        }
        throw new IllegalArgumentException("Can not connect to " + vmHost + ":" + vmPort);
    }

    /**
     * Queries the VM for its package list and registers the matching
     * packages from the class path in the class pool.
     *
     * @return true
     * @throws IOException
     * @throws InterruptedException
     */
    public boolean initPackageList() throws IOException, InterruptedException {
        System.out.println("Initializing package list ...");
        // Example: with -gen-debug-info set to "api" and -capPath "a.cap", the path becomes "api"
        // + File.pathSeparator + "a.cap"; without that option it is just "a.cap".
        String p = "";
        if (isGenerateDebugInfo) {
            // In gen-debug-info mode the path starts with the API export path.
            p = p.concat(jcApiExpFilesPath) + File.pathSeparator;
        }
        p = p.concat(capPath);

        // setPath clears and rebuilds the AID-to-package map that getByAID reads below.
        setPath(p);

        int index = 0;
        int aid_length = -1;
        final VMClassPool classPool =
                proxy.state().classes();
        // Each pass asks the VM for the package at the next index, starting at 0, and the loop
        // ends when the VM replies with a zero-length AID.
        do {
            // The request is the command tag, a length byte of 1 and the index cast to a byte, so
            // indices above 255 wrap around.
            DataInputStream data =
                    proxy.sendToVmSync(new byte[]{
                        (byte) VMPacketHandler.CommandCode.GET_PACKAGES_LIST.getTag(),
                        1, (byte) index
                    });
            aid_length = 0xff & data.read();
            if (aid_length != 0) {
                byte[] aid = new byte[aid_length];
                for (int i = 0; i < aid_length; i++) {
                    aid[i] = (byte) (0xff & data.read());
                }
                // Canonizing the AID produces the same kind of key that IDEClassPath.addNewPackage
                // stores, so the lookup matches packages parsed from files.
                ClassFileTokens classes = idePath.getByAID(Utils.canonize(aid));
                // the VM's package index is used as the package id
                classPool.addIDEClassPathPackage(index, classes);
                // add classes to class pool
                if (classes != null) {
                    // The reply goes on with a class count byte, then one unsigned 16-bit offset
                    // per class, applied in class-index order.
                    int numClasses = data.read();
                    for (int classIndex = 0; classIndex < numClasses; classIndex++) {
                        int offset = data.readShort() & 0xffff;
                        classes.updateClassLocation(classIndex, offset);
                    }
                }
            }
            index++;
        } while (aid_length != 0);
        // This runs only after every package has been added, so superclasses that live in other
        // packages can be found.
        classPool.resolveDirectSuperClasses();
        return true;
    }

    private void printUsage() {
        System.out.println("--------------------Usage-----------------");
        System.out.println("jc-debug-proxy");
        System.out.println("command line arguments for debugging:");
        System.out.println("-help");
        System.out.println("-debug-info [source debug info file]");
        System.out.println("-gen-debug-info [api exp files path] [destination debug info file]");
        System.out.println("-port [ide port] (8000 if not specified)");
        System.out.println("-vmPort [vm port] (9090 if not specified)");
        System.out.println("-vmHost [vm address] (localhost if not specified)");
        System.out.println("-capPath [*.cap;*.cap ] - mandatory");
        // Every call ends the process with status 0, including the calls made for option errors.
        System.exit(0);
    }

    private void loadOptions(String[] options) {
        // With no options, usage is printed and the process exits before options[0] is read.
        if (options.length == 0) {
            System.out.println("no options were specified");
            printUsage();
        }
        if (options[0].equals("-help")) {
            printUsage();
        }

        // A value option read with ++i past the end throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < options.length; i++) {
            switch (options[i]) {
                // generate debug info
                case "-gen-debug-info":
                    isGenerateDebugInfo = true;
                    // Two values are taken after the flag, first the export path and then the
                    // destination file.
                    jcApiExpFilesPath = options[++i];
                    jcDebugInfoDestFile = options[++i];

                    Logger.getLogger(DebugProxyMain.class.getName()).log(Level.INFO,
                            "parse JC args: -gen-debug-info: {0}, {1}",
                            new Object[]{
                                jcApiExpFilesPath, jcDebugInfoDestFile
                            });
                    break;
                case "-debug-info":
                    hasDebugInfo = true;
                    romDebugInfo = new File(options[++i]);
                    Log.LOG(3, "parse JC args: debug-info:" + romDebugInfo.getAbsolutePath());
                    break;
                case "-capPath":
                    capPath = options[++i];
                    Log.LOG(3, "parse JC args: capPath:" + capPath);
                    break;                    
                case "-port":
                    port = Integer.parseInt(options[++i]);
                    Log.LOG(3, "parse JC args: port:" + port);
                    break;
                case "-vmPort":
                    vmPort = Integer.parseInt(options[++i]);
                    Log.LOG(3, "parse JC args: vmPort:" + vmPort);
                    break;
                case "-vmHost":
                    vmHost = options[++i];
                    Log.LOG(3, "parse JC args: vmHost:" + vmHost);
                    break;
                case "-debugger-jdb":
                    ideDebugger = false;
                    Log.LOG(2, "parse JC args: JDB mode");
                    Log.LOG(2, "Warning: switching to JDB mode. This will stop debugging with IDE!\n");
                    break;
                // An unrecognised option stops the process through printUsage.
                default:
                    System.out.println("parse unknown option:" + options[i]);
                    printUsage();
                    break;

            }
        }
        // capPath is checked only after every option has been read, so it can appear anywhere on
        // the command line.
        checkCapPath();
    }
    
    private void checkCapPath() {
        if (capPath == null) {
            System.out.println("mandatory option capPath was not specified");
            printUsage();
        }
        // Every entry must end in ".cap" and exist on disk; for example "a.cap" +
        // File.pathSeparator + "b.txt" fails on "b.txt" and exits.
        String[] caps = capPath.split(File.pathSeparator);
        for (String cap : caps) {
            if (!cap.endsWith(".cap") || !new File(cap).exists()) {
                 System.out.println("incorrect capPath option");
                 printUsage();
            }        
        }
    }


}
