/*
 * Accepts a directory entry only when it names an existing regular file whose name ends in
 * ".class".
 */
package com.sun.javacard.converter.util;

import java.io.File;
import java.io.FilenameFilter;

public class ClassFileNameFilter implements FilenameFilter{

  public boolean accept(File dir, String name){
    File f = new File (dir, name);
    if (name == null) return false;
    if (f.isFile() && name.endsWith(".class"))
      return true;

    return false;
  }


}
