package com.sun.javacard.converter;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.cap.CapgenWrapper;

import java.io.File;
import java.util.Hashtable;

/**
 *  The converter harness. Parses the options, converts the package
 *  and generates the output files.
 */
public class ConverterHarness {

    /** Converter harness, start conversion */
    public static void main(String[] args) {
	new ConverterHarness().convert(args,null);
    }

    /**
     * Converter harness, start conversion with the given map of files
     */
    public static void startConversion(String[] args, 
                                       Hashtable<String,File> JDTModelMap) {
	// The map is passed to the Converter; when it is null, as from main, the converter works from
	// the class files enumerated on disk.
	new ConverterHarness().convert(args,JDTModelMap);
    }

    private ConversionProfile conversion_profile;
    private boolean delateJCA = false;

    private Converter _converter = null;

    private boolean capGenError = false;

    /**
     * Every failure path ends in System.exit(1), so callers only regain control after a successful
     * run.
     */
    private void convert(String[] args, Hashtable<String,File> JDTModelMap) {

	try {

	    /* Configure -- Parse input arguments */
	    conversion_profile = new ConversionProfile();
	    (new OptionParser(args,conversion_profile)).parse();

	    Notifier.newLine();
	    /* Print standard banner */
	    Notifier.outPrintLn(ToolsVersion.getToolName(1)+
				ToolsVersion.getVersion(1));
	    Notifier.outPrintLn(ToolsVersion.getCopyrightBanner());
	    Notifier.newLine();
	    
	    /* Generate JCA file */
	    generateJCA(JDTModelMap);
	    /* Generate CAP file */
	    try {
		// A CAP failure is only recorded here so that cleanup can remove the export and JCA files
		// written for the failed package.
		generateCAP();
	    } catch (Exception e) {
		capGenError = true;
	    }

	    /* Checks if any file generation failed,
	     * and clean up the converter harness */
	    cleanup();
	    
	    // Signing runs only after cleanup, so it sees the final output directory; the CAP file
	    // name is derived from the package name exactly as the generator derives it.
	    if (conversion_profile.sign) {
		// sign the CAP file with the packager
		String name_component  = Names.getCAPFileName
		    (conversion_profile.package_profile.package_name);
		
		File capfile = new File
		    (conversion_profile.getFullOutputPath(), name_component);
		
		String[] signArgs = {"sign",
				 "-K", conversion_profile.keystore,
				 "-A", conversion_profile.alias, 
				 "-P", conversion_profile.passkey,
				 "-S", conversion_profile.storepass,
				 capfile.toString()};
		
		// A failed packager run ends the process before the summary line is printed.
		if (! com.sun.javacard.packager.Main.invokePackager(signArgs)) {
		    System.exit(1);
		}
	    }
	    
	    Notifier.newLine();
	    // The totals combine converter notices with those counted by the assembler and CAP
	    // generator.
	    Notifier.out("out.1", new Object[] {
		String.valueOf(Notifier.getErrorCount()+Globals.errors),
		String.valueOf(Notifier.getWarningCount()+Globals.warnings)
	    });

	    if(capGenError)
		System.exit(1);

	} catch (Throwable t) {
	    Notifier.error("error.1");
	    t.printStackTrace();
	    System.exit(1);
	}
    }

    /**
     * Convert the classes and generate the JCA
     */
    private void generateJCA(Hashtable<String,File> jdtClassMap) {
	try {
	    Converter converter = new Converter(conversion_profile,jdtClassMap);
	    converter.convert();

	    // The converter is kept only after a successful conversion; generateCAP relies on it being
	    // set.
	    _converter = converter;
	    
	} catch(ConverterException e) {
	    Notifier.newLine();
	    Notifier.out("out.1", new Object[]
			 {String.valueOf(Notifier.getErrorCount()),
			  String.valueOf(Notifier.getWarningCount())});
	    System.exit(1);
	} catch(ConverterInternalError e) {
	    Notifier.error("error.1");
	    e.printStackTrace();
	    System.exit(1);
	} catch (Exception throwable) {
	    Notifier.error("error.1");
	    throwable.printStackTrace();
	    System.exit(1);
	}
    }
    
    /** Generate CAP file */
    private void generateCAP() throws Exception
    {
        // build the CAP file when CAP output is requested
        if((conversion_profile.output&1) != 0) {
		// Bit 1 of output selects CAP generation; -out CAP and NORMALIZED_CAP both set it.
		CapgenWrapper.generateCAPFile
                        (conversion_profile,_converter);
        }

    }

    /**
     * Clean up the unnecessary files when CAP file generation failed
     * or the JCA file is not to be kept.
     */
    private void cleanup() {
	// Setting deleteJCA here makes the next block also remove the JCA file, even when -out JCA
	// asked to keep it.
	if(capGenError) {
	    // delete export file
	    new File(conversion_profile.getFullOutputPath(),
		     Names.getExportFileName(conversion_profile.
					     package_profile.package_name))
		.delete();
	    // delete jca file
	    conversion_profile.deleteJCA = true;
	}
	
	if(conversion_profile.deleteJCA) {
	    String fileName = Names.getJcaFileName
		(conversion_profile.package_profile.package_name);
	    new File(conversion_profile.getFullOutputPath(), fileName).delete();
	    
	    // The debug file is removed only together with the JCA file.
	    if(conversion_profile.debug) {
		String jcfilePath = new String("debug.cap");
		new File(conversion_profile.getFullOutputPath(), jcfilePath).delete();
	    }
	    
	}
    }
  
}
