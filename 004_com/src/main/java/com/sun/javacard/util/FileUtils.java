/*
 * File system helpers: recursive listing of the files or folders under a folder through
 * FolderCrawler callbacks, recursive delete, and recursive copy of a folder tree or a single file.
 * The listing methods collect matches into a Vector from the listener as the crawler reports each
 * entry. copyDir recreates the folder tree and hands every regular file to copyFile.
 */
package com.sun.javacard.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class FileUtils 
{
    
  /**
   * ext is matched with endsWith, so "java" would also match a name like xjava while ".java" would
   * not; a null ext accepts every file.
   */
  public static Vector<File> listAllFilesInFolder (final File folder, final String ext)
  {
    final Vector<File> list = new Vector<File>();
    FolderCrawler fc = new FolderCrawler (folder, new FolderCrawlerListener (){
        public void fileFound (File file)
        {
            if (file.isFile() && ((ext == null) || file.getName().endsWith(ext)))
                list.addElement(file);
        }
    });
    fc.crawl();
    return list;
  }
  
  public static Vector<File> listAllFoldersInFolder (final File folder)
  {
    final Vector<File> list = new Vector<File>();
    FolderCrawler fc = new FolderCrawler (folder, new FolderCrawlerListener (){
        public void fileFound (File file)
        {
            if (file.isDirectory())
                list.addElement(file);
        }    
    });
    fc.crawl();
    return list;
  }
  
  /**
   * Returns false for a missing dir; otherwise children are deleted depth first, because a folder
   * must be empty before its own delete succeeds.
   */
  public static boolean deleteDir (File dir)
  {
    if (!dir.exists())
        return false;

     boolean deleted = true;
     File [] files = dir.listFiles();
     if (files != null)
       for (File file : files) 
       {
          // Once deleted is false, && short-circuits and the remaining entries are not deleted,
          // leaving that part of the tree in place.
          if (file.isDirectory())
             deleted = deleted && deleteDir (file);
          else
             deleted = deleted && file.delete();
     }
     // For a plain file listFiles returns null, so a file passed here is simply deleted.
     return deleted && dir.delete();
  }

    public static void copyDir (File srcDir, File destDir) throws Exception
    {
        if (!srcDir.exists())
            throw new Exception ("Source dir " + srcDir + " does not exists.");
        if (srcDir.isFile())
            throw new Exception ("Source " + srcDir + " is not a drectory.");
        if (destDir.exists() && !destDir.isDirectory())
            throw new Exception ("Destination " + destDir + " exists. And, it is a file.");
        // Missing destination folders, parents included, are created; an existing destination
        // folder is merged into, with same-named files overwritten by copyFile.
        if (!destDir.exists()) {
            if (!destDir.mkdirs())
                throw new Exception ("Destination " + destDir + " was not created.");
        }
        File [] files = srcDir.listFiles();
        if (files != null)       
            for (File file : files) {
                if(file.isFile()) {
                    FileUtils.copyFile(file, new File(destDir, file.getName()));
                }
               else {
                    FileUtils.copyDir(file, new File(destDir, file.getName()));
               } 
            }
    }

    public static void copyFile (File srcFile, File destFileOrDir) throws Exception
    {
        if (srcFile.isDirectory())
            throw new Exception ("Source is not a file");
        // When the destination is an existing folder the file keeps its own name inside it, e.g.
        // a.txt copied to out becomes out/a.txt.
        if (destFileOrDir.exists() && destFileOrDir.isDirectory())
            destFileOrDir = new File (destFileOrDir, srcFile.getName());
        // a bare file name has no parent folder to create
        if (destFileOrDir.getParentFile() != null && !destFileOrDir.getParentFile().exists()) {
            if (!destFileOrDir.getParentFile().mkdirs())
                throw new Exception ("Destination " + destFileOrDir.getParentFile().getName() + " was not created.");
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream (srcFile);
            fos = new FileOutputStream (destFileOrDir);
            byte[] buf = new byte[1024];
            int read = 0;
            // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
            while ((read = fis.read(buf)) > 0)
                fos.write(buf, 0, read);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Each close has its own try, so a failure closing the input does not stop the output
            // from being closed; close errors are ignored.
            try {
                if (fis != null) 
                    fis.close();
            } catch (Exception ex) {}
            try {
                if (fos != null) 
                    fos.close();
            } catch (Exception ex) {}
        }

    }
}
