package com.sun.javacard.converter;

import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.MethodInfo;
import com.sun.javacard.cap.PackageInfo;
import com.sun.javacard.cap.attribute.Attribute;
import com.sun.javacard.classfile.ExportFile;
import com.sun.javacard.classfile.ExportLoader;
import com.sun.javacard.converter.bytecode.PackageLinker;
import com.sun.javacard.converter.export.ExportFileBuilder;
import com.sun.javacard.converter.linker.ClassLinker;
import com.sun.javacard.converter.linker.TokenAssigner;
import com.sun.javacard.converter.text.PackageWriter;
import com.sun.javacard.converter.util.ByteUtil;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.converter.verifier.PackageVerifier;
import com.sun.javacard.debug.DebugComponent;
import com.sun.javacard.loader.JavaPackage;
import com.sun.javacard.util.CardUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Drives the conversion process and writes the files of the
 * 'javacard' directory if requested.
 */
public class Converter {

	private static java.util.ResourceBundle messages = java.util.ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");

	// Command line options
	private ConverterOptions config;

	// classes of the package being converted
	private JavaPackage capFile;

	// converted Java Card package in memory
	private PackageInfo converted;

	// loads export files using specified paths
	private ExportLoader classLoader;

	// Accessors.
	public final PackageInfo getConverted() { return converted; }

	public final ExportLoader getClassLoader() { return classLoader; }


	// Main entry point is in ConverterHarness.
	/**
	 * Command line program main method; delegates to ConverterHarness.
	 * @param argv command line arguments.
	 */
	public static void main(String[] argv) {
		ConverterHarness.main(argv);
	}

	/**
	 * Qualifies the applet class names with the package name and
	 * constructs the export loader.
	 * Actual work done in convert() method.
	 */
	public Converter(ConverterOptions opt) {        
	    	config = opt;
		for (int i = 0; i < opt.sourceEntries.length; i++) {
			String s;
			// A name with neither '.' nor '/' is taken as a simple class name and qualified with
			// the package in slash form, e.g. "Foo" in package "a.b" becomes "a/b/Foo"; names
			// already qualified are left alone.
			if ((s = opt.sourceEntries[i].path).indexOf('.') < 0 && s.indexOf('/') < 0) {
				s = (opt.packageInfo.packageName + '.' + s).replace('.', '/');
				config.sourceEntries[i].path = s;
			}
		}
	    	classLoader = new ExportLoader(opt);
	}

	/**
	 * Converts the classes of a single Java package and writes
	 * the requested output files.
	 */
	public final void convert() throws ConverterException {
		boolean safeExport = false;

		// Load old export file, verify that version is not outdated.
		if (config.checkExisting) {
			ExportFile oldExp;
			oldExp = classLoader.loadExportFile(config.packageInfo.packageName);
			// The major version must match the existing export file exactly; any difference is
			// rejected.
			if (oldExp.getMajorVersion() != config.packageInfo.majorVersion) {
				Log.reportError("binary.2",new Object[] {
				  CardUtils.getExportFileName(oldExp.getName()),
				  messages.getString("major"),
				  messages.getString("major")
				});
				throw new ConverterException();
			}
			// The minor version may stay the same or grow, but never drop below the existing
			// export file's.
			if (oldExp.getMinorVersion() > config.packageInfo.minorVersion) {
				Log.reportError("binary.2",new Object[] {
				  CardUtils.getExportFileName(oldExp.getName()),
				  messages.getString("minor"),
				  messages.getString("minor")
				});
				throw new ConverterException();
			}
			// Record whether the minor version differs.
			if ( oldExp.getMinorVersion() == config.packageInfo.minorVersion) {
				config.minorMismatch = false;
				Log.printDebug("progress.4");
			}
			else {
				config.minorMismatch = true; 
				Log.printDebug("progress.5");
			}
		}
		else if (config.packageInfo.minorVersion > 0) {
			Log.reportWarning("warning.9");
		}

		// Read in contents of the package they want to convert.
		capFile = new JavaPackage(config.packageInfo.packageName);
		capFile.setClassPath(config.classPath);
		// Load failures are reported through Log, so the error count checked next decides whether
		// to stop.
		try {
			capFile.load();
		}
		catch (ConverterException2 e) {
			// ignored here; errors are checked next
		}
		checkErrors();

		if (capFile.getClasses().length == 0) {
			Log.reportError("conversion.0", capFile.getName().replace('/','.'));
		}

		for (int i = 0; i < capFile.getClasses().length; i++) {

			boolean r = true;
			int major = capFile.getClasses()[i].getMajorVersion();
			int minor = capFile.getClasses()[i].getMinorVersion();
			String v = String.valueOf(major) + '.' + String.valueOf(minor);
			// Accepted class file versions are 45.0 through 48.65535 and 49.0 exactly; every bad
			// class is reported before stopping.
			if (major < 45 || major > 49) {
				r = false;
			}
			else if (minor < 0 || minor > 65535) {
				r = false;
			}
			else if (major == 49 && minor != 0) {
				r = false;
			}
			if (! r) {
				Log.reportError("conversion.3", new String[] {
				  capFile.getClasses()[i].getName().replace('/','.'),
				  v
				});
			}
			
		}
		checkErrors(); 

		// Initialize object to map class indices to token
		TokenAssigner classToToken;
		// Tokens are prepared from the loaded classes here but assigned only after linking, since
		// they apply to the converted package.
		classToToken = new TokenAssigner(config);
		classToToken.prepare(capFile);
		checkErrors();

		converted = new PackageLinker(capFile, config, classLoader).convert();
		checkErrors();

		// Check the applet AIDs and classes
		validatePackages();
		checkErrors();

		// Verify that class and interface relationships conform to rules
		if (config.options == 2) {
			// only the export file is written
			safeExport = true;
		}
		else {
			safeExport = false;
		}
		new ClassLinker(converted, classLoader, safeExport).link();
		checkErrors();

		// Change class, interface, and method indices to tokens.
		classToToken.assignTokens(converted);
		checkErrors();

		// Run verification on the resulting package.
		converted = new PackageVerifier(converted).verify();
		checkErrors();

		// Create the javacard directory under output dir where the 
		// export and package files will be written.
		char SLASH = File.separatorChar;
		String packageDir = config.packageInfo.packageName.replace('/',SLASH) + SLASH + "javacard";
		File javaCardDir = new File(config.outputDir, packageDir); 
		// A plain file already at the javacard path blocks creating the directory.
		if(javaCardDir.isFile()) {
			Log.reportError("converter.2");
			throw new ConverterException();
		}
		if (!javaCardDir.exists()) {
			javaCardDir.mkdirs();
		}

		// Write the export file if requested.
		if ((config.options & 2) != 0) {
			File file;
			String fname;
			ExportFile export;			

			PackageInfo tmpPkgInfo = converted;
			ConverterOptions tmpOpts = config;
			ExportFileBuilder ef = new ExportFileBuilder(tmpPkgInfo);
			export = ef.build();

			fname = CardUtils.getExportFileName(export.getName());
			file = new File(javaCardDir, fname);
			if (file.isFile() && !file.canWrite()) {
				Log.reportError("converter.3", fname);
				throw new ConverterException();
			}

			try {
				Log.printDebug("progress.3", file.getCanonicalPath());
				FileOutputStream fis = new FileOutputStream(file);
				BufferedOutputStream bis = new BufferedOutputStream(fis);
				DataOutputStream dis = new DataOutputStream(bis);
				export.write(dis);
				dis.flush();
				dis.close();
			} catch (IOException e) { 
				Log.reportError("converter.4", fname);
				throw new ConverterException();
			}
		}

		// Stops before the text output is written if exporting logged errors without throwing.
		checkErrors(); //just in case something went wrong while exporting

		// Write the package in text form if requested.
		if ((config.options & 4) != 0) {
			File file;
			String fname;
			PackageWriter pw;

			pw = new PackageWriter(converted, config, classLoader);
			fname = CardUtils.getPackageFileName(converted.getName());
			file = new File(javaCardDir, fname);
			if (file.isFile() && !file.canWrite()) {
				Log.reportError("converter.3", fname);
				throw new ConverterException();
			}
			PrintWriter out = null;
			try {
				Log.printDebug("progress.3", file.getCanonicalPath());
				out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file)));
				pw.writePackage(out);
			}
			catch (IOException e) {
				Log.reportError("converter.4", fname);
				throw new ConverterException();
			}
			finally {
				if (out != null) {
					out.close();
				}
			}
		      
			// Debug output is written only when the text package file is also requested.
			if (config.writeDebugFiles) {
				/* write some debugging output */ 
				writeDebugOutput(javaCardDir);
			}
		}

		checkErrors();
	}

	/**
	 * Builds the debug component data and, if requested, writes
	 * the mask file.
	 */
	private void writeDebugOutput(File javaCardDir) throws ConverterException {

		Attribute att;
		// fill in the offsets of the code attributes
		int totalOffsetCounter;
	        ClassInfo[] classes;
	        MethodInfo[] methods;

		classes = converted.getClasses();
		for (int i = 0; i < classes.length; i++) {
			ClassInfo c;
			c = classes[i];
			methods = c.getMethods();
			for (int j = 0; j < methods.length; j++) {
				MethodInfo m;
				m  = methods[j];
				att = m.getCode();
				// Each method's code attributes get running offsets starting at 0, e.g. sizes 3
				// and 5 give offsets 0 and 3.
				totalOffsetCounter = 0;
				while (att != null) {
					att.setOffset(totalOffsetCounter);
					totalOffsetCounter += att.getSize();
					att = att.getNext();
				}
			}
		}

                String fname;
		CardUtils.debugComponent = new DebugComponent(converted);

                // Builds the debug component and writes the mask file
                fname = "debug.cap";
                try {		  
                    // The debug bytes are stored in CardUtils even when no mask file is written.
                    CardUtils.debugData = CardUtils.debugComponent.toByteArray();
		    if (config.writeMaskFile) {
      			File file = new File(javaCardDir, "debug.msk");
			FileOutputStream fos = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        DataOutputStream dos = new DataOutputStream(bos);
                        dos.write(CardUtils.debugData, 0, CardUtils.debugData.length);
			dos.flush();  
                        dos.close();
			fos.close();           
 		    }
                }
                catch (IOException e) {
                    Log.reportError("converter.4", fname);    
                    throw new ConverterException();
                } 

	}

	/**
	 * Stop the conversion if any errors were reported
	 */
	private static void checkErrors() throws ConverterException {
		// Any error logged so far ends the conversion, including errors from earlier steps that
		// did not throw.
		if (Log.getErrorCount() != 0) {
			throw new ConverterException();
		}
	}

	/**
	 * Checks the package and applet AIDs and the applet classes.
         */
	private void validatePackages() throws ConverterException {
		// Both the package AID and each applet AID must hold at least 5 bytes; their first 5 bytes
		// are compared.
		byte[] myaid = config.packageInfo.aid;
		byte[] myaid6 = new byte[] {
			myaid[0],myaid[1],myaid[2],myaid[3],myaid[4]
		};
		// check against imported packages
		ExportFile[] others;
		others = classLoader.getLoadedExports();
		for (int i = 0; i < others.length; i++) {
			// No imported package other than this one may use the same AID.
			if (Arrays.equals(others[i].getAid(), myaid) && 
			   !others[i].getName().equals(config.packageInfo.packageName)) { 
				Log.reportError("binary.65");
				throw new ConverterException(); 
			}
		}
		HashSet appnames = new HashSet();
		for (int i = 0; i < config.sourceEntries.length; i++) {
			byte[] i6xx = config.sourceEntries[i].aid;
			byte[] i6 = new byte[] {
				i6xx[0],i6xx[1],i6xx[2],i6xx[3],i6xx[4]
			};
			// An applet AID must differ from the package AID but share its first 5 bytes.
			if (Arrays.equals(myaid,i6xx)) {
				Log.reportError("binary.53");
				throw new ConverterException();
			}
			if (!Arrays.equals(myaid6, i6)) {
				Log.reportError("binary.52");
				throw new ConverterException();
			}
			ClassInfo appClass;
			if ((appClass = converted.findClass(config.sourceEntries[i].path)) == null) {
				Log.reportError("binary.54", new Object[] { 
					config.sourceEntries[i].path,
					converted.getName().replace('/','.')
				});
				throw new ConverterException();
			}
			if (! appClass.isApplet()) {
				Log.reportError("binary.55", new Object[] { 
					config.sourceEntries[i].path
				});
				throw new ConverterException();
			}
			if (appClass.isAbstract()) {
				Log.reportError("binary.67", new Object[] {
					config.sourceEntries[i].path
				});
				throw new ConverterException();
			}

			// Applet AIDs are compared as colon-joined hex so duplicates are caught.
			String h = ByteUtil.joinHex(i6xx,":");
			if (appnames.contains(h)) { 
				Log.reportError("binary.56", new Object[] { 
					h 
				});
				throw new ConverterException();
			}
			appnames.add(h);

			// another check against imported packages
			others = classLoader.getLoadedExports();
			// An applet AID must not equal the AID of any imported package.
			for (int j = 0; j < others.length; j++) {
				byte myaidx[] = others[j].getAid();
				if (Arrays.equals(myaidx, i6xx)) {
					Log.reportError("binary.61");
					throw new ConverterException(); 
				}
			}
		}
	}

}
