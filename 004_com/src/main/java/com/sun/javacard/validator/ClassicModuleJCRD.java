/*
 * Applies classic-applet rules to a module's JCRD file through the inherited ModuleJCRD.
 * initialize requires a Classic-Package-AID attribute. processInternal, after the inherited checks
 * succeed, requires the application type classic-applet, derives the RID from a valid package AID
 * and rejects web, role and client-credential attributes. It then rewrites the file as a manifest
 * with Sealed set to true. Problems are recorded as errors; failures of the rewrite itself are
 * ignored.
 */
package com.sun.javacard.validator;

import com.sun.javacard.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Manifest;

public class ClassicModuleJCRD
    extends ModuleJCRD
{

    /**
     * Null when the attribute is absent; an error is then recorded and no RID is derived.
     */
    private String classicPackageAID;

    /**
     * Set only for a non-null AID that ValidValues accepts; otherwise it stays null.
     */
    private String RID;

    public ClassicModuleJCRD(Module module, File file)
    {
	super(module, file);
    }

    public void initialize()
    {
	super.initialize();

	classicPackageAID = getAttributeValue("Classic-Package-AID");

	if (classicPackageAID == null)
        {
	    addError(ErrorKey.MissingAttribute, "Classic-Package-AID");
        }
    }

    public void processInternal()
    {
	super.processInternal();
	
	// Returning here also skips the Sealed rewrite below.
	if (!isOk())
        {
	    return;
        }
        
        // The message gives both the readable form "classic applet" and the expected value
        // "classic-applet".
        if(!applicationType.equals("classic-applet"))
        {
            addError(ErrorKey.InvliadAttributeApplicationTypeInJCRD, 
                        applicationType, "classic applet", "classic-applet");
        }
        
	//checking classic package AID
	if (classicPackageAID != null && ValidValues.isValidAID(classicPackageAID, "Package AID", this))
        {
	    RID = StringUtils.getRIDFromAID(classicPackageAID);
        }

	//checking that there are no web specific settings
	if (getAttributeValue("Web-Context-Path", true) != null)
        {
	    addError(ErrorKey.MustNotPresent, "Web-Context-Path", "Classic-Applet");
        }

	if (getAttributeValue("Web-Secure-Port-Number", true) != null)
        {
	    addError(ErrorKey.MustNotPresent, "Web-Secure-Port-Number", "Classic-Applet");
        }

	if (getAttributeValue("Web-Secure-Access-Only", true) != null)
        {
	    addError(ErrorKey.MustNotPresent, "Web-Secure-Access-Only", "Classic-Applet");
        }

	if (getAttributeValue("Web-Client-Auth-Required", true) != null)
        {
	    addError(ErrorKey.MustNotPresent, "Web-Client-Auth-Required", "Classic-Applet");
        }

        //check user role list ,on card cleint role list,
        //on card client credential auth type and duration
        //cant be a part of classic applet
        if (getAttributeValue("User-Role-List", true) != null)
	{
	     addError(ErrorKey.MustNotPresent, "User-Role-List", "Classic-Applet");
	}
        
        if (getAttributeValue("On-Card-Client-Role-List", true) != null)
	{
	    addError(ErrorKey.MustNotPresent, "On-Card-Client-Role-List", "Classic-Applet");
	}
        
        if (getAttributeValue("On-Card-Clients-Credential-Auth-Type", true) != null)
	{
	    addError(ErrorKey.MustNotPresent,
                        "On-Card-Clients-Credential-Auth-Type", "Classic-Applet");
	}
        
        if (getAttributeValue("On-Card-Clients-Credential-Auth-Duration",
                         true) != null)
	{
	    addError(ErrorKey.MustNotPresent, 
                        "On-Card-Clients-Credential-Auth-Duration", "Classic-Applet");
	}
        
        // Each key gives at most one error, from the first suffix it matches:
        // Foo-Mapped-To-Domain-Name reports "-Mapped-To-Domain-Name". A key
        // On-Card-Clients-Credential-Auth-Type, if listed here, also matches
        // "-Credential-Auth-Type" and is reported again.
        for(String keyValue : jcrdKeyList)
        {
            if(keyValue.endsWith("-Mapped-To-Client-URI"))
            {
                addError(ErrorKey.MustNotPresent, "-Mapped-To-Client-URI", "Classic-Applet");
            }
            else if(keyValue.endsWith("-Mapped-To-Domain-Name"))
            {
                 addError(ErrorKey.MustNotPresent, "-Mapped-To-Domain-Name", "Classic-Applet");
            }
            else if(keyValue.endsWith("-Mapped-To-Auth-Credential"))
            {
                addError(ErrorKey.MustNotPresent, "-Mapped-To-Auth-Credential", "Classic-Applet");
            }
            else if(keyValue.endsWith("-Credential-Auth-Type"))
            {
                addError(ErrorKey.MustNotPresent, "-Credential-Auth-Type", "Classic-Applet");
            }
            else if(keyValue.endsWith("-Credential-Auth-Duration"))
            {
                addError(ErrorKey.MustNotPresent, "-Credential-Auth-Duration", "Classic-Applet");
            }
            else if(keyValue.endsWith("-Mapped-To-Auth-URI"))
            {
                addError(ErrorKey.MustNotPresent, "-Mapped-To-Auth-URI", "Classic-Applet");
            }
        }

        //setting 'Sealed: true' in the manifest
        FileInputStream fis =null;
        FileOutputStream fos =null;
        Manifest manifest = null;

        // The rewrite runs even when errors were added above in this method, since only the
        // earlier isOk check guards it.
        try
        {
            fis = new FileInputStream(file);
            manifest = new Manifest(fis);
            // The input is closed before the output opens, because FileOutputStream truncates the
            // file and the manifest must already be fully read.
            fis.close();
            //adding Sealed property to manifest

            manifest.getMainAttributes().putValue("Sealed","true");

            fos = new FileOutputStream(file);
            manifest.write(fos);
            fos.close();
        }
        catch(Exception e)
        {
            //ignored
        }
        finally
        {
            // Closing an already closed stream has no effect; these closes matter when an
            // exception skipped the ones in the try block.
            if(fis != null)
            {
               try
               {
                   fis.close();
               }
               catch(IOException e)
               {}
            }
            if(fos !=null)
            {
                try
                {
                    fos.close();
                }
                catch(IOException e)
                {}
            }
        }
    }

    public String getAID()
    {
	return classicPackageAID;
    }

    /**
     * Null until processInternal has accepted the package AID.
     */
    String getRID()
    {
	return RID;
    }
}// class ClassicModuleJCRD
