/*
 * Checks an unpacked classic library folder: its manifest must mark it sealed, the inherited
 * checks must pass, its class files must sit in one package folder, its CAP files must include
 * each mandatory library component, and the folder, zipped to a temporary file, must pass the
 * off-card verifier. Each failed check is recorded through addError instead of being thrown. The
 * verifier gets the export files given to setExportFiles, so that call must come before
 * processInternal or null is passed.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.offcardverifier.Verifier;
import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.util.FileUtils;
import com.sun.javacard.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ClassicLibrary
    extends Library
{

    private Vector<File> exportFiles;

    public ClassicLibrary(String path)
    {
	super(path);
    }

    public void processInternal()
    {
        String infFolder = "META-INF" ;
        File f = new File(folder, infFolder + "/MANIFEST.MF");
        Manifest manifest = new Manifest();
        Attributes attributes;

        // A missing or unreadable manifest leaves the Manifest empty, so the Sealed lookup below
        // returns null and the seal error is still raised.
        if (f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                manifest.read(fis);
            } catch (Exception ex) {
            }
            finally
            {
                if(fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch(IOException ioException)
                    {}
                }
            }
        }

        attributes = manifest.getMainAttributes();

        // The match ignores case, so "TRUE" passes; an absent attribute or any other value fails.
        if(!"true".equalsIgnoreCase(attributes.getValue("Sealed")))
        {
            //checking for seal flag in META-INF
            addError(ErrorKey.badValueForSealedAttribute);
        }

        //call the super classes process method
        super.processInternal();

        //if there were errors in super classes process()
        //do not execute the verifier,
        //as it takes quite some time
        if(!isOk())
            return;

        Vector<File> vf = FileUtils.listAllFilesInFolder(folder ,".class");
        Set<String> set = new HashSet();

        for(int i = 0; i < vf.size(); i++)
        {
            // Each class is reduced to its folder, with a "proxy" folder folded into its parent:
            // a/b/X.class and a/b/proxy/Y.class both give a/b, one entry, while a/b/X.class and
            // a/c/Z.class give two and fail.
            f = vf.elementAt(i).getParentFile();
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
        Vector<String> missingComponents = new Vector<String>(mandatoryCAPComponentsForLibrary);
        for(File file : vf)
        {
            // Names are lowercased first, so Header.CAP satisfies "header.cap"; names not on the
            // list are ignored.
            missingComponents.removeElement(file.getName().toLowerCase());
        }

        if(missingComponents.size() != 0)
        {
            addError(ErrorKey.missingCAPComponent);
        }

        //convert to cap and verify the  cap file using the verifier
        try
        {
            // Verification still runs when components are missing, so both errors can be reported.
            File tempCAPFile = File.createTempFile("abc",null);
            ZipUtils.zip(folder, tempCAPFile, false );
            Verifier.verifyCap(tempCAPFile, null, exportFiles);
        }
        catch(Exception e)
        {
            addError(ErrorKey.VerifierError, e.getMessage());
        }
    }//end process

    public void setExportFiles(Vector<File> exportFiles)
    {
        this.exportFiles = exportFiles;
    }//end setExportFiles

    /**
     * The ten component names are matched in lowercase.
     */
    private static Vector<String> mandatoryCAPComponentsForLibrary = new Vector<String>()
    {
        {
            add("export.cap");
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
    };//end mandatoryCAPComponentsForLibrary

}// class ClassicLibrary
