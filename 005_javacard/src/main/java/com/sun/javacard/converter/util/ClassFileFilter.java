/*
 * Accepts a directory entry only if it is a regular file whose name ends with ".class", so a
 * directory with such a name is rejected.
 */
package com.sun.javacard.converter.util;

import java.io.File;
import java.io.FilenameFilter;

public final class ClassFileFilter implements FilenameFilter {
    
    public final boolean accept(File dir, String name) {
        File fleName = new File(dir, name);
        if (name == null)
            return false;
        else if (fleName.isFile() && name.endsWith(".class"))
            return true;
        else
            return false;
    }
}
