/*
 * Adds no behavior to Library: processInternal only defers to the inherited copy into the work
 * directory.
 */
package com.sun.javacard.packager.model;

public  class ExtensionLibrary extends Library
{
	// ------------------------------ API ---------------------------

	public ExtensionLibrary (String in_FolderName)
	{
		super (in_FolderName);
	}

	@Override
	public void processInternal()
	{
		super.processInternal();
	}
}
