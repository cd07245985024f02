/*
 * Validates an unpacked classic applet module. Initialization attaches its applet.xml and its
 * APPLET-INF/classes folder as child items. Once the inherited checks pass, processing applies the
 * single-package rule, the mandatory CAP component check and off-card verification of the zipped
 * folder with the export files set beforehand, and last processes applet.xml.
 */
package com.sun.javacard.validator;

import com.sun.javacard.offcardverifier.Verifier;
import com.sun.javacard.util.FileUtils;
import com.sun.javacard.util.ZipUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class ClassicModule
    extends Module
{

    private Vector<File> exportFiles;

    private AppletXML appletXML = null;

    public ClassicModule(String path)
    {
	super(path);
    }

    public void initialize()
    {
	super.initialize();

	// Children are attached only when the inherited initialization recorded no problem.
	if (!isOk())
        {
	    return;
        }

	String infFolder = "APPLET-INF";

	File appletXMLFile = new File(folder, "APPLET-INF/applet.xml");

	if (appletXMLFile.exists())
        {
	    // If applet.xml is absent, only its file name is reported.
	    appletXML = new AppletXML(appletXMLFile);
	    addItem(appletXML);
	    appletXML.initialize();
        }
	else
        {
	    addError(ErrorKey.AppletXmlFileDoesNotExists, appletXMLFile.getName());
        }

	File classesFolder = new File(folder, infFolder + "/classes");

	if (!classesFolder.exists())
        {
	    // A missing classes folder becomes null, which Classes accepts: it then skips crawling and
	    // processing.
	    classesFolder = null;
        }

	classes = new Classes(classesFolder);
	addItem(classes);
	classes.initialize();
    }

    public void processInternal()
    {
	super.processInternal();

	if (!isOk())
        {
	    return;
        }

        Vector<File> vf = FileUtils.listAllFilesInFolder(folder ,".class");
        Set<String> set = new HashSet();

        for(int i = 0; i < vf.size(); i++)
        {
            // Classes in a "proxy" subfolder count toward the folder above it; more than one
            // distinct folder stops processing here.
            File f = vf.elementAt(i).getParentFile();
            if(f.getName().equals("proxy"))
                f = f.getParentFile();
            set.add(f.getAbsolutePath());
        }

        if(set.size() > 1)
        {
            addError(ErrorKey.OnlyOnePackageInClassicAppOrLib);
            return;
        }

        //making sure that capfile has to contain all specified
        //components of a JCAPI cap.
        vf = FileUtils.listAllFilesInFolder(folder, ".cap");
        Vector<String> missingComponents = new Vector<String>(mandatoryCAPComponentsForModule);
        for(File f : vf)
        {
            missingComponents.removeElement(f.getName().toLowerCase());
        }

        if(missingComponents.size() != 0)
        {
            addError(ErrorKey.missingCAPComponent);
        }

        //convert to cap and verify the  cap file using the verifier
        try
        {
            File tempCAPFile = File.createTempFile("abc",null);
            ZipUtils.zip(folder, tempCAPFile, false );
            Verifier.verifyCap(tempCAPFile, null, exportFiles);
        }
        catch(Exception e)
        {
            addError(ErrorKey.VerifierError, e.getMessage());
        }

	// Reached after verification even when CAP components were missing, but not after a
	// single-package failure or a failed inherited check.
	appletXML.process();
    }

    public AppletXML getAppletXML()
    {
	return appletXML;
    }

    public void setExportFiles(Vector<File> exportFiles)
    {
        this.exportFiles = exportFiles;
    }

    /**
     * Same as the library list except that applet.cap replaces export.cap.
     */
    private static Vector<String> mandatoryCAPComponentsForModule = new Vector<String>()
    {
        {
            add("applet.cap");
            add("header.cap");
            add("directory.cap");
            add("import.cap");
            add("constantpool.cap");
            add("class.cap");
            add("method.cap");
            add("staticfield.cap");
            add("reflocation.cap");
            add("descriptor.cap");
        }
    };
}// class ClassicModule
