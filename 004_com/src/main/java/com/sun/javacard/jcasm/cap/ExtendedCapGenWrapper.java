package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.Converter;
import com.sun.javacard.converter.ExtendedConversionProfile;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.ParseException;
import com.sun.javacard.jcasm.Parser;
import com.sun.javacard.offcardverifier.Verifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Vector;

/**
 * Parses each package's .jca file, merges the packages into a bundle, links them, writes the
 * extended CAP file and can run the off-card verifier.
 */
public class ExtendedCapGenWrapper {

	/**
	 * converters and cp.packageConvProfiles are indexed together, so cp.packageConvProfiles needs
	 * at least converters.length entries. Throws CapGenWrapperException if any error was counted.
	 */
	public static void generateCAPFile(ExtendedConversionProfile cp,
			Converter[] converters) throws Exception {

		ExtendedConversionProfile conversion_profile = cp;

		File output_file = null;
		File input_file = null;

		// Parser instance:
		Parser parser = null;

		boolean verifierError = false;

		String cap_file_name = Names.getCAPFileName(conversion_profile.bundleProfile.bundle_name);
		output_file = new File(conversion_profile.getFullOutputPath(),
				cap_file_name);
		Globals.setMode(1);
		// Keep track of the JCPackage objects
		// so we can process them as a bundle.
		JCPackage[] jcPackages = new JCPackage[converters.length];
		// Go thru each package's .jca file. The parser must extract
		// the information and create a JCPackage object, placing it
		// in the array above.
		for (int i = 0; i < converters.length; i++) {
			// Open the input file (*.jca)
			String jca_file_name = Names.getJcaFileName(conversion_profile.packageConvProfiles[i].package_profile.package_name);
			input_file = new File(
					conversion_profile.packageConvProfiles[i].getFullOutputPath(), 
					jca_file_name);
			JCPackage pack;
			// Open File for Parsing
			try {
				BufferedInputStream bis = new BufferedInputStream(
						new FileInputStream(input_file));
				// One Parser is created and then re-initialised for each later file; parsing goes
				// through static methods.
				if (parser == null) {
					parser = new Parser(bis);
				} else {
					Parser.ReInit(bis);
				}
				Parser.setInputSpec(input_file.getAbsolutePath());
				pack = null;
			} catch (FileNotFoundException e) {
				Object[] arguments = { input_file.getName() };
				Msg.error("main.17", arguments);
				throw new CapGenWrapperException();
			}
			// Parse the file and add result to list of parsed packages
			try {
				// On a parse error the slot stays null and the error count rises, so nothing after
				// it merges or generates.
				pack = Parser.packageDeclaration();
				jcPackages[i] = pack;
			} catch (ParseException e) {
				Notifier.logStackTrace(e);
				Globals.incrementErrors();
			}
		} // end for each package.

		// Post-process the packages: flag interface-only packages as 2.3
		// packages and report any package that is not a 2.3 package.
		for (JCPackage pack : jcPackages) {
			// Packages that failed to parse are already counted as errors.
			if (pack == null) {
				continue;
			}
			// A package that holds only interfaces is accepted as 2.3 by marking it; any other
			// package not already 2.3 is reported.
			if (pack.hasOnlyInterfaces() && !pack.is23Package()) {
				pack.set23Flag();
			}
			if (!pack.is23Package()) {
				Msg.error("cap.6", new Object[] { pack.getName() });
			}
		}
		BundleMerger bundle = null;
		if (Globals.getErrors() == 0) {
			// Now merge the packages into a bundle:
			bundle = new BundleMerger(jcPackages, cp, null);
			bundle.merge();
			// Resolve the intra and inter-package references.
			CapLinker.link(jcPackages, null);
			bundle.checkBundleExports();
			bundle.fixMethodPackageTokens();
		}
		// Generate the Linked CAP file.
		if (Globals.getErrors() == 0) {
			ExtendedCapFile cap = new ExtendedCapFile(bundle);

			try {

				cap.gen(output_file, conversion_profile);

				if (conversion_profile.noVerify == false) {
					boolean verify = false;
					for (int i = 0; i < conversion_profile.packageConvProfiles.length; i++) {
						ConversionProfile package_conversion_profile = conversion_profile.packageConvProfiles[i];

						ExportFileManager expM = conversion_profile.initialExportFileManagers[i];

						File thisExpFile = new File(
								package_conversion_profile.getFullOutputPath(),
								Names.getExportFileName(package_conversion_profile.package_profile.package_name));

						// Verification runs only when at least one package's export file exists;
						// each existing one is first built through its manager.
						if (thisExpFile.exists() && Globals.getErrors() == 0) {
							expM.buildExportFile(
									thisExpFile,
									package_conversion_profile.package_profile.package_name);
							verify = true;
						}
					}
					if (verify) {
						callVerifier(conversion_profile.initialExportFileManagers,
								output_file);
					}
				} else {
					Notifier.progress("converter.11");
				}
			} catch (Exception e) {
				// Translate lower-level exceptions into a
				// more meaningful error message
				Globals.incrementErrors();
				ErrorTranslator et = ErrorTranslator.getTranslator(e,
						cap.getCapGen(),
						conversion_profile.initialExportFileManagers);
				if (et != null) {
					Notifier.error(et.toString());
				} else {
					// An exception whose text contains the VerifierError class name is shown as a
					// verifier message, without the prefix up to and including that name.
					int index = e
							.toString()
							.indexOf(
									"com.sun.javacard.offcardverifier.VerifierError:");
					String verifierMessage = null;
					if (index != -1) {
						verifierMessage = Msg.getMessage("ver.err")
								+ e.toString().substring(
										index
												+ "com.sun.javacard.offcardverifier.VerifierError:"
														.length());
						Notifier.error(verifierMessage);
						verifierError = true;
					} else {
						// Unexpected Exception
						Notifier.logStackTrace(e);
					}
				}
			}
		}
		if (Globals.getErrors() != 0) {
			if (verifierError && conversion_profile.noVerify == false) {
				Notifier.out("error.3");
			} else {
				Notifier.out("error.4");
			}
			// A CAP file left after any error is deleted; failing to delete it gives only a
			// warning.
			if (output_file.exists() && !output_file.delete()) {
				Notifier.warning("warning.12", output_file.getName());
			}
			throw new CapGenWrapperException();
		}

	}

	private static void callVerifier(ExportFileManager[] managers, File outFile)
			throws Exception {
		if (managers != null) {
			HashSet<File> exps = new HashSet<File>();
			for (int i = 0; i < managers.length; i++) {
				ExportFileManager expM = managers[i];
				// The "java/lang" export file is requested before the manager's Java export files
				// are collected.
				expM.getExportFile("java/lang");
				exps.addAll(expM.getJavaExportFiles());
			}

			// Duplicate export files across managers are removed by the set before verifying.
			Verifier.verifyCap(outFile, null, new Vector<File>(exps));
		} else {
			Notifier.warning("converter.10");
		}
	}

}
