package com.sun.javacard.util.sign;

import com.sun.javacard.cli.Tool;

/**
 * Main entry point of signing tool.
 *
 */
public class Main extends Tool {

	public static int execute(String[] args) {
		return execute(args, false);
	}

	/**
	 * Any exception becomes exit code 1. The localized message is logged, or toString() when there
	 * is none.
	 */
	public static int execute(String[] args, boolean suppressHeader) {

		int exitCode = 0;

		Main tool = new Main();

		try {
			exitCode = tool.runTool(args, suppressHeader);
		} catch (Exception ex) {
			if (ex.getLocalizedMessage() != null) {
				tool.toolsLogger.severe(ex.getLocalizedMessage());
			} else {
				tool.toolsLogger.severe(ex.toString());
			}

			exitCode = 1;
		}
		return exitCode;
	}

	/**
	 * To be called if you are calling from another java program
	 *
	 * @param args
	 * @return true on success, false on failure
	 */
	public static boolean invokePackager(String[] args) {
		// The header is suppressed for calls from other programs.
		return (execute(args, true) == 0);
	}

	/**
	 * Loads respective messages at runtime.
	 */
	public Main() {
		// Base name of the resource bundle holding the tool's messages.
		super("com/sun/javacard/util/sign/messages");
		registerSubCommand("sign", SignCommand.class);
	}

	public static void main(String[] args) {
		// Ends the JVM with the tool's exit code.
		System.exit(execute(args, false));
	}
}
