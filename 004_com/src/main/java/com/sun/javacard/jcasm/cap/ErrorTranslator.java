package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.Converter;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.offcardverifier.AbstrInterpError;
import com.sun.javacard.offcardverifier.SafeptrError;

/**
 * Base for the translators of verifier exceptions. It holds the generator and the export file
 * manager for subclasses.
 */
public class ErrorTranslator {
	
	protected CapGen capGen = null;
	protected ExportFileManager expM = null;

	/**
	 * Creates an ErrorTranslator instance based on the Exception object
	 * thrown by the offcardverifier lib.
	 * 
	 * @param verExc
	 * 			The Exception thrown by the verifier lib.
	 * @param capGen
	 * 			The generator 
	 * @param expM
	 * 			The Export File Manager 
	 * @param converter
	 * 			The converter
	 * @return the matching translator, or null if the exception type is not handled
	 */
	public static ErrorTranslator getTranslator(Exception verExc, CapGen capGen, ExportFileManager expM,
			Converter converter) {
		// Only SafeptrError and AbstrInterpError have translators. Any other exception yields
		// null, which callers must handle.
		if (verExc instanceof SafeptrError) {
			return new SafeptrErrorTranslator((SafeptrError) verExc, capGen, expM);
		} else if (verExc instanceof AbstrInterpError) {
			return new AbstrInterpErrorTranslator((AbstrInterpError) verExc, capGen, expM, converter);
		} else
			return null;
	}

	/**
	 * Both arguments are stored as given, without null checks.
	 */
	public ErrorTranslator(CapGen capGen, ExportFileManager expM) {
		this.capGen = capGen;
		this.expM = expM;
	}

}
