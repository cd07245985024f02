package com.sun.javacard.converter;

import java.io.File;

/** The conversion profile stores all the settings for a conversion.
 * The settings include
 *    the package profile
 *    the classes to be converted
 *    the paths to the class and export files
 *    the output directory
 * and other information.
*/
public class ConversionProfile {
	
	// Constant defining output options
	public static final byte OUTPUT_CAP_FILE	        = 0x1; //Binary Java Card Applet Package binary file format
	/**
	 * The output settings are bit flags and can be combined in output.
	 */
	public static final byte OUTPUT_EXP_FILE        = 0x2; // Export file (binary)
	public static final byte OUTPUT_JCA_FILE        = 0x4; // Converted applet file (ASCII).
	public static final byte OUTPUT_NORMALIZED_CAP  = 0x8; // reserved flag.
	
	public boolean int_supported        = false;
	public boolean this_exp_provided = false;
	public boolean debug     = false;
	public boolean profile   = false;
	public boolean verify    = false;
	public boolean mask      = false;
    public boolean noVerify  = false;  // Disabled by default
    public boolean packageUpgrade = false;
	/**
	 * A bitwise OR of the OUTPUT_* flags; 0 asks for no output files.
	 */
	public int     output    = 0;
	public boolean deleteJCA = true;
	
	public String[] export_path    = null;
	public String   class_root  = null;
	public File[] classes;
	public String   output_dir  = null;
	public PackageProfile	package_profile = null;
	public AppletProfile[] applets_profile = null;
    /**
     * Classpath folder of the API export files, as the verifier names it for its default target.
     */
    public String APIExpDir = "api_export_files_3.2.0";
    public String inputCapName = null;
    public boolean sign = false;

    // Signature parameters
    public String keystore = "";
    public String storepass = "";
    public String alias = "";
    public String passkey = "";

    // return <output_dir>/<package path>/javacard
	public File getFullOutputPath(){
		String output_path;
		// Package names use '/' separators; a/b gives a/b/javacard below output_dir.
		output_path = new String( package_profile.package_name.replace('/',File.separatorChar)+File.separatorChar+"javacard");
		return new File(output_dir, output_path);
	}

}
