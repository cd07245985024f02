/*
 * Implements the "sign" subcommand by copying the four parsed options into a Signer and requiring
 * exactly one positional argument. It then checks that every signing value was given. The argument
 * becomes the shared Packager's output file before the Signer runs its initialize, process and
 * diagnostics steps. It prints a one-line summary with the error count and returns 0 on success or
 * 1 on failure. Unknown options or a wrong argument count throw instead.
 */
package com.sun.javacard.packager;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;
import com.sun.javacard.packager.model.Signer;

import java.io.File;
import java.util.Vector;

import org.apache.commons.cli.Option;

public class SignCommand extends SubCommand {

	/** Signer Engine 
	 */
	Signer signer;

	public SignCommand() {
		super("sign");
		this.signer = new Signer();
	}
	
	
	public void setup() {
		
		addOption(new CommandOption("A", "alias"));
		addOption(new CommandOption("K", "keystore"));
		addOption(new CommandOption("S", "storepass"));
		addOption(new CommandOption("P", "passkey"));
	}
	
	public int execute() throws Exception {
		
		Packager packager = Packager.getPackager();
		
		//
		// Process options
		// 
		for(Option option: optionsArray ) {
			
			// The upper-cased long name picks the enum constant, so "storepass" becomes STOREPASS;
			// a name with no constant makes valueOf throw IllegalArgumentException before the
			// default branch is reached.
			OptionNames optionName = OptionNames.valueOf(option.getLongOpt().toUpperCase());
			
			switch(optionName) {
				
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

				default:
						
					String opt = option.getOpt();
					String longOpt = option.getLongOpt();
							
					String msg = "";
					if( opt != null) {
						msg += opt;
					}

					if( opt != null && longOpt != null) {
						msg += " (or) ";
					}

					if( longOpt != null) {
						msg += longOpt;
					}

					throw new Exception ("Unknown option " + msg );
			}
		}
		
		// The argument count is checked before the option values, so a bad count throws even when
		// signing options are also missing.
		if( argumentsArray == null || argumentsArray.length != 1) {
			throw new Exception(ErrorKey.ModuleOrLibFileOrFolderNotSpecified.getMessage());
		}
		
		// now validate command-line options
		if( validateCommandLine(signer) != 0){
			return 1;
		}
		
		// Now start process
		packager.setOut(new File(argumentsArray[0]));

		signer.setRequired(true);
		
		signer.initialize();
		// process runs only if initialization recorded no errors, while diagnostics are printed
		// either way.
		if( signer.isOk(false) ){
			signer.process();
		}
		signer.printDiagnostics(false);
		
		boolean success = signer.isOk(true);

		String feedback = success ? ErrorKey.SUCCESS.getMessage() : ErrorKey.FAILED.getMessage();
		
		System.out.println( "Packager/sign " +  feedback + " [" + 
						signer.countErrors() + " " + ErrorKey.Error2.getMessage() + 
						"]" );		
		
		return (success) ? 0 : 1;
	}
	
	/**
	 * Validate the command line options
	 * @param signer 
	 * @return 0 if sucess 1 if failure
	 */
	private int validateCommandLine(Signer signer) {
	
		Vector<String> errorMessages = new Vector();
		
		if ( signer.getKeystore() == null) {
			
			errorMessages.add( ErrorKey.MissingKeystore.getMessage() );
		}
		
		if ( signer.getAlias() == null) {
			
			errorMessages.add( ErrorKey.MissingAlias.getMessage() );
		}

		if ( signer.getPasskey() == null) {
			
			errorMessages.add( ErrorKey.MissingPassword.getMessage() );
		}

		if ( signer.getStorepass() == null) {
			
			errorMessages.add( ErrorKey.MissingStorepass.getMessage() );
		}
		
		if(! errorMessages.isEmpty() ) {
			
			for(String msg: errorMessages ) {
				System.out.println( "[ " + ErrorKey.Error1.getMessage()	+ "] " + msg.trim() );
			}
			return 1;
		}
		
		return 0;
	}

}
