package com.sun.javacard.components;

import com.sun.javacard.components.caputils.CapProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * This Class represents the complete CAP file from the CAP
 * file compiled for Classic Virtual Machine baseline.
 */
public class ClassicCAPFile {

    /**
     * Constructs the Classic CAP file object from the given CAP file.
     *
     *
     * @param f input file
     * @param exportFiles list of export files
     * @param outPath the path where to store the output
     * @throws Exception propagated from called methods.
     */
    public ClassicCAPFile(File f, Vector<File> exportFiles, String outPath)
                     throws Exception {
        FileInputStream fis = new FileInputStream(f);
        assert (fis != null);
        assert (exportFiles != null);
        // The raw CAP stream is verified before any class files are regenerated. A verification
        // exception propagates out of the constructor, so no conversion happens.
        com.sun.javacard.offcardverifier.Verifier.verifyCap(fis, null, 
                                                            exportFiles);
        CapProcessor cp = new CapProcessor();
        cp.processCap(f.getAbsolutePath(), outPath, exportFiles);
    }
}
