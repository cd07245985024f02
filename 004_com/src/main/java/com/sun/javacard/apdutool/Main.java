/*
 * Command-line entry point of the APDU script tool. main parses leading options into static
 * fields, collects script sources from the remaining arguments, opens the log writer and joins the
 * sources into one input stream. It then connects to a card device over PC/SC, a TCP socket or a
 * serial port, wraps that connection, the input and the log in a ReaderWriter, and runs it on the
 * calling thread. Several of these static fields are also read directly by ReaderWriter, so they
 * must be set before run is called. Fatal errors end the process through System.exit with status
 * 1.
 */
package com.sun.javacard.apdutool;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.apduio.CadDevice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Main dispatches to the parsing and to the Card Acceptance Device classes. Main
 * constructs a single instance of the ReaderWriter class and passes the
 * connection to the reader and it's output stream to the constructor.
 */
/**
 * main is responsible for processing the command line arguments and dispatching
 * control to ReaderWriter.
 */
public class Main {

    /**
     * Set by -nobanner; besides the banner it also suppresses the progress messages printed while
     * the socket or serial port is opened.
     */
    public static boolean noBanner = false;
    /**
     * Cleared by -noatr and passed to ReaderWriter before run, which then skips printing the ATR
     * bytes after each power-up.
     */
    public static boolean printATR = true;
    /**
     * Set by -verbose and read directly by ReaderWriter to decide whether to log power and
     * mode-switch lines and print stack traces.
     */
    public static boolean verbose = false;
    /**
     * Defaults to 1; -t0 sets it to 0 unless it already holds -85, the value that selects the
     * PC/SC branch below.
     */
    public static byte protocolType = 1;
    private static Vector<String> inputList = new Vector<String>();
    /**
     * Log destination set by -o; "-" means standard output.
     */
    private static String logSpec = "-";
    private static PrintWriter logWriter;
    /**
     * Package-visible together with port because ReaderWriter reuses both to open the contactless
     * connection on port + 1.
     */
    static String hostName = "localhost";
    static int port = 9025;
    private static int timeout = 0;
    /**
     * Non-null only after -s; selects the serial branch and makes ReaderWriter refuse a switch to
     * contactless mode.
     */
    static String serialPortName = null;
    /**
     * Reader index passed to the PC/SC client.
     */
    private static int readerNumber = 0;

    public static void main(String[] args) {
        int i;
        /* process options */
        for (i = 0; i < args.length; i++) {
            // Option parsing stops at the first argument not starting with "-", and that argument
            // and all after it are sources. A lone "-" matches no branch here, so it is rejected
            // as an unknown option unless it comes after "--" or after a file name.
            if (!args[i].startsWith("-")) {
                break;
            }
            // Exact matches are tested before prefix matches, so "-help" is not read as "-h" with
            // host "elp".
            if (args[i].equals("-help")) {
                usage(false);
                System.exit(0);
            } else if (args[i].equals("-h")) {
                // The pre-increment consumes the value argument; if none is left, usage(true)
                // exits with status 1.
                if (++i < args.length) {
                    hostName = args[i];
                } else {
                    usage(true);
                }
            } else if (args[i].startsWith("-h")) {
                hostName = args[i].substring(2);
            } else if (args[i].equals("-nobanner")) {
                noBanner = true;
            } else if (args[i].equals("-verbose")) {
                verbose = true;
            } else if (args[i].equals("-noatr")) {
                printATR = false;
            } else if (args[i].equals("-t0")) {
                // Once protocolType holds -85, -t0 changes nothing and only prints a warning.
                if (protocolType == -85) {
                    Msg.warn("pcsc.2", null);
                } else {
                    protocolType = 0;
                }
            } else if (args[i].equals("-p")) {
                if (++i < args.length) {
                    try {
                        // A non-numeric value makes usage(true) exit; the range is only checked
                        // when the socket is opened.
                        port = Integer.parseInt(args[i]);
                    } catch (NumberFormatException ex) {
                        usage(true);
                    }
                } else {
                    usage(true);
                }
            } else if (args[i].startsWith("-p")) {
                try {
                    port = Integer.parseInt(args[i].substring(2));
                } catch (NumberFormatException ex) {
                    usage(true);
                }
            } else if (args[i].equals("-o")) {
                if (++i < args.length) {
                    logSpec = args[i];
                } else {
                    usage(true);
                }
            } else if (args[i].startsWith("-o")) {
                logSpec = args[i].substring(2);
            } else if (args[i].equals("-s")) {
                if (++i < args.length) {
                    serialPortName = args[i];
                } else {
                    usage(true);
                }
            } else if (args[i].startsWith("-s")) {
                serialPortName = args[i].substring(2);
            } else if (args[i].equals("-version")) {
                banner();
                System.exit(0);
            } else if (args[i].equals("--")) {
                // Skips the "--" marker itself, so the following arguments are read as files even
                // if they start with "-".
                i++;
                break; /* remaining args are files */
            } else {
                Msg.error("main.6", new Object[]{args[i]});
                usage(true);
            }
        }
        // Printed only after all options are parsed, so -nobanner works in any position.
        if (!noBanner) {
            banner();
        }

        /* process remaining args as files */
        try {
            while (i < args.length) {
                String nextFile = args[i++];
                if (nextFile.equals("-")) {
                    inputList.addElement("-");
                    continue;
                }
                // An "@name" argument is replaced by the non-blank lines of file name, added as
                // written rather than canonicalized.
                if (nextFile.startsWith("@")) {
                    nextFile = nextFile.substring(1);
                    readListFromFile(inputList, nextFile);
                    continue;
                }
                // getCanonicalPath can throw IOException, which is reported and ends the process
                // with status 1 below.
                inputList.addElement(new File(nextFile).getCanonicalPath());
            }
            /* if missing read stdin */
            if (inputList.isEmpty()) {
                inputList.addElement("-"); // meaning stdin
            }

            /* assign logWriter writer */
            if (logSpec.equals("-")) {
                // Autoflush writer over standard output; the file writer below has no autoflush
                // and relies on the flush at the end of main.
                logWriter = new PrintWriter(System.out, true);
            } else {
                logWriter = new PrintWriter(new FileWriter(
                        new File(logSpec).getCanonicalPath()));
            }
        } catch (IOException ex) {
            System.err.println(ex);
            System.exit(1);
        }

        /* construct input stream */
        InputStream inputStrm = null;
        // A single stdin entry is used directly; any other list, including stdin mixed with files,
        // is read in order through a MultiInputStream.
        if (inputList.size() == 1 && "-".equals(inputList.elementAt(0))) {
            inputStrm = System.in;
        } else {
            MultiInputStream mIS = new MultiInputStream();
            Iterator<String> iter = inputList.iterator();
            while (iter.hasNext()) {
                String next = iter.next();
                // A file that cannot be opened is reported and skipped, and the remaining sources
                // are still read.
                try {
                    BufferedInputStream bin = null;
                    if (next.equals("-")) {
                        bin = new BufferedInputStream(System.in);
                    } else {
                        bin = new BufferedInputStream(new FileInputStream(next));
                    }
                    mIS.addStream(bin);
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
            inputStrm = mIS;
        }

        /* open interprocess communication */
        int exitStatus = 0;
        try {
            ReaderWriter rw = null; // available for all code below
            // Exactly one transport is used: PC/SC when protocolType is -85; otherwise TCP, unless
            // -s supplied a serial port name.
            if (protocolType == -85) {
                // connect through PC/SC to the given reader number
                rw = new ReaderWriter(inputStrm, CadDevice.getPCSCClientInstance(readerNumber), logWriter);
            } else if (serialPortName == null) {
                /* Open Socket */
                if (!noBanner) {
                    Msg.info("main.0", new Object[]{hostName, "" + port});
                }
                // openSocket exits the process on any failure, so socket is never null here.
                Socket socket = openSocket(hostName, port);          // port is global
                if (!noBanner) {
                    Msg.info("main.2", null);
                }
                // Disables Nagle batching, so each small write is sent at once.
                socket.setTcpNoDelay(true);
                BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                rw = new ReaderWriter(inputStrm, CadDevice.getCadClientInstance(protocolType, in, out), logWriter);

            } else {

                /* Open Serial Connection */
                if (!noBanner) {
                    Msg.info("main.1", new Object[]{serialPortName});	// string is the name of the serial port used
                }
                // connectToSerialPort returns only after a successful open; every failure path
                // inside it exits the process.
                rw = connectToSerialPort(inputStrm, serialPortName, logWriter);
            }
            // Must be set before run, which reads printATR on each power-up.
            rw.setPrintATR(printATR);
            // launch rw
            rw.run();

        } catch (ReaderWriterError rwe) {
            System.err.println(rwe.getMessage());
            exitStatus = 1;
        } catch (IOException ex) {
            System.err.println(ex);
            exitStatus = 1;
        }
        // Only a file log is closed, so System.out is left open.
        logWriter.flush();
        // The flush above runs first on every path that reaches here, so buffered lines of a file
        // log are written before close.
        if (!logSpec.equals("-")) {
            logWriter.close();
        }
        System.exit(exitStatus);
    }

    private static void banner() {
        Msg.info(ToolsVersion.getToolName(6) + ToolsVersion.getVersion(6));
        Msg.info(ToolsVersion.getCopyrightBanner());

        if (protocolType == -85) {
            Msg.warn("pcsc.1", null);
        }
    }

    /**
     * With err true, prints the usage text to stderr and exits with status 1, so callers never
     * continue past it. With false, prints it to stdout and returns, leaving the exit to the
     * caller.
     */
    private static void usage(boolean err) {
        if (err) {
            Msg.error("main.5", null);
            System.exit(1);
        } else {
            Msg.info("main.5", null);
        }
    }

    /**
     * Every failure ends the process with status 1: an unknown host, an I/O error such as a
     * refused connection, or the IllegalArgumentException that a port outside 0 to 65535 causes,
     * e.g. -p70000.
     */
    private static Socket openSocket(String hostName, int port) {
        Socket socket = null;
        try {
            socket = new Socket(hostName, port);
        } catch (UnknownHostException ex) {
            Msg.error("main.4", new Object[]{hostName});
            System.exit(1);
        } catch (IOException ex) {
            System.err.println(ex);
            System.exit(1);
        } catch (IllegalArgumentException ex) {
            Msg.error("main.8", new Object[]{ex.getLocalizedMessage()});
            System.exit(1);
        }
        return socket;
    }

    /**
     * Appends each trimmed, non-blank line of filename to v in file order. A missing file only
     * prints the exception and a read error prints a stack trace; lines already read stay in v.
     */
    static void readListFromFile(Vector<String> v, String filename) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(filename));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    v.addElement(line);
                }
            }
            br.close();
        } catch (FileNotFoundException ex) {
            System.err.println(ex);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Gets a port identifier by name, opens it, wraps its streams in a CAD client built with
     * protocolType, and returns the ReaderWriter; it returns only on success.
     */
    private static ReaderWriter connectToSerialPort(InputStream inputStrm,
            String serialPortName, PrintWriter logWriter) {
        // javax.comm is accessed only through reflection.
        try {
            Class CommPort = Class.forName("javax.comm.CommPort");
            Class portId = Class.forName("javax.comm.CommPortIdentifier");

            Method getPortIdentifier = portId.getMethod("getPortIdentifier",
                    new Class[]{String.class});
            Object serInt = getPortIdentifier.invoke(null,
                    new Object[]{serialPortName});
            Method open = portId.getMethod("open", new Class[]{String.class,
                int.class});
            // Opens the port with the owner name "apdutool" and 30000 as the timeout argument.
            Object commPort = open.invoke(serInt, new Object[]{"apdutool",
                new Integer(30000)});

            Method getInputStream = CommPort.getMethod("getInputStream", null);
            Method getOutputStream = CommPort.getMethod("getOutputStream", null);

            InputStream _inputStream = (InputStream) getInputStream.invoke(
                    commPort, null);
            OutputStream _outputStream = (OutputStream) getOutputStream.invoke(
                    commPort, null);

            BufferedInputStream in = new BufferedInputStream(_inputStream);
            BufferedOutputStream out = new BufferedOutputStream(_outputStream);
            if (!noBanner) {
                Msg.info("main.2", null);
            }
            return new ReaderWriter(inputStrm, CadDevice.getCadClientInstance(
                    protocolType, in, out), logWriter);

        } catch (ClassNotFoundException e) {
            // Without javax.comm on the class path, the process exits with status 1.
            Msg.info("main.9", null);

            System.exit(1);
        } catch (Exception e) {
            // Any other failure, such as an unknown port name, lists the port names javax.comm
            // reports. The finally block calls System.exit(1) whether or not the listing succeeds,
            // so neither return null hands a value back to main.
            Msg.info("main.10", null);
            Class portId;
            try {
                portId = Class.forName("javax.comm.CommPortIdentifier");
                Method getPortIdentifiers = portId.getMethod(
                        "getPortIdentifiers", null);
                Method getName = portId.getMethod("getName", null);
                Enumeration se = (Enumeration) getPortIdentifiers.invoke(null,
                        null);

                Msg.info("main.11", null);

                if (se != null && se.hasMoreElements()) {
                    Object obj = null;
                    while (se.hasMoreElements()) {
                        obj = se.nextElement();
                        System.out.println(getName.invoke(obj, null));
                    }
                } else {
                    Msg.info("main.12", null);
                }
            } catch (Exception e1) {
                return null;
            } finally {
                System.exit(1);
            }
        }
        return null;
    }
}
