/*
 * Resolves an input path to a directory for packaging. A directory is checked in place, while a
 * jar file is unzipped into the packager work directory and the item then points at the extracted
 * folder. The static map, shared by all instances, records each extraction folder against its jar
 * path so later steps can relate extracted files back to the archive.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;
import com.sun.javacard.packager.util.ZipUtils;

import java.io.File;
import java.util.Hashtable;

public abstract class  FolderOrJar extends PackageItem
{
    // keep track of all the extraction folders, and the corresponding jar file names
    // so that the extracted files can be added to zip file
    public static Hashtable<String,String> folderMappingsForJarFiles = new Hashtable<String,String>();
	protected File folder;	 

	// ------------------------------ API ---------------------------

	public FolderOrJar (String in_FolderName)
	{
		folder = new File (in_FolderName);
	}

	// ------------------ PackageItem implementation --------------
	@Override
	public void initialize()
	{
		if (!isOk())
			return;
			
		if (folder.exists() && folder.isFile())
		{   
			File jarfile = folder;
			// The extraction folder is named after the jar with dots replaced, e.g. app.jar
			// becomes app_jar under the work directory; the existence and directory checks below
			// then apply to it.
			folder = new File (Packager.getPackager ().getWorkDir (), 
							   jarfile.getName ().replace ('.', '_'));
			folder.mkdirs ();
			if (!folder.exists ()) 
			{
				addError (ErrorKey.UnableToCreateTempFolder, folder);
				return;
			}
			folder.mkdirs ();
			folder.deleteOnExit ();
			
			try
			{
				ZipUtils.unzip (jarfile, folder);
			}
			catch (Exception x)
			{
				addError (ErrorKey.UnableToExtractTheFile, jarfile, x.getLocalizedMessage ());
				return;
			}
            String x = folder.toString();
            String y = jarfile.getAbsoluteFile().toString() + "!";
 		    // The key is the extraction folder and the value is the jar's absolute path followed
 		    // by '!'.
 		    folderMappingsForJarFiles.put(x, y);
		}
		// Verify existence of folder
 		if (!folder.exists ())
 		{
 			addError (ErrorKey.DoesNotExists, folder);
 			return;
 		}

		// Verify it is folder
 		if (!folder.isDirectory())
 		{
 			addError (ErrorKey.IsNotADirectory, folder);
 			return;
 		}
	}


	// ------------------------------ API ---------------------------

	public void setFolder (File in_Folder){folder = in_Folder;}
	public File getFolder ()             {return folder;}

}
