/*
 * Exposes one native method, backed by a library loaded from the jc.home directory.
 */
package com.sun.javacard.normalizer;

public class SMGen {
    static {
        // Runs once at class initialization, before any native call can bind.
        System.load(System.getProperty("jc.home") + "/lib/nhelper.dll" );
	
    }

    public native static void generateStackMapTable(String inFile, String outFile, String exportPath);
}
