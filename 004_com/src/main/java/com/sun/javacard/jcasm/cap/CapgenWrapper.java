/*
 * Generates the CAP for one package: it parses the .jca file in the output directory, builds a
 * CapFile, links it, writes the CAP and optionally runs the off-card verifier. Each stage runs
 * only while Globals.errors is zero, so the first failure skips the rest. Any nonzero count at the
 * end deletes the CAP, prints a summary and throws CapGenWrapperException. The parser is driven
 * through static Parser members after its construction.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.Converter;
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
import java.util.Vector;

/**
 * This class is a wrapper over the CAP file generator.
 */
public class CapgenWrapper {

	public static void generateCAPFile(ConversionProfile profile, Converter converter)
			throws Exception {
		File jcaFile = null;
		BufferedInputStream jcaInputStream = null;
		CapFile capFile = null;
		File capOutputFile = null;
		JCPackage jcp = null;
		String filePrefix = null;	
		boolean isVerifierError = false;
		Globals.mode = 1;
		// Counts left by an earlier package in this JVM must not fail this one.
		Globals.resetCounters();

		filePrefix = Names.getJcaFileName(profile.package_profile.package_name);
		jcaFile = new File(profile.getFullOutputPath(), filePrefix);

		String capName = Names.getCAPFileName(profile.package_profile.package_name);
		capOutputFile = new File(profile.getFullOutputPath(), capName);
		try {
			jcaInputStream = new BufferedInputStream(new FileInputStream(jcaFile));
			// The instance is discarded; the parse below goes through static Parser members.
			new Parser(jcaInputStream);
			Parser.inputSpec = jcaFile.getAbsolutePath();
		} catch (FileNotFoundException _e) {
			Msg.error("main.16", new Object[] { jcaFile.getName() });
			profile.getFullOutputPath().getAbsolutePath();
			throw new CapGenWrapperException();
		}
		try {
			// A parse error is printed and counted rather than thrown, so the later error checks
			// skip the remaining stages and the final block reports the failure.
			jcp = Parser.PackageDeclaration();
		} catch (ParseException ex) {
			System.err.println(ex);
			Globals.errors++;
		}
		if (Globals.errors == 0) {
			capFile = new CapFile(jcp);
		}
		if (Globals.errors == 0) {
			CapLinker.link(jcp);
		}
		if (Globals.errors == 0) {
			try {
				capFile.gen(capOutputFile, profile, converter);
				// Verification runs only if the package's export file exists in the output
				// directory; otherwise it is skipped without a message. When this_exp_provided is
				// set, that package is first loaded into the export file manager.
				if (!profile.noVerify) {
					if (profile.this_exp_provided) {
						converter.getExportFileManager().load(
								profile.package_profile.package_name);
					}
					File impExpFile = new File(profile.getFullOutputPath(),
							Names.getExportFileName(profile.package_profile.package_name));
					if (impExpFile.exists() && Globals.errors == 0) {
						callVerifier(converter, capOutputFile,
								jcp.getName(), impExpFile);
					}
				} else {
					Notifier.progress("converter.11");
				}
			} catch (Exception ex) {
				Globals.errors++;
				ErrorTranslator err = ErrorTranslator.getTranslator(ex,
						capFile.getCapGen(), converter.getExportFileManager(),
						converter);
				if (err != null) {
					System.err.println(err);
				} else {
					String verifErrMsg = "com.sun.javacard.offcardverifier.VerifierError:";
					int verifErrIndex = ex.toString().indexOf(verifErrMsg);
					String tail = null;
					if (verifErrIndex != -1) {
						tail = Msg.getMessage("ver.err")
								+ ex.toString().substring(
										verifErrIndex + verifErrMsg.length());
						isVerifierError = true;
					} else {
						tail = ex.toString();
					}
					System.err.println(tail);
				}
			}
		}
		if (Globals.errors != 0) {
			capOutputFile.delete();
			Notifier.newLine();
			profile.getFullOutputPath().getAbsolutePath();
			if (isVerifierError && !profile.noVerify) {
				Notifier.out("error.3");
			} else {
				Notifier.out("error.4");
			}
			throw new CapGenWrapperException();
		}
	}

	/**
	 * Loads java/lang, takes the manager's list of export files, adds the package's own export
	 * file and verifies the CAP stream, which the finally block closes. With a null converter it
	 * only warns.
	 */
	private static void callVerifier(Converter converter, File capOutFile,
			String packageName, File exportFile) throws Exception {
		FileInputStream verScrIns = null;
		if (converter != null) {
			ExportFileManager expFileManager = converter.getExportFileManager();
			expFileManager.getExportFile("java/lang");
			Vector expFiles = expFileManager.getJavaExportFiles();
			if (exportFile != null) {
				expFiles.addElement(exportFile);
			}
			verScrIns = new FileInputStream(capOutFile);
			try {
				Verifier.verifyCap(verScrIns, packageName, expFiles);
			} catch (Exception ex) {
				throw ex;
			} finally {
				verScrIns.close();
			}
		} else {
			Notifier.warning("converter.10");
		}
	}
}
