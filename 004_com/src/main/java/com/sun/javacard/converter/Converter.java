package com.sun.javacard.converter;

import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JPackage;
import com.sun.javacard.converter.checkers.ReferenceChecker;
import com.sun.javacard.converter.checkers.SubsetChecker;
import com.sun.javacard.converter.converters.PackageConverter;
import com.sun.javacard.converter.efbuilder.ExportFileBuilder;
import com.sun.javacard.converter.jcawriter.JcaWriter;
import com.sun.javacard.converter.optimizers.Optimizer;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.debugcomponent.DebugComponent;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;

/** The Converter coordinates the conversion process.
 * It returns normally if the conversion succeeds, or return
 *  by throwing an ConverterException if error occurs.
 */
public class Converter {

    /**
     * Message texts come from this bundle; the keys passed to Notifier are resolved there.
     */
    protected static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");

	/** Major version number of the CAP file */
	public static final byte CAP_MAJOR_VERSION = 2;
	/** Minor version number of the CAP file */
	public static final byte CAP_MINOR_VERSION = 1;
	/** Major version number of the export */
	public static final byte EXP_MAJOR_VERSION = 2;
    /** The lowest minor version of export file this converter can accept*/
    public static final byte MIN_EXP_MINOR_VERSION = 1;
    /** The highest minor version of the export file this converter can accept*/    
    public static final byte MAX_EXP_MINOR_VERSION = 2;
    /** Major version number of the JCA file */
    public static final byte JCA_MAJOR_VERSION = 2;
    /** Minor version number of the JCA file */
    public static final byte JCA_MINOR_VERSION = 1;

    /** The lowest major version number of classfile this converter can accept*/
    public static final int MIN_CLASSFILE_MAJOR_VERSION = 0x2D; // JDK 1.1
    /** The highest major version number of classfile this converter can accept*/
    public static final int MAX_CLASSFILE_MAJOR_VERSION = 0x32; // JDK 1.6
    /** The lowest minor version number of classfile this converter can accept*/
    public static final int MIN_CLASSFILE_MINOR_VERSION = 0x00;
    /** The highest minor version number of classfile this converter can accept*/
    public static final int MAX_CLASSFILE_MINOR_VERSION = 0xFFFF;

	private ConversionProfile conversion_profile;

	private JPackage java_package;
	private JcPackage jc_package;
    private ExportFileManager export_file_manager;

    /** Get the converted package */
    public JcPackage getJcPakcage(){
        return jc_package;
    }
    
    //Get the export file manager for this converter.
     public ExportFileManager getExportFileManager(){
        return export_file_manager;
    }

	public Converter(ConversionProfile profile, Hashtable<String, File> exportFileMap) {
		this.conversion_profile = profile;
		// Assume install class is inside package, but if / OR . are found
		// then this is not the case
		for (int i = 0; i < profile.applets_profile.length; i++) {
			String installClass = profile.applets_profile[i].install_class;
			// Only a bare class name is qualified: with package a/b, install class X becomes
			// a/b/X.
			if ((installClass.indexOf('.') < 0) && (installClass.indexOf('/') < 0)) {
				String fqClassName = (profile.package_profile.package_name+'.'+installClass).replace('.', '/');
				this.conversion_profile.applets_profile[i].install_class = fqClassName;

			}
		}
        // Built after install class names are qualified, because the profile is shared with it.
        export_file_manager = new ExportFileManager(profile, exportFileMap);
	}

	/** Convert the class files of the package and write the requested output files.
	 * @throws Exception If error occurs.
	 */
	public void convert() throws Exception{
  
        // Load this export file (if there's any)
        if (conversion_profile.this_exp_provided) {
            // An existing export file for this package is taken as the earlier version and checked
            // against the new version numbers.
            EfExportFile thisExportFile = export_file_manager.load(conversion_profile.package_profile.package_name);
            // Check binary version compatibility for upgrade
            checkBinaryCompatibility(thisExportFile);
        } else {
            // No export file for this package: warn if a minor version above 0 was given
            if (conversion_profile.package_profile.minor_version > 0)
            	Notifier.warning("warning.9");
        }
		
		java_package = new JPackage(conversion_profile.package_profile.package_name);
		java_package.parse(conversion_profile.classes);
        try {
            // Resolve problems are reported through Notifier, so the exception itself is not
            // needed.
            java_package.resolve();
        } catch (PrecheckException p) {
            // Ignored here; reported errors are caught by checkError() below
        }
        // Each phase is followed by checkError so later phases never run on a package that already
        // has errors.
        checkError();

		// This error is only recorded; checkError after the class file version check stops the
		// conversion.
		if (java_package.getClasses().length == 0) {
			Notifier.error("conversion.0", java_package.getPackageName().replace('/', '.'));
		}

		checkClassFileVersion();

		checkError();

        SubsetChecker subsetChecker = new SubsetChecker(conversion_profile);
        
		subsetChecker.check(java_package);

		checkError();

        PackageConverter packageConverter = new PackageConverter(java_package, conversion_profile, export_file_manager);
		jc_package = packageConverter.convert();


		checkError();
		checkAidConsistency();


		checkError();
        // Check for unresolved references
        boolean exportOnly = false;
		// Tells the reference checker that only an export file was asked for, with no other
		// output.
		if (conversion_profile.output == ConversionProfile.OUTPUT_EXP_FILE) exportOnly = true;

        ReferenceChecker refChecker = new ReferenceChecker(jc_package, export_file_manager, exportOnly);
        refChecker.check();    
		checkError();

		// The subset check runs again on the converted package, after the earlier pass over the
		// class files.
		subsetChecker.check(jc_package);
		checkError();

		// Optimizing comes after all checks, so the output files are built from the optimized
		// package.
		jc_package = new Optimizer(jc_package).optimize();
		checkError();

		File outputPath = determineOutputPath();

        // Write export file
		if ((conversion_profile.output & ConversionProfile.OUTPUT_EXP_FILE) != 0) {
			EfExportFile eff = new ExportFileBuilder(jc_package, conversion_profile).build();
			outputExportFile(eff, outputPath);
		}
		checkError();

        // Write JCA and Debug files
		if ((conversion_profile.output & ConversionProfile.OUTPUT_JCA_FILE) != 0) {
			outputJCAFile(outputPath);
			// The debug component is only made when JCA output is also requested.
			if (conversion_profile.debug) {
				outputDebugComponent(outputPath);
			}
		}

		checkError();
	}

    /** Check if this.export file is binary-compatible with the new version*/
    private void checkBinaryCompatibility(EfExportFile oldEf) throws Exception{
        // The major version must match exactly and the minor version may not go down; an equal
        // minor means no upgrade, a higher one means an upgrade.
        if (oldEf.getPackageMajorVersion() != conversion_profile.package_profile.major_version){
            Notifier.error("binary.2", 
            new Object[] {Names.getExportFileName(oldEf.getPackageName()), messages.getString("major"), messages.getString("major")});
            throw new ConverterException();
        }
        if (oldEf.getPackageMinorVersion() > conversion_profile.package_profile.minor_version){
            Notifier.error("binary.2", new Object[] {Names.getExportFileName(oldEf.getPackageName()), 
            messages.getString("minor"), messages.getString("minor")});
            throw new ConverterException();
        }
        if (oldEf.getPackageMinorVersion() == conversion_profile.package_profile.minor_version){
            // Package is not upgraded
            conversion_profile.packageUpgrade = false;
            Notifier.progress("progress.4");
        }
        else{
            conversion_profile.packageUpgrade = true;
            Notifier.progress("progress.5");
        }
    }

	/** Check if the classfile version is supported.
	 */
	private void checkClassFileVersion() {
		for (JClassFile classFile : java_package.getClasses()){
            boolean supported = true;
            int major = classFile.getMajorVersion();
            int minor = classFile.getMinorVersion();
            String ver = String.valueOf(major) + '.' + String.valueOf(minor);
            // Accepts majors 0x2D to 0x32, and for 0x32 only minor 0; for example 50.3 is
            // rejected.
            if (major < MIN_CLASSFILE_MAJOR_VERSION || major > MAX_CLASSFILE_MAJOR_VERSION) {
                supported = false;
            } else if (minor < MIN_CLASSFILE_MINOR_VERSION || minor > MAX_CLASSFILE_MINOR_VERSION) {
                supported = false;
            } else if ( (major == MAX_CLASSFILE_MAJOR_VERSION ) && (minor != MIN_CLASSFILE_MINOR_VERSION)){
                supported = false;
            }
            
			if (!supported) {
                Notifier.error("conversion.3", new String[]{classFile.getClassName().replace('/', '.'), ver});
            }
		}
	}

	/** Get the output path (output_dir/output_package_dir/javacard)
	 * @throws Exception If error occurs.
	 */
	private File determineOutputPath() throws Exception{
		String path = conversion_profile.package_profile.package_name.replace('/', File.separatorChar) +
                      File.separatorChar +
                      "javacard";
		String basePath = conversion_profile.output_dir;

		File outputPath = new File(basePath, path);

		// A plain file at the output directory path makes writing impossible, so conversion stops.
		if (outputPath.isFile()) {
			Notifier.error("converter.2");
			throw new ConverterException();
		}

		if (!outputPath.exists()) {
			outputPath.mkdirs();
		}

		return outputPath;
	}

	/** Write the export file in binary form.
	 * @param exportFile The export file to write.
	 * @param outputPath Directory in which to write the export file
	 * @throws Exception If error occurs.
	 */
	private void outputExportFile(EfExportFile exportFile, File outputPath) throws Exception {
		String outputFileName = Names.getExportFileName(exportFile.getPackageName());
		
		File outputFile = new File(outputPath, outputFileName);
        // Checked first so a read-only file gives a clear error instead of an IOException.
        if (outputFile.isFile() && !outputFile.canWrite()) {
            Notifier.error("converter.3", outputFileName);
            throw new ConverterException();
        }
        
        try {
            Notifier.progress("progress.3", outputFile.getCanonicalPath());
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
            exportFile.toBinary(dataOutputStream);
            dataOutputStream.flush();
            dataOutputStream.close();
        } catch (java.io.IOException ioe) {
            Notifier.error("converter.4", outputFileName);
            throw new ConverterException();
        }
	}

	/** Send the conversion result to the PrintWriter which
	 * is opened and closed in this functions.
	 * @param outputPath Directory in which to write the JCA file
	 * @throws Exception If error occurs.
	 */
	private void outputJCAFile(File outputPath) throws Exception {
		JcaWriter jcaWriter = new JcaWriter(jc_package, conversion_profile, export_file_manager);

		String jcaFileName = Names.getJcaFileName(jc_package.getPackageName());

		File jcaFile = new File(outputPath, jcaFileName);

		if (jcaFile.isFile() && !jcaFile.canWrite()) {
			Notifier.error("converter.3", jcaFileName);
			throw new ConverterException();
		}

		PrintWriter outputWriter = null;
		try {
			Notifier.progress("progress.3", jcaFile.getCanonicalPath());
			outputWriter=new PrintWriter(new BufferedOutputStream(new FileOutputStream(jcaFile)));
			jcaWriter.write(outputWriter);
		} catch (IOException e) {
			Notifier.error("converter.4", jcaFileName);
			throw new ConverterException();
		} finally {
			if (outputWriter != null) {
				outputWriter.close();
			}
		}
	}

	/** Generate the debug component; in mask mode also write it to a binary file.
	 * @param outputPath Directory in which to write the debug file
	 * @throws Exception If error occurs.
	 */
	private void outputDebugComponent(File outputPath) throws Exception {
		JcClass[] classes = jc_package.getClasses();
		
		/* Set the PC for debug component */
		for (int i = 0; i < classes.length; i++) {
			JcMethod[] methods = classes[i].getMethods();
			for (int j = 0; j < methods.length; j++) {
				JcInstruction instr = methods[j].getCode();
				int pc = 0;
				while (instr != null) {
					instr.setPC(pc);
					pc += instr.getSizeInBytes();
					instr = instr.getNextInstr();
				}
			}
		}
		Globals.debugComp = new DebugComponent(jc_package);
		String debugFileName = "debug.cap";	
		
		try {
			// The debug data is always kept in Globals; it is written to debug.msk only in mask
			// mode.
			Globals.outputDebugData = Globals.debugComp.toByteArray();
			if (conversion_profile.mask) {
				File maskFile = new File(outputPath, "debug.msk");
				FileOutputStream fos = new FileOutputStream(maskFile);
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fos));
				dos.write(Globals.outputDebugData, 0, Globals.outputDebugData.length);
				dos.flush();
				dos.close();
				fos.close();
			}		
		} catch (java.io.IOException ioe) {
			Notifier.error("converter.4", debugFileName);
			throw new ConverterException();
		}	
	}

	/** Tell the uper layer whether any error occured during conversion.
	 * If any error occured, an ConverterException is thrown
	 * @throws Exception If error occurs.
	 */
	private void checkError() throws Exception{
		// Errors are counted by Notifier across phases, so one nonzero count stops conversion at
		// the next check.
		if (Notifier.getErrorCount() != 0)
			throw new ConverterException();
	}

    /* Check whether the AID of this package is consistent with what declared in previous packages and applets */
    private void checkAidConsistency() throws Exception {
    
        // Get this AID (from profile)
        byte thisPackageAID[] = conversion_profile.package_profile.aid;
        // Assumes the package AID has at least 5 bytes; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        byte thisPackageAID5byte[] = {thisPackageAID[0], thisPackageAID[1], thisPackageAID[2], thisPackageAID[3], thisPackageAID[4]};
        
        // (1) check if any of the dependencies' AID is the same as this package's, we cannot have
        // 2 different packages with the same AID.
        EfExportFile efs[] = export_file_manager.getExportFiles();

        for (int i=0; i<efs.length; i++){
            // The same AID under a different package name is a conflict; the package's own earlier
            // export file is allowed.
            if (Arrays.equals(efs[i].getAID(), thisPackageAID) && 
                (!efs[i].getPackageName().equals(conversion_profile.package_profile.package_name)) ){
                Notifier.error("binary.65");
                throw new ConverterException();
            }
        }

        // (2) Now loop through the applets, verifying that they have different AIDs
        HashSet<String> checkedAids = new HashSet<String>();
        for (int i = 0; i < conversion_profile.applets_profile.length; i++) {
            byte appletAID[] = conversion_profile.applets_profile[i].aid;
            // Every applet AID must also have at least 5 bytes and begin with the package's first
            // 5 bytes.
            byte appletAID5byte[] = {appletAID[0], appletAID[1], appletAID[2], appletAID[3], appletAID[4]};
            if (Arrays.equals(thisPackageAID, appletAID)) {
                Notifier.error("binary.53");
                throw new ConverterException();
            }

            // Comparing only first 5 bytes
            if (!Arrays.equals(thisPackageAID5byte, appletAID5byte)) {
                Notifier.error("binary.52");
                throw new ConverterException();
            }
            
            String installClass = conversion_profile.applets_profile[i].install_class;
            JcClass installClassObj = jc_package.getClass(installClass);
            if (installClassObj == null) {
                Notifier.error("binary.54", new Object[]{installClass, jc_package.getPackageName().replace('/','.')});
                throw new ConverterException();
            }
            if (!installClassObj.isApplet()) {
                Notifier.error("binary.55", new Object[] {installClass});
                throw new ConverterException();
            }
            if (installClassObj.isAbstract()) {
                Notifier.error("binary.67", new Object[] {installClass});
                throw new ConverterException();
            }
            
            // The hex string form lets the set find duplicate AIDs by value, since byte arrays
            // compare by identity.
            String appletAIDString = Strings.toHexString(appletAID, ":");
            
            if (checkedAids.contains(appletAIDString)) {
                Notifier.error("binary.56", new Object[]{appletAIDString});
                throw new ConverterException();          
            }
            checkedAids.add(appletAIDString);

            // (3) The applet AID must not match the AID of any of the export files
            EfExportFile[] efArray = export_file_manager.getExportFiles();
            // Applet AIDs must also differ from every package AID known through loaded export
            // files.
            for (EfExportFile ef : efArray) {
                if (Arrays.equals(ef.getAID(), appletAID)) {
                    Notifier.error("binary.61");
                    throw new ConverterException();
                }
            }
        }
    }
}
