/*
 * Implements the "validate" subcommand by having options set the shared Packager's type and extra
 * options. The type is checked, and the single argument is wrapped in a web, classic-applet or
 * extended module item. The Packager then runs initialize and process in validate-only mode and
 * prints diagnostics. It deletes its work directory before the result is read. A summary line
 * reports error and warning counts, and the method returns 0 on success or 1 otherwise.
 */
package com.sun.javacard.packager;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;
import com.sun.javacard.packager.model.ClassicModule;
import com.sun.javacard.packager.model.ExtendedModule;
import com.sun.javacard.packager.model.ValidValues;
import com.sun.javacard.packager.model.WebModule;
import com.sun.javacard.packager.util.FileUtils;

import java.util.Vector;

import org.apache.commons.cli.Option;

/**
 * Implements "validate" subcommand 
 */
public class ValidateCommand extends SubCommand {

	public ValidateCommand() {
		super("validate");
	}
	
	public void setup() {
		
		addOption(new CommandOption("t", "type"));
	}
	
	public int execute() throws Exception {
		
		Packager packager = Packager.getPackager();
		
		packager.setVerbose(verbose);

		for(Option option: optionsArray ) {
			
			// The upper-cased long name selects an OptionNames constant, so "type" becomes TYPE
			// and sets the Packager's type.
			OptionNames optionName = OptionNames.valueOf(option.getLongOpt().toUpperCase());
			
			switch(optionName) {
				
				case XTRA:
					
					packager.addXtraOption(option.getValue());
					break;
					
				case TYPE:
					
					packager.setType(option.getValue());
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
		
		// now validate command-line options
		if( validateCommandLine(packager) != 0){
			return 1;
		}
		
		if( argumentsArray == null || argumentsArray.length != 1) {
			throw new Exception(ErrorKey.ModuleFileOrFolderNotSpecified.getMessage());
		}
		
		if(packager.getType().equals("web")) {
			packager.setPackageItem(new WebModule(argumentsArray[0]));
		}
		else if(packager.getType().equals("classic-applet")) {
			
			packager.setPackageItem(new ClassicModule(argumentsArray[0]));
		}
		else {
			
			// Any other type that passed isValidAppType is treated as an extended module.
			packager.setPackageItem(new ExtendedModule(argumentsArray[0]));
		}
		
		
		
		packager.setValidateOnly(true);
		packager.initialize();
		packager.process();
		packager.printDiagnostics(false);
		// The work directory is removed whether or not validation succeeded.
		FileUtils.deleteDir(packager.getWorkDir());
		
		boolean success = packager.isOk(true);

		String feedback = success ? ErrorKey.SUCCESS.getMessage() : ErrorKey.FAILED.getMessage();
		
		System.out.println( "Packager/validate " +  feedback + " [" + 
						packager.countErrors() + " " + ErrorKey.Error2.getMessage() + " and " +
						+ packager.countWarnings()  + " " + ErrorKey.Warning2.getMessage() +
						"]" );		
		
		return (success) ? 0 : 1;
	}
	
	/**
	 * Validate the command line options
	 * @param packager info about the command line option
	 * @return 0 if sucess 1 if failure
	 */
	private int validateCommandLine(Packager packager) {
	
		Vector<String> errorMessages = new Vector();
		
		String type = packager.getType();
		
		// A null type is reported as missing, and only a non-null type is checked against the
		// allowed values, so at most one message results.
		if ( type == null) {
			
			errorMessages.add( ErrorKey.MissingType.getMessage() );
		}
		else if( ! ValidValues.isValidAppType(type) ) {
			errorMessages.add( ErrorKey.InvalidType.getMessage(type) );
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
