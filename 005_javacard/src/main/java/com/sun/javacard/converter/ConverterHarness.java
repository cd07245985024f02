package com.sun.javacard.converter;

import com.sun.javacard.VersionInfo;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.jcasm.cap.CapWriter;
import com.sun.javacard.util.CardUtils;

import java.io.File;

/**
 * The harness for the converter. Starts the converter,
 * and cleans up the output files if the program fails.
 */
public class ConverterHarness {
    private ConverterOptions config;

    // The converter instance, is needed to write the package to CAP
    private Converter converter = null;

    // Set to true, if the program is erroneous
    private boolean failed = false;

    public static void main(java.lang.String[] argv) {
	ConverterHarness harness = new ConverterHarness();
	try {
	    // Parse the command-line options
	    harness.config = new ConverterOptions();
	    OptionParser op = new OptionParser(argv, harness.config);
	    op.run();
            Log.printNewLine();
	    Log.printRaw(VersionInfo.getProductName() + " " + 
               VersionInfo.getToolName(1) + ", " + 
	       VersionInfo.getVersionLabel() + " " + 
               VersionInfo.getToolVersion(1));
            Log.printNewLine();

	    // Run the converter
	    harness.runConverter();

	    // Write the package to CAP, if it was not erroneous
	    try {
		// Should CAP be written?
		if((harness.config.options & 1) != 0)
		    // Yes
		    CapWriter.convertProgram(harness.config, harness.converter);
	    } catch (Exception e) {
		harness.failed = true;
	    }	    

	    if(harness.failed) {
		// Delete the export file
		File cap_file = new File(harness.config.getJavacardDir(), 
		    CardUtils.getExportFileName(harness.config.packageInfo.packageName));
		cap_file.delete();

		// Make sure that all the temporary files are deleted
		harness.config.deleteOutputs = true;		    
	    }

	    // Output deletion is on by default, so the text package file and debug file are removed
	    // unless it was turned off.
	    if(harness.config.deleteOutputs) {

		// Delete the text package file
		String filename = CardUtils.getPackageFileName(
		  harness.config.packageInfo.packageName);
		File the_file = new File(harness.config.getJavacardDir(), 
		  filename);
		the_file.delete();

		// Delete the debug cap file, if such was created
		if(harness.config.writeDebugFiles) {
		  String fname = new String("debug.cap");
 		  File cap_file = new File(harness.config.getJavacardDir(), 
                    fname);
		  cap_file.delete();
		}
	    }		

	    Log.printNewLine();

	    // Print error and warning counts (local + inherited)
	    Log.printFormatted(
	      "out.1",
	      new Object[] {
	        String.valueOf(Log.getErrorCount() + CardUtils.inheritedErrorCount),
	        String.valueOf(Log.getWarningCount() + CardUtils.inheritedWarningCount),
	      }
	    );

	    if(harness.failed) System.exit(1);
	}
	catch(Throwable e) {
	    Log.reportError("error.1");
	    e.printStackTrace();
	    System.exit(1);
	    return;
	}
    }    

    private void runConverter() {
	try {
	    Converter converter = new Converter(config);
	    converter.convert();
	    // The converter is stored only after convert() returns, so the CAP writer never sees a
	    // failed conversion.
	    this.converter = converter;
	}
	catch (com.sun.javacard.converter.ConverterException e) {

            Log.printNewLine();

	    // Print error and warning counts
	    Log.printFormatted(
	      "out.1",
	      new Object[] {
	        String.valueOf(Log.getErrorCount()),
	        String.valueOf(Log.getWarningCount())
	      }
	    );
	    
	    System.exit(1);
	}
	catch (com.sun.javacard.converter.ConverterFatalError e) {
	    Log.reportError("error.1"); 
	    e.printStackTrace();
	    System.exit(1);
	}
	catch (Exception e) {
	    Log.reportError("error.1"); 
	    e.printStackTrace();
	    System.exit(1);
	}
    }

}
