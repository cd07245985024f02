/*
 * Base for module-style packaging inputs, built on the folder-or-jar resolution. initialize
 * locates the required META-INF/MANIFEST.MF as the module's JCRD, choosing the JCRD type by the
 * concrete module class, and the optional META-INF/javacard.xml. processInternal processes both,
 * copies the module folder into the work directory and writes the canonical javacard.xml over the
 * copy. The class queries read class files through the classes item with BCEL, and JavaCardXML
 * uses them to check declared classes. classes is not assigned here but by a subclass such as
 * ExtendedModule.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;
import com.sun.javacard.packager.util.FileUtils;

import java.io.File;
import java.io.InputStream;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;

public abstract  class  Module extends FolderOrJar
{
	// ----------------------------------------------------
	protected Classes classes;
	private JavaCardXML javaCardXML;
	protected ModuleJCRD jcrd;
	
	// ------------------------------ API ---------------------------

	public Module (String in_FolderName)
	{
		super (in_FolderName);
	}

	// ------------------ PackageItem implementation --------------
	@Override
	public void initialize()
	{
		super.initialize ();
		if (!isOk ())
			return;
			
		// The manifest serves as the JCRD and its absence is an error, while javacard.xml below is
		// optional and simply skipped when absent.
		File f_JCRD = new File (this.folder, "META-INF/MANIFEST.MF");
		if (!f_JCRD.exists())
		{
			addError (ErrorKey.JCRDDoesNotExist);
		}
		else
		{
			// Subclass checks come first so each module kind gets its matching JCRD parser.
			if (this instanceof WebModule)
				jcrd = new WebModuleJCRD (this, f_JCRD);
			else if (this instanceof ExtendedModule)
				jcrd = new ExtendedModuleJCRD (this, f_JCRD);
			else if (this instanceof ClassicModule)
				jcrd = new ClassicModuleJCRD (this, f_JCRD);
			addItem (jcrd);
			jcrd.initialize ();
		}
		
		File javaCardXMLFile = new File (this.folder, "META-INF/javacard.xml");
		if (javaCardXMLFile.exists ())
		{
			javaCardXML = new JavaCardXML (javaCardXMLFile);
			addItem (javaCardXML);
			javaCardXML.initialize ();
		}
	}
	
    // copy the original classes AND javacard.xml 
	@Override
	public void processInternal()
	{
		if (!isOk())
			return;

		// Descriptors are processed first; the copy below runs regardless of what they record.
		jcrd.process();
       	if (javaCardXML != null)
			javaCardXML.process ();
		
        File dir = new File(Packager.getPackager().getWorkDir ().getAbsolutePath ());
        
        // When the module already is the work directory, copying is skipped, since it would copy
        // the folder into itself.
        if (!dir.equals (folder))
        {
        	dir.mkdirs ();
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
        
        if (javaCardXML != null)
        {
        	try
        	{
        		// Written after the copy so the canonical form replaces the javacard.xml that
        		// copyDir placed there.
        		javaCardXML.saveCanonicalizedTo (new File (dir, "META-INF/javacard.xml"));
        	}
        	catch (Exception x)
        	{
        		addError (ErrorKey.UnexpectedException, x.toString ());
        	}
        }
	}
	
	// --------------------- PackageItem implementation --------------------------
	
	@Override public String getItemDisplayName ()
	{
		return "Module[" + folder + "]";
	}

	
	// -----------------------api------------------------------
	public boolean hasClass (String className)
	{
		// Classes from the API are checked before the module's own class names; either match
		// counts.
		if (classes.containsInAPI (className))
			return true;
		
		if (classes.getNames ().contains (className))
			return true;

		return false;
	}
	
	private InputStream getClassFileStream (String className)
	{
		return classes.getClassFileStream (className);
    }
    
    public boolean isInterface (String className) throws Exception
    {
        // A missing class file is an exception, but a class file that fails to parse yields false;
        // the stream is closed either way.
        InputStream is = getClassFileStream (className);
        
        if (is == null)
            throw new Exception ("class does not exists");
        
        ClassParser parser = null;
        JavaClass jc = null;
        
        try
        {
            parser = new ClassParser (is, "dummy");
            jc = parser.parse ();
            
            return jc.isInterface ();
        }
        catch (Exception x)
        {
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close ();
                }
                catch (Exception x)
                {
                }
            }
        }
        
        return false;
    }
    
    public boolean isPublic (String className) throws Exception
    {
        // Same contract as isInterface, reporting the public flag.
        InputStream is = getClassFileStream (className);
        
        if (is == null)
            throw new Exception ("class does not exists");
        
        ClassParser parser = null;
        JavaClass jc = null;
        
        try
        {
            parser = new ClassParser (is, "dummy");
            jc = parser.parse ();
            
            return jc.isPublic ();
        }
        catch (Exception x)
        {
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close ();
                }
                catch (Exception x)
                {
                }
            }
        }
        
        return false;
    }    

    public boolean isConcreteClass (String className)
    {
        // Unlike isInterface, a missing class file gives false rather than an exception; only a
        // class not marked abstract counts as concrete.
        InputStream is = getClassFileStream (className);
        
        if (is == null)
            return false;
        
        ClassParser parser = null;
        JavaClass jc = null;
        
        try
        {
            parser = new ClassParser (is, "dummy");
            jc = parser.parse ();
            
            if (jc.isAbstract () || jc.isAbstract ())
            	return false;
            
            return true;
        }
        catch (Exception x)
        {
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close ();
                }
                catch (Exception x)
                {
                }
            }
        }
        
        return false;
    }    

    public boolean isShareableInterface (String clsName) throws Exception
    {
    	// javacard.framework.Shareable itself ends the recursion without a class file lookup.
    	if (clsName.equals ("javacard.framework.Shareable"))
    		return true;
    	
    	InputStream is = getClassFileStream (clsName);
        
        if (is == null)
            throw new Exception ("File for class " + clsName + " does not exists.");
        
        ClassParser parser = null;
        JavaClass jc = null;
        
        try
        {
    		parser = new ClassParser (is, "dummy");
            jc = parser.parse ();
            
            // A class, even one implementing Shareable, is not a shareable interface; only
            // interfaces qualify.
            if (!jc.isInterface ())
                return false;
            	
            String interfaces[] = jc.getInterfaceNames ();
            for (String tmp : interfaces)
            {
            	try
            	{
            		if (isShareableInterface (tmp))
            			return true;
            	}
            	catch (Exception x)
            	{
            	}
            }
            return false;
        }
        catch (Exception x)
        {
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close ();
                }
                catch (Exception x)
                {
                }
            }
        }
        
        return false;
    }

	// ---------------------- API ---------------------------------------
	
	public JavaCardXML getJavaCardXML ()
	{
		// Null when the module has no javacard.xml or before initialize.
		return javaCardXML;
	}

	public ModuleJCRD getJCRD ()
	{
		return jcrd;
	}
	
}
