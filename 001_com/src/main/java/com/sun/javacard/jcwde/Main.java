package com.sun.javacard.jcwde;

import java.text.MessageFormat;

import javacard.framework.JCWDEDispatcher;

/**
 * Main entry point for the program
 */

public class Main implements Runnable{

    int port;

    String configFile;

    /** True, if banner is suppressed. */
    static boolean nobanner = false;

    /**
     * An instance is created
     * with port number parameter and configuration file name.
     * @param port
     * @param configFile
     */
    public Main(int port, String configFile){
        this.port = port;
        this.configFile = configFile;
        banner();
        // Must be set before the dispatcher opens the server socket, which reads SimAPDU.port.
        SimAPDU.port = port;
        Object[] args = {new Integer(port)};
        System.out.println(MessageFormat.format(Globals._messages.getString("main.listening"), args)); //$NON-NLS-1$
        MaskedApplets.readConfigFile(this.configFile);
    }

    /**
     * Prints a banner to System.out unless "-nobanner" is used.
     */
    private static void banner(){
    	if (nobanner) {
    		return;
    	}
        Object[] args = {new Integer(Globals.MAJOR_VERSION),
                         new Integer(Globals.MINOR_VERSION) };
        String message = MessageFormat.format(Globals._messages.getString("main.banner1"), args); //$NON-NLS-1$
        System.out.println(message);
        System.out.println(Globals._messages.getString("main.banner2")); //$NON-NLS-1$
    }

    /**
     * Parses the command line and runs the
     * JCWDE dispatcher.
     * @param args
     */
    public static void main(String[] args){
        Main main = null;
        String configFile = null;
        int port = Globals.DEFAULT_PORT;
        for(int c = 0; c < args.length; c++){
            if (args[c].equals("-p")) { //$NON-NLS-1$
                try{
                    // ++c consumes the port value, so the loop does not treat it as an argument.
                    String tmpStr = args[++c];
                    port = Integer.parseInt(tmpStr);
                }catch(NumberFormatException nfe){
                    usage(true);
                    System.exit(1);
                }
            }else{
                if (args[c].equals("-help")) { //$NON-NLS-1$
                    usage(false);
                    System.exit(0);
                } else if (args[c].equals("-nobanner")) { //$NON-NLS-1$
                	// The banner normally prints after parsing, so position does not matter,
                	// except that "-version" prints at once. "-nobanner -version" prints nothing,
                	// but "-version -nobanner" prints the banner.
                	nobanner = true;
                }else if (args[c].equals("-version")){ //$NON-NLS-1$
                    banner();
                    System.exit(0);
                } else if (c + 1 == args.length) {
                    configFile = args[c];
                } else {
                    usage(true);
                    System.exit(1);
                }
            }
        }

        if (configFile == null){
            usage(true);
            System.exit(1);
        }
        try{
            main = new Main(port, configFile);
        }catch(Exception e){
            System.err.println(e);
            System.exit(1);
        }
        // main is non-null here, because every construction failure exits above.
        main.run();
    }

    /**
    * Calls the Dispatcher's main method.
    */
    public void run(){
    	try {
    		JCWDEDispatcher.main();
    	} catch (SimulationException jcwdeEx) {
    		System.err.println(Globals._messages.getString("Exception")); //$NON-NLS-1$
    		// Rethrown after the message, so the run still ends with the exception.
    		throw jcwdeEx;
    	}
        System.err.println(Globals._messages.getString("DispatcherTerminated")); //$NON-NLS-1$
    }

    /**
     * Prints the command line parameters.
     * @param err If true, the output goes to System.err,
     *            otherwise to System.out.
     */
    private static void usage(boolean err){
        if (err == true) {
            System.err.println
				(Globals._messages.getString("main.usage")); //$NON-NLS-1$
        }else{
            System.out.println
				(Globals._messages.getString("main.usage")); //$NON-NLS-1$
        }
    }
}
