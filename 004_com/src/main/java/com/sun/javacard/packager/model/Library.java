package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;
import com.sun.javacard.packager.util.FileUtils;

import java.io.File;

/**
 * A library folder or jar that is copied as is into the work directory.
 */
public  class Library extends FolderOrJar
{
	// ------------------------------ API ---------------------------

	public Library (String in_FolderName)
	{
		super (in_FolderName);
	}

	@Override
	public void processInternal()
	{
        File dir = new File(Packager.getPackager().getWorkDir().getAbsolutePath());
        // Skips the copy when the input already is the work directory, which would otherwise copy
        // into itself; a copy failure is recorded as an error.
        if (!dir.equals (folder)) 
        {
            dir.mkdirs();
            try
            {
                // use the same folder name
                FileUtils.copyDir (folder, dir);
            }
            catch (Exception x)
            {
                x.printStackTrace ();
                addError (ErrorKey.UnexpectedException, x.toString ());
            }            
        }
        
	}
	
	// --------------------- PackageItem implementation --------------------------
	
	@Override public String getItemDisplayName ()
	{
		return "Library[" + folder + "]";
	}
}
