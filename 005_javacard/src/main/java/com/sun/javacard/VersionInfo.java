package com.sun.javacard;

import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * The <code>VersionInfo</code> class encapsulates version information
 * of the Java Card Platform, fetching version information from a 
 * property resource bundle. The
 * property file com/sun/javacard/toolsversion.properties
 * is used to obtain the 
 * version information in {@link #bundle}.
 */
public final class VersionInfo {

    //
    // Resource bundle
    //
    private static ResourceBundle bundle = 
        PropertyResourceBundle.getBundle("com/sun/javacard/toolsversion");


    //
    // Public Methods
    //
    /**
     * Returns the copyright banner of the platform
     *
     * @return Copyright banner string of the platform
     */
    public static String getCopyrightBanner() {
        // getString throws MissingResourceException when a key is absent. The bundle is loaded
        // once, at class initialization, so a missing properties file fails on the first call to
        // any method here.
        return bundle.getString("copyright.banner");
    }

    /**
     * Returns the product name of the platform
     *
     * @return Product name string of the platform
     */
    public static String getProductName() {
        return bundle.getString("product.name.string");
    }
    
    /**
     * Returns the version string of the platform
     *
     * @return String containing the version string of the platform
     */
    public static String getProductVersion() {
        return bundle.getString("product.version.string");
    }

    /**
     * Returns the version string of the Java Card tool
     * specified by the index  
     * 
     * @param toolIndex The index of the tool    
     * @return Version string of the tool         
     */
    public static String getToolVersion(int toolIndex) {
        // Indexes 1 to 9 pick a tool. This numbering must match getToolName so that one index
        // names and versions the same tool.
        switch(toolIndex) {
          case 1: return bundle.getString("converter.version");
          case 2: return bundle.getString("verifier.version");
          case 3: return bundle.getString("scriptgen.version");
          case 4: return bundle.getString("maskgen.version");
          case 5: return bundle.getString("exp2text.version");
          case 6: return bundle.getString("apdutool.version");
          case 7: return bundle.getString("capdump.version");
          case 8: return bundle.getString("capgen.version");
          case 9: return bundle.getString("jcwde.version");
          // Any index outside 1..9, including 0 and negatives, returns the "tools.error" text
          // rather than throwing.
          default: return bundle.getString("tools.error");
        }
    }
    
    
    /**
     * Returns the name string of the Java Card tool
     * specified by the index  
     * 
     * @param toolIndex The index of the tool    
     * @return Name string of the tool         
     */
    public static String getToolName(int toolIndex) {
        // Uses the same index-to-tool mapping as getToolVersion; change both switches together.
        switch(toolIndex) {
          case 1: return bundle.getString("converter.name");
          case 2: return bundle.getString("verifier.name");
          case 3: return bundle.getString("scriptgen.name");
          case 4: return bundle.getString("maskgen.name");
          case 5: return bundle.getString("exp2text.name");
          case 6: return bundle.getString("apdutool.name");
          case 7: return bundle.getString("capdump.name");
          case 8: return bundle.getString("capgen.name");
          case 9: return bundle.getString("jcwde.name");
          default: return bundle.getString("tools.error");
        }
    }
} // VersionInfo
