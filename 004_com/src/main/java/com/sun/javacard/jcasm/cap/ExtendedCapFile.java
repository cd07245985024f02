package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ExtendedConversionProfile;

import java.io.File;

/**
 * Members and methods for ExtendedCapFile manipulation
 * 
 */
public class ExtendedCapFile
{
	BundleMerger bundle;
	ExtendedCapGen gen;

	public ExtendedCapFile(BundleMerger bundle)
	{
		this.bundle = bundle;
		// One generator serves this file and is exposed through getCapGen so it can be configured
		// before gen runs.
		gen = new ExtendedCapGen();
	}

	/**
	 * Get the ExtendedCapFile's ExtendedCap generator
	 * 
	 * @return the Extended Cap generator
	 */
	public ExtendedCapGen getCapGen()
	{
		return gen;
	}

	/**
	 * Generates the extended CAP file from the bundle.
	 * 
	 * @param outFile
	 *            - the output file.
	 * @param cp
	 *            - conversion profile with current conversion parameters.
	 * @exception Exception
	 */
	public void gen(File outFile, ExtendedConversionProfile cp) throws Exception
	{
		// Generation is handed to the single generator created in the constructor, which getCapGen
		// also returns.
		gen.gen(bundle, outFile, cp);
	}

};
