package com.sun.javacard.offcardverifier;

import java.io.File;
import java.io.FileFilter;

/*
 * This class is used to filter cap file input to the verifier so that it
 * accepts only .cap files
 */
class CapFileFilter implements FileFilter {
    
    /*
     * Tests whether or not the specified abstract pathname should be included in a pathname list
     */
    public boolean accept (File f) {
        String fname = f.getPath ();
        
        // The match is case-sensitive, so ".CAP" is rejected, unlike the case-insensitive entry
        // checks in Cap.
        if (fname.endsWith (".cap"))
            return true;
        else
            return false;
    }
}
