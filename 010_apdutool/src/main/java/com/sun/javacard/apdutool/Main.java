/*
 * Runs a command-line tool that reads options, gathers script inputs into one MultiInputStream,
 * connects to a card reader and hands both ends to ReaderWriter. The reader is reached over a TCP
 * socket, or over the javax.comm serial APIs when a serial port is named. Options set the static
 * fields below before any connection is made, so parsing must finish first. The log writer and
 * input list are built next, then the connection is opened, and run() drives the exchange. main
 * ends through System.exit, with status 1 after a ReaderWriter or I/O failure and 0 otherwise.
 */
package com.sun.javacard.apdutool;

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
import java.util.Vector;

public class Main
{
    /**
     * Besides the version banner, this also suppresses the connection progress messages printed by
     * main and connectToSerialPort.
     */
    public static boolean noBanner = false;
    /**
     * Passed to ReaderWriter.setPrintATR; -noatr clears it so the card's reply to a power-up is
     * not printed.
     */
    public static boolean printATR = true;

    private static Vector inputList = new Vector();
    /**
     * "-" means log to standard output; any other value is taken as a file path, and that writer
     * is closed at the end of main.
     */
    private static String logSpec = "-";
    private static PrintWriter logWriter;  // where to send logging output

    private static String hostName = "localhost";
    private static int port = 9025;
    private static int timeout = 0;

    /* RS232 serial port name. This is null if a
     * TCP/IP connection is used.
     */

    private static String serialPortName = null;

    public static void main(String[] argv)
    {
	int i;

	// Options are read only while arguments start with "-", so the first other argument ends the
	// loop with i indexing the first script name. Each value option takes a separate argument ("-p
	// 9025") or an attached suffix ("-p9025"); the exact-match branch is tested before the prefix
	// branch so a bare "-p" is not parsed as an empty number.
	for (i = 0; i < argv.length && argv[i].startsWith("-"); i++) {
	    // "-help" must be tested before the "-h" prefix branch below, which would otherwise take
	    // "elp" as a host name.
	    if (argv[i].equals("-help")) {
		usage(false);
		System.exit(0);
	    } else if (argv[i].equals("-h")) {
		/* Note that i always gets incremented by 2,
		 * once in this block, once in the for loop. */
		i++;
		if (i < argv.length) {
		    hostName = argv[i];
		} else {
		    // usage(true) exits the process, so a missing value never lets parsing continue past
		    // the end of argv.
		    usage(true);
		}
	    } else if (argv[i].startsWith("-h")) {
		hostName = argv[i].substring(2);
	    } else if (argv[i].equals("-nobanner")) {
		noBanner = true;
	    } else if (argv[i].equals("-noatr")){
		printATR = false ;
	    } else if (argv[i].equals("-p")) {
		i++;
		if (i < argv.length) {
		    try {
			port = Integer.parseInt(argv[i]);
		    } catch (NumberFormatException e) {
			usage(true);
		    }
		} else {
		    usage(true);
		}
	    } else if (argv[i].startsWith("-p")) {
		try {
		    // For "-p9025" the substring from index 2 is "9025"; a non-numeric suffix exits
		    // through usage.
		    port = Integer.parseInt(argv[i].substring(2));
		} catch (NumberFormatException e) {
		    usage(true);
		}
	    } else if (argv[i].equals("-o")) {
		i++;
		if (i < argv.length) {
		    logSpec = argv[i];
		} else {
		    usage(true);
		}
	    } else if (argv[i].startsWith("-o")) {
		logSpec = argv[i].substring(2);
	    } else if (argv[i].equals("-s")) {
		i++;
		if (i < argv.length) {
		    serialPortName = argv[i];
		} else {
		    usage(true);
		}
	    } else if (argv[i].startsWith("-s")) {
		serialPortName = argv[i].substring(2);
	    } else if (argv[i].equals("-version")) {
		banner();
		System.exit(0);
	    } else if (argv[i].equals("--")) { /* stop processing options */
		i++;
		break;
	    } else {
		Msg.error("main.6",
			  new Object[] {argv[i]});
		usage(true);
	    }
	}

	if (!noBanner)
	    banner();

	/* Compute the list of script file names. */

	try {
	    // A bare "-" is rejected by the option loop, so it reaches this point only after "--". "-"
	    // means standard input, "@name" reads more names from that file, and any other name is
	    // made canonical before being stored.
	    while (i < argv.length) {
		String fName = argv[i++];
		/* Look for the "pipe" case. */
		if (fName.equals("-")) {
		    inputList.addElement(fName);
		} else if (fName.startsWith("@")) { /* Read the list in a file. */
		    readListFromFile(inputList, 
				     fName.substring(1));
		} else {
		    inputList.addElement(new File(fName).getCanonicalPath());
		}
	    }

	    // With no script arguments the script is read from standard input.
	    if (inputList.isEmpty())
		inputList.addElement("-");

	    if (logSpec.equals("-")) {
		logWriter = new PrintWriter (System.out, true);
	    } else {
		logWriter = new PrintWriter (new FileWriter(new File(logSpec).getCanonicalPath()));
	    }
	} catch (IOException e) {
	    // A failing canonical path or an uncreatable log file ends the tool before any connection
	    // is attempted.
	    System.err.println(e);
	    System.exit(1);
	}

	Socket sock = null;

	// openSocket exits on failure, so sock is non-null whenever this branch continues.
	if (serialPortName == null) {
	    if (! noBanner)
		Msg.info("main.0",
			 new Object[]
	    {hostName, port + ""});

	    sock = openSocket(hostName, port);
	    if (! noBanner)
		Msg.info("main.2", null);
	} else {
	    if (! noBanner)
		Msg.info("main.1", new Object[]{serialPortName});
	}

	// Inputs are appended in list order and read one after another, so several scripts act as one
	// long script.
	MultiInputStream mis = new MultiInputStream();
	Enumeration enumeration = inputList.elements();

	while (enumeration.hasMoreElements()) {
	    String inSpec = (String) enumeration.nextElement();
	    try {
	        BufferedInputStream inputStream;
		if (inSpec.equals("-")) {
		    inputStream = new BufferedInputStream(System.in);
		} else {
		    inputStream = new BufferedInputStream(new FileInputStream(inSpec));
		}
		mis.addStream(inputStream);
	    } catch (IOException e) {
		// An input that cannot be opened is reported and skipped; the others still run.
		System.err.println(e);
	    }
	}

	int exitStatus = 0;
	try {
	    ReaderWriter rw;
	    if (serialPortName == null) {
		// Disabling Nagle's algorithm sends each small command frame at once instead of holding it
		// back for coalescing.
		sock.setTcpNoDelay(true);
		BufferedInputStream bin = new BufferedInputStream(sock.getInputStream());
		BufferedOutputStream bos = new BufferedOutputStream(sock.getOutputStream());

		rw = new ReaderWriter (mis, bin, bos, logWriter);
	    } else {
		rw = connectToSerialPort(mis, serialPortName, logWriter);
	    }
	    rw.setPrintATR( printATR ) ;
	    rw.run();
	} catch (ReaderWriterError e) {
	    System.err.println(e);
	    exitStatus = 1;
	} catch (IOException e) {
	    System.err.println(e);
	    exitStatus = 1;
	}

        // Both catch blocks only record the status, so the flush runs on success and failure
        // alike; System.out is left open.
        logWriter.flush();
        if (! logSpec.equals("-"))
            logWriter.close();

	System.exit(exitStatus);
    }

    private static void banner()
    {
	Msg.info("main.3",  new Object[]{new Integer(Globals.MAJOR_VERSION), 
					 new Integer(Globals.MINOR_VERSION)});
	Msg.info("main.7", null);
    }

    /**
     * With isError true the usage text goes to the error stream, counts an error and exits with
     * status 1; otherwise it is only printed and the caller decides whether to exit.
     */
    private static void usage(boolean isError)
    {
	if (isError) {
	    Msg.error("main.5", null);
	    System.exit(1);
	} else {
	    Msg.info("main.5", null);
	}
    }

    /**
     * Unknown host, other I/O errors and an out-of-range port each print their own message and
     * exit with status 1, so a caller that continues always gets a non-null socket.
     */
    private static Socket openSocket(String hostname, int port)
    {
	/* Open connection to host and port. */

	Socket sock = null;

	try {
	    sock = new Socket(hostName, port);
	} catch (UnknownHostException e) {
	    Msg.error("main.4", new Object[]{hostName});
	    System.exit(1);
	} catch (IOException e) {
	    System.err.println(e);
	    System.exit(1);
	} catch (IllegalArgumentException e) {
	    Msg.error("main.8", new Object[]{e.getLocalizedMessage()});
	    System.exit(1);
	}
	return sock;
    }

    /**
     * Trimmed, non-blank lines are appended as script names without being made canonical. If the
     * list file is missing or unreadable, the error is printed, the names read so far are kept and
     * main continues.
     */
    static void readListFromFile(Vector list, String fName)
    {
	try {
	    String s;
	    BufferedReader reader = new BufferedReader(new FileReader(fName));
	    while ((s = reader.readLine()) != null) {
		String line = s.trim();
		if (line.length() > 0) {
		    list.addElement(line);
		}
	    }
	    reader.close();
	    return;
	} catch (FileNotFoundException e) {
	    System.err.println(e);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Caches the String class for the reflective method lookups below; it is loaded on first use.
     */
    static Class stringClass;
    /**
     * The named port is opened entirely by reflection, so the tool loads and runs over TCP even
     * when javax.comm is absent. The port is opened with the owner name "apdutool" and 30000 as
     * the open timeout.
     */
    private static ReaderWriter connectToSerialPort(InputStream mis, String serialPortName, PrintWriter logWriter)
    {
	/*
	 * To avoid a java.lang.NoClassDefFoundError exception,
	 * use reflection to access the serial communications
	 * APIs.
	 */
	try {

	    Class commPortClass = Class.forName("javax.comm.CommPort");
	    Class commPortIdentifierClass = Class.forName("javax.comm.CommPortIdentifier");

	    Class [] params = {stringClass == null ? 
			  (stringClass = loadClass("java.lang.String")) : 
			   stringClass};
	    Method getPortIdentifier = commPortIdentifierClass.getMethod("getPortIdentifier",
								params);
	    Object portID = getPortIdentifier.invoke(null, serialPortName);
	    params = new Class [] {stringClass == null ? 
			  (stringClass = loadClass("java.lang.String")) : 
			   stringClass, int.class};
	    Method openMethod = commPortIdentifierClass.getMethod("open", params);
	    Object commPort = openMethod.invoke(portID, "apdutool", new Integer(30000));
	    Method getInputStreamMethod = commPortClass.getMethod("getInputStream");
	    Method getOutputStreamMethod = commPortClass.getMethod("getOutputStream");

	    InputStream is = (InputStream) getInputStreamMethod.invoke(commPort);
	    OutputStream os = (OutputStream) getOutputStreamMethod.invoke(commPort);

	    BufferedInputStream bin = new BufferedInputStream(is);
	    BufferedOutputStream bos = new BufferedOutputStream(os);


	    if (! noBanner) 
		Msg.info("main.2", null);

	    return new ReaderWriter(mis, bin, bos, logWriter);

	} catch (ClassNotFoundException e) {
	    // javax.comm is not on the class path at all, so there is no port to open and the tool
	    // exits.
	    Msg.info("main.9", null);
	    System.exit(1);
	} catch (Exception e) {
	    // Any other failure, such as an unknown or busy port, lists the port names javax.comm
	    // reports so a valid one can be chosen, and then exits with status 1.
	    Msg.info("main.10", null);

	    try {
		Class commPortIdentifierClass = Class.forName("javax.comm.CommPortIdentifier");

		Method getPortIdentifiers = commPortIdentifierClass.getMethod("getPortIdentifiers");
		Method getName = commPortIdentifierClass.getMethod("getName");
		Enumeration list = (Enumeration) getPortIdentifiers.invoke(null);

		Msg.info("main.11", null);

		// A null or empty enumeration prints a separate message instead of an empty list.
		if (list == null || (! list.hasMoreElements())) {
		    Msg.info("main.12", null);
		} else {
		    for (; list.hasMoreElements();) {
			Object port = (Object) list.nextElement();

			System.out.println(getName.invoke(port));
		    }
		}

	    } catch (Exception ex) {
		/* Go quietly. */
	    }

	    // Errors while listing ports are ignored because the tool exits here either way.
	    System.exit(1);
	}
	// Unreachable in practice, since every catch path above exits.
	return null;
}

    /* Loads a class by name, failing with NoClassDefFoundError. */

    static Class loadClass(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    // Turning the checked exception into an error lets callers use this inside an expression
	    // with no handler.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
