package com.sun.javacard.converter;

import com.sun.javacard.exportfile.ExportFileManager;

import java.io.File;

/**
 * Conversion profile for multiple packages. Holds an arry of conversion profiles on
 * per package basis. Other conversion varaibles concerned with the CAP file name etc move up
 * to this class.
 */
public class ExtendedConversionProfile {
  
    /**
     * Must be set before getFullOutputPath() is called.
     */
    public BundleProfile         bundleProfile   = null;
	public boolean               debug = false;
	
	/**
	 * Containts if any of the passed in CAP files is of the format 2.2.1 or later.
	 * Some flags that are normally computed along the converter processes are
	 * precomputed using this capabilty
	 */
	public boolean               useCapComponents = false;
    
    /**
     * One profile per package. reorderPackages() changes the order but not the contents.
     */
    public ConversionProfile []  packageConvProfiles = null;
    
    public StaticResourceProfile []  staticResourceProfiles = null;

	/** Are Integer types supported (default is false) */
	public boolean               int_supported = false;						
	
	/**
     * The search path for export files.
     */
    public String [] 	export_path;

    /**
     * The output directory of the conversion.
     */
    public String 	output_dir;
	
	  /**
     * The value of the "noverify" parameter passed to the command line.
     *
     * If false (the default value) the Export File Verifier is
     * run over all the export files on the classpath to check for errors.
     * If true, then the verification is suppressed.
     *
     */
    public boolean               noVerify = false;
    
    /**
     * The value of the "output" parameter passed to the command line.
     *
     * The value of this variable indicates what type of output is expected from
     * the converter.
     */
    public int 	output;

    /**
     * The value of the "-sign" parameter passed to the command line.
     *
     * If false (the default value) then the CAP file will not be signed,
     * otherwise true.
     *
     */
    public boolean               sign = false;

    /**
     * The value of the "-keystore" parameter passed to the command line.
     * Represents the keystore that contains the keys.
     */
    public String keystore;

    /**
     * The value of the "-storepass" parameter passed to the command line.
     * this parameter represents the store password for protecting
     * the integrity of the keystore
     */
    public String          	   storepass;
    /**
     * The value of the "-alias" parameter passed to the command line.
     * The alias of the key in the keystore.
     */
    public String               alias;

    /**
     * The value of the "-passkey" parameter passed to the command line.
     * The passkey used when signing a package.
     */
    public String                passkey;

    /**
     * The list of initial export File ManagerManager loaded from the command line
     *
     */
    public ExportFileManager []   initialExportFileManagers = null;


    /**
     * Returns output_dir/<bundle path>/javacard, or output_dir itself when bundle_name is null.
     * For example, output_dir "out" and bundle "a/b" give out/a/b/javacard.
     */
    public File getFullOutputPath() {
        File full_path = null;
        String sub_dir = bundleProfile.bundle_name;
        if (sub_dir != null) {
            sub_dir = bundleProfile.bundle_name.replace('/', File.separatorChar) + File.separatorChar + "javacard";
        } else {
            sub_dir = "";
        }

        full_path = new File(output_dir, sub_dir);

        return full_path;
    }


    /**
     * A stable partition: public packages come first, then private ones, each group keeping its
     * original relative order. Each profile passes exactly one test, so the new array of the same
     * objects is filled completely.
     */
    public void reorderPackages() {
        int index = 0;
        ConversionProfile [] ret = new ConversionProfile[packageConvProfiles.length];
        for (ConversionProfile in: packageConvProfiles) {
            if (in.publicPackage) {
                ret[index] = in; index ++;
            }
        }
        // add the private ones and copy the same references
        for (ConversionProfile in: packageConvProfiles) {
            if (!in.publicPackage) {
                ret[index] = in; index ++;
            }
        }
        packageConvProfiles = ret;
    }
    
    public boolean nobanner = false;
}
