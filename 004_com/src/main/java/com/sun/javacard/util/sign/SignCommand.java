/*
 * Runs the sign subcommand: it copies the alias, keystore, storepass and passkey options into a
 * Signer, takes the single argument as the file to sign and stores it as the shared packager's
 * output. It then initializes the Signer, runs it only when its own checks passed, prints the
 * gathered diagnostics under a success or failure status and returns 0 or 1.
 */
package com.sun.javacard.util.sign;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;
import com.sun.javacard.util.Diagnostics;
import com.sun.javacard.util.ErrorKey;
import com.sun.javacard.util.OptionNames;
import com.sun.javacard.util.base.BasePackager;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.cli.Option;

/**
 * The "sign" subcommand of the tool.
 *
 */
public class SignCommand extends SubCommand {

	Signer signer = new Signer();

	public SignCommand() {
		super("sign");
	}

	@Override
	public void setup() {
		addOption(new CommandOption("A", "alias"));
		addOption(new CommandOption("K", "keystore"));
		addOption(new CommandOption("S", "storepass"));
		addOption(new CommandOption("P", "passkey"));
	}

	@Override
	public int execute() throws Exception {

		int status = 0;
		BasePackager packager = BasePackager.getPackager();

		printSignInfo("sign.info.1");

		if (optionsArray != null) {
			for (Option option : optionsArray) {
				// The long option name, upper-cased in Locale.US, picks the OptionNames constant;
				// a name with no such constant makes valueOf throw before the switch is reached.
				switch (OptionNames.valueOf(option.getLongOpt().toUpperCase(Locale.US))) {
					case KEYSTORE:
						signer.setKeystore(option.getValue());
						break;
					case ALIAS:
						signer.setAlias(option.getValue());
						break;
					case STOREPASS:
						signer.setStorepass(option.getValue());
						break;
					case PASSKEY:
						signer.setPasskey(option.getValue());
						break;
					default: {
						String opt = option.getOpt();
						String longOpt = option.getLongOpt();

						// Builds a label from whichever names exist, e.g. opt X with long name
						// extra gives "X (or) extra".
						String description = "";

						if (opt != null) {
							description += opt;
						}

						if (opt != null && longOpt != null) {
							description += " (or) ";
						}

						if (longOpt != null) {
							description += longOpt;
						}

						throw new Exception("Unknown option " + description);
					}
				}
			}
		}

		// Exactly one argument is accepted; none or several end in the error below.
		if (argumentsArray != null && argumentsArray.length == 1) {
			if (validateCommandLine(signer) != 0) {
				return 1;
			}

			// The file must be set on the shared packager before process, since Signer reads it
			// from there to sign it and to name the signature file.
			packager.setOut(new File(argumentsArray[0]));
			printSignInfo("sign.info.2");
			signer.setRequired(true);
			signer.initialize();
			// isOk(false) checks only the Signer's own errors, which at this point come from
			// initialize.
			if (signer.isOk(false)) {
				signer.process();
			}

			// gather diagnostics
			printSignInfo("sign.info.3");
			Diagnostics diagnostics = new Diagnostics();
			signer.gatherDiagnostics(diagnostics);
			boolean ok = signer.isOk(true);

			String status2 = ok ? ErrorKey.SUCCESS.getMessage() : ErrorKey.FAILED.getMessage();
			diagnostics.printDiagnostics(status2,
					"Packager/sign",
					ErrorKey.Error2.getMessage(),
					ErrorKey.Warning2.getMessage(),
					ErrorKey.Error1.getMessage(),
					ErrorKey.Warning1.getMessage());

			status = ok ? 0 : 1;

			return status;
		} else {
			printSignSevere(ErrorKey.ModuleOrLibFileOrFolderNotSpecified.getMessage());
			throw new Exception(ErrorKey.ModuleOrLibFileOrFolderNotSpecified.getMessage());
		}

	}

	/**
	 * Collects a message for each of the four values still null; it returns 1 only when there is a
	 * message and a logger to print it, otherwise 0.
	 */
	private int validateCommandLine(Signer packager) {
		Vector<String> errorMessages = new Vector<String>();

		if (packager.getKeystore() == null) {
			errorMessages.add(ErrorKey.MissingKeystore.getMessage());
		}

		if (packager.getAlias() == null) {
			errorMessages.add(ErrorKey.MissingAlias.getMessage());
		}

		if (packager.getPasskey() == null) {
			errorMessages.add(ErrorKey.MissingPassword.getMessage());
		}

		if (packager.getStorepass() == null) {
			errorMessages.add(ErrorKey.MissingStorepass.getMessage());
		}

		// Log the messages
		if (!errorMessages.isEmpty() && toolsLogger != null) {
			for (String str : errorMessages) {
				printSignSevere("[ " + ErrorKey.Error1.getMessage() + "] " + str.trim());
			}
			return 1;
		} else {
			return 0;
		}
	}

	private void printSignInfo(String sMsg) {
		if (toolsLogger != null) {
			toolsLogger.info(sMsg);
		}
	}

	private void printSignSevere(String sMsg) {
		if (toolsLogger != null) {
			toolsLogger.severe(sMsg);
		}
	}
}
