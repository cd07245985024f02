/*
 * Recursive file-system helpers that delete a directory tree, copy a directory tree and copy a
 * single file. copyDir calls copyFile for each file and calls itself for each subdirectory.
 */
package com.sun.javacard.packager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {


    public static boolean deleteDir(File dir)
    {
    	if (!dir.exists())
    		return false;

    	boolean status = true;

    	File[] listing = dir.listFiles();

    	// Because of the && short-circuit, once any deletion fails the later entries are not
    	// attempted, the directory itself is kept and the result is false.
    	for (File f : listing)
    	{
    		if (f.isDirectory())
    			status = status && deleteDir(f);
    		else
    			status = status && f.delete() ;
    	}

    	return status && dir.delete() ;
    }


    public static void copyDir(File sourceDir, File destDir) throws Exception
    {
    	if (!sourceDir.exists())
    		throw new Exception("Source dir " + sourceDir  + " does not exists.");

    	if (sourceDir.isFile())
    		throw new Exception("Source " + sourceDir + " is not a drectory.");

    	if (destDir.exists() &&
    			!destDir.isDirectory())
    		throw new Exception("Destination " + destDir + " exists. And, it is a file.");

    	// Creates missing parents too; an existing destination directory is merged into rather
    	// than replaced.
    	destDir.mkdirs();

    	File[] listing = sourceDir.listFiles();

    	for (File f : listing)
    	{
    		if (f.isFile())
    			copyFile(f, new File(destDir, f.getName()));
    		else
    			copyDir(f, new File(destDir, f.getName()));
    	}
    }


    public static void copyFile(File sourceFile, File destFile) throws Exception
    {
    	if (sourceFile.isDirectory())
    		throw new Exception("Source is not a file");

    	// When the destination is an existing directory, the file is copied into it under the
    	// source file's name.
    	if (destFile.exists() == true &&
    			destFile.isDirectory() == true)
    			destFile = new File(destFile, sourceFile.getName());


    	// Parent directories must exist before the output stream can be opened.
    	destFile.getParentFile().mkdirs();

    	FileInputStream fis = null;
    	FileOutputStream fos = null;

    	try
    	{

    		fis = new FileInputStream(sourceFile);
    		fos = new FileOutputStream(destFile);

    		byte[] buf = new byte[1024];

    		int len = 0;

    		// Copies 1024 bytes at a time until read reports the end of the stream.
    		while ((len = fis.read(buf)) > 0)
    		{
    			fos.write(buf, 0 ,len);
    		}
    	}
    	catch (Exception e)
    	{
    		throw e;
    	}
    	finally
    	{
    		// Failures while closing are ignored, so they never replace the copy's own exception.
    		if (fis != null)
    		{
    			try
    			{
    				fis.close();
    			}
    			catch (Exception e)
    			{

    			}
    		}
    		if (fos != null)
    		{
    			try
    			{
    				fos.close();
    			}
    			catch (Exception e)
    			{

    			}
    		}

    	}

    }


}
