/*
 * Reads the javacard.xml descriptor and checks it against the module it belongs to. initialize
 * parses the file against the javacard-app 3.0 schema and collects the declared dynamically loaded
 * classes, shareable interface classes and role names into vectors. processInternal then validates
 * those names against the parent Module's classes and its JCRD role lists. initialize must run
 * before processInternal or saveCanonicalizedTo, since both use the state it fills, and the parent
 * item must be a Module.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.util.StringUtils;
import com.sun.javacard.packager.util.XMLNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class JavaCardXML extends PackageItem
{
    public static final String XSD_NAME = "javacard-app_3_0.xsd";
	// ----------------------------------------------------------------

	private String version;
	/**
	 * Each vector is filled only by initialize and keeps entries in document order, duplicates
	 * included.
	 */
	private Vector<String> dynamicallyLoadedClasses = new Vector<String>();
	private Vector<String> shareableInterfaceClasses = new Vector<String>();
	/**
	 * userRoles and oncardClientRoles come from security-role entries split by category;
	 * cardHolderAutherizationRoles comes from card-holder-authorization and must be a subset of
	 * userRoles.
	 */
	private Vector<String> userRoles = new Vector<String>();
	private Vector<String> oncardClientRoles = new Vector<String>();
	private Vector<String> cardHolderAutherizationRoles = new Vector<String>();

	private File file;
	private XMLNode xmlNode;

	// ---------------------------- API -------------------------
	
	public JavaCardXML (File in_File)
	{
		file = in_File;
	}
	
	// --------------------- PackageItem implementation ------------
	
	@Override public String getItemDisplayName ()
	{
		String prefix = "";
		// With a parent displayed as Module[app], the result is Module[app]/javacard.xml; without
		// a parent it is just javacard.xml.
		if (getParent () != null) prefix = getParent ().getItemDisplayName () + "/";
		return prefix + "javacard.xml";
	}
	
    // --------------------- helper functions
    public void saveCanonicalizedTo(File fn) throws Exception {
        // Writes the parsed tree's string form using the platform default charset. Write failures
        // propagate to the caller, while a failure on close is ignored.
        String dataString = xmlNode.toString();
        FileOutputStream os=null;
        try {
            os = new FileOutputStream(fn);
            os.write(dataString.getBytes());
        }catch(Exception e){
            throw e;
        }finally {
            if ( os!=null ) {
                try{
                   os.close(); 
                }catch (IOException ie) {}
            }
        }
    }    
    
    // ---------------------- initialize -----------------------
    
	@Override public void initialize ()
	{
		// Cleared first so a failed parse leaves no tree from an earlier call; on a parse error
		// nothing else is read.
		xmlNode = null;
		try 
		{
			xmlNode = new XMLNode (this, file, XSD_NAME, "http://java.sun.com/xml/ns/javacard");
		}
		catch (Exception x)
		{
			addError (ErrorKey.XMLParsingError, file, x.getMessage ());
			return;
		}

		// Read & validate version
		version = xmlNode.getAttribute ("version");
		// Only the exact string 3.0 is accepted; a wrong or missing version is recorded, but the
		// rest of the file is still read.
		if(!"3.0".equals(version))
		{
			addError(ErrorKey.InvalidVersion,version);
		}
		
		// Read dyamically loaded classes: <dynamically-loaded-classes>
		XMLNode tmp = xmlNode.getChildNode ("dynamically-loaded-classes");
		if (tmp != null)
			gatherDynamicallyLoadedClassNames (tmp);

		// Read shareable interface classes: <shareable-interface-classes>
		tmp = xmlNode.getChildNode ("shareable-interface-classes");
		if (tmp != null)
			gatherShareableInterfaceClassNames (tmp);
		
		// Read user roles: <card-holder-authorization>
		tmp = xmlNode.getChildNode ("card-holder-authorization");
		if (tmp != null)
			gatherCardHolderAutherizationRoles (tmp);

		// Read user and on-card client roles: <security-role>
		ArrayList out = xmlNode.getChildNodes ("security-role");
		if (out != null)
			for (Iterator it = out.iterator (); it.hasNext ();)
				gatherSecurityRoles ((XMLNode)(it.next ()));
	}

			


	private void gatherSecurityRoles (XMLNode securityRoleNode)
	{
		ArrayList out = securityRoleNode.getChildNodes ("role-name");
		XMLNode roleNode = null;

		for (Iterator it = out.iterator (); it.hasNext ();)
		{
			roleNode = (XMLNode) (it.next ());
			String tmp = roleNode.getAttribute ("category");
			// A role name without a category is reported and skipped, so it lands in neither list.
			if (tmp == null)
			{
				addError (ErrorKey.MissingRoleNameCategory);
				continue;
			}
			// Only USER and ON-CARD-CLIENT are accepted, compared case-sensitively; any other
			// category is an error.
			if ("USER".equals (tmp))
				userRoles.addElement (roleNode.getTextValue ());
			else if ("ON-CARD-CLIENT".equals (tmp))
				oncardClientRoles.addElement (roleNode.getTextValue ());
			else
				addError (ErrorKey.UnknownRoleNameCategory, tmp);
		}
	}

	private void gatherCardHolderAutherizationRoles (XMLNode node)
	{
		ArrayList out = node.getChildNodes ("role-name");
		XMLNode roleNode = null;
		for (Iterator it = out.iterator (); it.hasNext ();)
		{
			roleNode = (XMLNode) (it.next ());
			cardHolderAutherizationRoles.addElement (roleNode.getTextValue ());
		}		
	}

	private void gatherShareableInterfaceClassNames (XMLNode node)
	{
		ArrayList out = node.getChildNodes ("class");
		XMLNode classNode = null;
		for (Iterator it = out.iterator (); it.hasNext ();)
		{
			classNode = (XMLNode) (it.next ());
			shareableInterfaceClasses.addElement (classNode.getAttribute ("name"));
		}
	}
	
	private void gatherDynamicallyLoadedClassNames (XMLNode node)
	{
		ArrayList out = node.getChildNodes ("class");
		XMLNode classNode = null;
		for (Iterator it = out.iterator (); it.hasNext ();)
		{
			classNode = (XMLNode) (it.next ());
			dynamicallyLoadedClasses.addElement (classNode.getAttribute ("name"));
		}
	}


	// -------------------------- processInternal ---------------------

	/*
	 * @see com.sun.javacard.packager.model.PackageItem#processInternal()
	 */
	@Override
	public void processInternal ()
	{
		// Validate dyamically loaded classes & shareable interface classes
		Module module = (Module)getParent ();
		
		// An invalid name is reported and not checked further; a valid name missing from the
		// module only draws a warning.
		for (Iterator classNameIter = dynamicallyLoadedClasses.iterator (); classNameIter.hasNext ();)
		{
			String className = (String)(classNameIter.next ());

			if (!StringUtils.isValidClassName (className))
			{
				addError (ErrorKey.IllegalClassName, className, "dynamically-loaded-class");
				continue;
			}

			if (!module.hasClass (className))
				addWarning (ErrorKey.DeclaredClassDoesNotExists, className, "dyamically-loaded-class");
		}

		for (Iterator classNameIter = shareableInterfaceClasses.iterator (); classNameIter.hasNext ();)
		{
			String className = (String)(classNameIter.next ());
			
			if (!StringUtils.isValidClassName (className))
			{
				addError (ErrorKey.IllegalClassName, className, "shareable-interface-class");
				continue;
			}
			
			// Checks run in the order interface, shareable, public and stop at the first failure:
			// the first two are errors, while a non-public interface is only a warning. Exceptions
			// from the module, such as a missing class file stream, end the checks for that class
			// with no message.
			if (module.hasClass (className))
			{
				try
				{
					if (!module.isInterface (className))
					{
						addError (ErrorKey.DeclaredClassIsNotInterface, className, "shareable-interface-class");
						continue;
					}
					if (!module.isShareableInterface (className))
					{
						addError (ErrorKey.DeclaredClassIsNotShareableInterface, className, "shareable-interface-class");
						continue;
					}
					if (!module.isPublic (className))
					{
						addWarning (ErrorKey.DeclaredClassIsNotPublic, className, "shareable-interface-class");
						continue;
					}
				}
				catch (Exception x)
				{
					continue;
				}
			}
			else
				addWarning (ErrorKey.DeclaredClassDoesNotExists, className, "shareable-interface-class");
		}

		// Validate role names.  They must be NMTOKENs.
		String tmp = null;
		for (Iterator it = oncardClientRoles.iterator (); it.hasNext ();)
		{
			tmp = (String)it.next ();
			if (!ValidValues.isValidNNMToken (tmp))
				addError (ErrorKey.RoleNameNotNMTOKEN, tmp);
		}
		for (Iterator it = userRoles.iterator (); it.hasNext ();)
		{
			tmp = (String)it.next ();
			if (!ValidValues.isValidNNMToken (tmp))
				addError (ErrorKey.RoleNameNotNMTOKEN, tmp);
		}
		
		// Validate user roles in autherization section.
		for (Iterator it = cardHolderAutherizationRoles.iterator (); it.hasNext ();)
		{
			tmp = (String)it.next ();
			// Each card-holder-authorization role must also be declared as a USER security role,
			// e.g. a role listed here but declared only as ON-CARD-CLIENT is an error.
			if (!userRoles.contains (tmp))
				addError (ErrorKey.InvalidRoleNameInCHA, tmp);
		}
		
		// Validate  client & user roles against JCRD
		ModuleJCRD jcrd = module.getJCRD ();
		// Every declared role must also appear in the JCRD's list for its kind, matched as an
		// exact string.
		Vector oncardClientRoleList = jcrd.getOncardClientRoleList ();
		Vector userRoleList = jcrd.getUserRoleList ();


		for (Iterator it = oncardClientRoles.iterator (); it.hasNext ();)
		{
			tmp = (String)it.next ();
			if (!oncardClientRoleList.contains (tmp))
				addError (ErrorKey.ClientRoleNotInJCRD, tmp);
		}

		for (Iterator it = userRoles.iterator (); it.hasNext ();)
		{
			tmp = (String)it.next ();
			if (!userRoleList.contains (tmp))
				addError (ErrorKey.UserRoleNotInJCRD, tmp);
		}
		
	}
	
	// ----------------------------- API -------------
	public Vector<String> getOncardClientRoles ()
	{
		// Returns the live vectors, so changes by callers are seen by this item.
		return oncardClientRoles;
	}

	public Vector<String> getUserRoles ()
	{
		return userRoles;
	}

}
