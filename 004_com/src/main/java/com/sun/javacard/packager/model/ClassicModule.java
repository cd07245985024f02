package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;

import java.io.File;

/**
 * Represents a <code>classic-applet</code> module.
 */
public class ClassicModule extends Module {
	
	/**
	 * applet.xml represented
	 */
	private AppletXML appletXML = null;
	
	public ClassicModule(String file) {
		super(file);
	}

	@Override
	public void initialize() {
		
		super.initialize();
		
		// Stop if the base module failed to initialize.
		if( ! isOk() ) {
			return;
		}
		
		String appletInfDirName = "APPLET-INF";
		
		// check and process the applet.xml file that lists various applets in the classic module.
		File appletXMLFile = new File(folder, "APPLET-INF/applet.xml");
		// A missing applet.xml is an error. Classes are still set up so their diagnostics are
		// reported too.
		if( appletXMLFile.exists() ) {
			appletXML = new AppletXML(appletXMLFile);
			addItem(appletXML);
			appletXML.initialize();
		}
		else {
			// Error
			String fileRefInError = appletXMLFile.getAbsolutePath();

			addError(ErrorKey.AppletXmlFileDoesNotExists, fileRefInError );
		}
		
		File classesFolder = new File(folder, appletInfDirName + "/classes" );
		
		// a missing classes folder yields an empty Classes item
		if ( !classesFolder.exists() ) {
			
			classesFolder = null;
		}
		
		// classes is always assigned here, even when there is no classes folder.
		classes = new Classes(classesFolder);
		addItem(classes);
		classes.initialize();
		
	}
	
	@Override
	public void processInternal() {
		
		super.processInternal();
		
		// Returning on errors also covers appletXML, which is null only when its absence was
		// already recorded as an error.
		if( ! isOk() ) {
			return;
		}
		
		// process applet.xml, set workdir...
		appletXML.process();

		File workDir = new File(Packager.getPackager().getWorkDir().getAbsolutePath());
		
		// Save canonicalized applet.xml
		File canonicalizedAppletXMLFile = new File( workDir, "APPLET-INF/applet.xml");
		
	    try {
			appletXML.saveCanonicalizedTo(canonicalizedAppletXMLFile);
		} catch (Exception e) {
			e.printStackTrace();
			addError(ErrorKey.UnexpectedException, e.toString());
		}
	}
	
	public AppletXML getAppletXML() {
		return appletXML;
	}
}
