package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.util.StringUtils;
import com.sun.javacard.packager.util.XMLNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Represents applet.xml file of class-module
 * 
 */
public class AppletXML extends PackageItem {
	
	/**
	 * Schema file name handed to XMLNode when applet.xml is parsed.
	 */
	public static final String XSD_NAME = "applet-app_3_0.xsd";
	
	private String version;
	
	private File file;
	
	private XMLNode xmlNode;
	
	/**
	 * Contains info about all applets in one apk
	 */
	Vector<AppletInfo> applets = new Vector<AppletInfo>();
	
	/**
	 * Represents a applet.xml file.
	 * @param file applet.xml file
	 */
	public AppletXML(File file) {
		
		this.file = file;
	}

	public String getItemDisplayName() {
		
		String parentName = "";
		if( getParent() != null) {
			parentName = getParent().getItemDisplayName() + "/";
		}
		
		return parentName + "applet.xml";
	}
	
	/**
	 * returns Info about all applets.
	 * Returns a vector of Strings, with odd indices having applet-class names 
	 * and even indices having applet-AIDs (hex strings)
	 * @return Info about all applets
	 */
	public Vector<String> getAppletInfo() {
		
		Vector<String> info = new Vector<String>();
		
		for(AppletInfo ai: applets) {
			// Pairs are appended AID first, so index 2k holds an AID and index 2k+1 holds its
			// class name.
			info.add(ai.AID);
			info.add(ai.className);
		}
		
		return info;
	}
	
	/**
	 * Return java class-package name common to all applets
	 * assumes applet claases have been validated for cannonical names.
	 * @return java class-package name common to all applets
	 */
	public String getPackageName() {
		
		// Only the first applet is used. Throws if no applet was parsed. "a.b.Foo" gives "a.b",
		// and "Foo" (no dot) gives "Foo" itself.
		String name = applets.elementAt(0).className;
		int dotIndex = name.lastIndexOf(".");
		if(dotIndex == -1) {
			return name;
		}
		return name.substring(0, dotIndex);
	}
	
	/**
	 * Save this in canonicalized for to outFile
	 * @param outFile file to save canonicalized XML in
	 * @throws Exception in case of an error
	 */
	public void saveCanonicalizedTo( File outFile) throws Exception {
		
		// Nothing is written once errors are recorded. This also covers a failed parse, where
		// xmlNode is null.
		if( ! isOk() ) {
			return;
		}
		
		String xmlAsString = xmlNode.toString();

		// Now save this in outFile
		FileOutputStream outFileStream = null;
		try {
			outFileStream = new FileOutputStream(outFile);
			// getBytes uses the platform default charset.
			outFileStream.write(xmlAsString.getBytes());
		} catch (Exception e) {
			throw e;
		} 
		finally {
			if(outFileStream != null) {
				try {
					outFileStream.close();
				} catch (IOException e) {
					// do nothing.
				}
			}
		}
	}
	
	@Override
	public void initialize() {
		
		// Reset first, so xmlNode is null after a failed parse.
		xmlNode = null;
		// parse XML
		try {
			xmlNode = new XMLNode(this, file, XSD_NAME, "http://java.sun.com/xml/ns/javacard");
			
		} catch (Exception e) {
			
			// Error! return from here...
			addError(ErrorKey.XMLParsingError, file, e.getMessage());
			return;
		} 
		
		List<XMLNode> appletNodes = xmlNode.getChildNodes("applet");
		
		// Each applet element adds one AppletInfo, in document order.
		for(XMLNode applet: appletNodes) {
			
			// Values are trimmed of leading and trailing whitespace.
			String appletClass = applet.getChildNode("applet-class").getTextValue().trim();
			String appletAID = applet.getChildNode("applet-AID").getTextValue().trim();
			
			applets.add(new AppletInfo(appletClass, appletAID));
		}
	}

	@Override
	public void processInternal() {
		
		// Ensure that applet class names are declared in classes folder.
		Module parent = (Module)getParent();
		
		for(AppletInfo ai: applets) {
			// An invalid class name skips the remaining checks for that applet, including the AID
			// check.
			if( ! StringUtils.isValidClassName(ai.className) ) {
				addError(ErrorKey.IllegalClassName, ai.className, "applet-class" );
				continue;
			}
			
			if(! parent.hasClass(ai.className)) {
				addError(ErrorKey.DeclaredClassDoesNotExists, ai.className, "applet-class" );
			}
			
			if( ! parent.isConcreteClass(ai.className) ) {
				addWarning(ErrorKey.AppletClassNotConcrete, ai.className);
			}
			
			// Verify AID
			ValidValues.isValidAID(ai.AID, "Applet AID", this);
		}
		
		// Ensure No duplicate applet-class
		
		// Hold reported duplicates to prevent duplicate errors
		Vector<String> reportedDuplicates = new Vector<String>();

		// hold reports of duplicate AIDs to prevent duplicate errors
		Vector<String> reportedDuplicateAIDs = new Vector<String>();
		
		// Every ordered pair is compared. The reported lists make each duplicated class name or
		// AID yield a single error; three applets sharing one AID give one error.
		for(int i = 0; i < applets.size(); i++) {
			
			AppletInfo first = applets.elementAt(i);
			for(int j = 0; j < applets.size(); j++) {
				if( i == j) {
					continue;
				}
				
				AppletInfo second = applets.elementAt(j);
				
				if( second.className.equals(first.className) && 
						! reportedDuplicates.contains(first.className) ) {
					
					addError(ErrorKey.DuplicateAppletClassInAppletXML, first.className);
					reportedDuplicates.add(first.className);
				}
				
				if( second.AID.equals(first.AID) && 
						! reportedDuplicateAIDs.contains(first.AID) ) {
					
					addError(ErrorKey.DuplicateAppletAIDInAppletXML, first.AID);
					reportedDuplicateAIDs.add(first.AID);
				}	
			}
		}
	}
}
