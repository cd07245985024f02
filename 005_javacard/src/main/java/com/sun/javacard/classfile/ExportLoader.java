/*
 * Finds, loads and caches package export files for the converter. A package name becomes a
 * relative path, and each non-jar search path is tried in order; the first existing file is
 * optionally checked by the off-card verifier, then read, resolved and version-checked. Each
 * loaded ExportFile is kept with its File in two parallel vectors, which the find methods scan by
 * name or by byte content. Every failure is reported through Log and then raised as
 * ConverterException.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.model.CardUtils;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterOptions;
import com.sun.javacard.converter.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

public final class ExportLoader {
    private ConverterOptions converter;
    private String[] classPaths;
    private Vector loadedFiles, loadedExports;

    public ExportLoader (ConverterOptions options) {
        // Search paths come from the options' exported packages list, in the order given.
        classPaths = options.exportedPackages;
        loadedExports = new Vector(20);
        loadedFiles = new Vector(20);
        converter = options;
    }

    /**
     * Returns the live vector, so callers see later loads; getLoadedExports instead returns a copy
     * as an array.
     */
    public final Vector getLoadedFiles () {
        return loadedFiles;
    }

    public final ExportFile [] getLoadedExports () {
        ExportFile[] exports = new ExportFile[loadedExports.size()];
        loadedExports.copyInto(exports);
        return exports;
    }


    public final ExportFile loadExportFile (String name)
        throws ConverterException {
        char fs = File.separatorChar;
        // The package path, then a javacard directory, then the export file name that CardUtils
        // gives for the package.
        String exportName = new String(name.replace('/', fs) + fs +
                                       "javacard" + fs +
                                       CardUtils.getExportFileName(name));
        // The first path holding the file decides the result: once a file is found, any error
        // throws rather than falling back to later paths.
        for (int i = 0; i < classPaths.length; i++) {
            String path=classPaths[i];
	    if (!path.endsWith(".jar")) {  //for jar files we use another loader.
		File exp_file = new File(path, exportName);
		if (exp_file.isFile()){
		    ExportFile export = new ExportFile();
		    try {
			Log.printDebug("progress.1",exp_file.getCanonicalPath());

                // Check the export file with the off-card verifier before reading it.
                if ((this.converter == null) || (!this.converter.strict))   {
                    try {
			com.sun.javacard.offcardverifier.classfile.ExportFile exportFile = com.sun.javacard.offcardverifier.classfile.ExportFile.open(exp_file);
			exportFile.linkClasses();

                    }
                    catch(NoClassDefFoundError e) {
                        Log.reportError("converter.7");
			throw new ConverterException();
                    }
                    catch  ( Exception e )  {
                        String msg   = e.getMessage();
                        Log.reportError("converter.8", new Object[]{msg});
			throw new ConverterException();
                    }
                }


			DataInputStream input = new DataInputStream (new BufferedInputStream(new FileInputStream(exp_file)));

			export.read (input);
			export.resolve ();
			// The export is recorded here, before the version checks, so it stays in both lists
			// even when a check below rejects it.
			loadedExports.addElement (export);
			loadedFiles.addElement (exp_file);
			input.close();
			ExportFile checked = export;

			// Only format major version 2 is accepted; the minor version must be 1 or 2.
			if (export.getMajorVersion() != 2){
			    Log.reportError("binary.1",
					    new Object [] {CardUtils.getExportFileName(checked.getName()),
							       (messages.getString("major"))});
			    throw new ConverterException();
			}
			if (checked.getMinorVersion() <= 0 ||
			    checked.getMinorVersion() > 2){
			    Log.reportError ("binary.1",
					     new Object[] {
						 CardUtils.getExportFileName(checked.getName()),
						     (messages.getString("minor"))
						     });
			    throw new ConverterException();
			}
			return export;
		    }
		    catch (FileNotFoundException e) {
			Log.reportError ("linking.1",
					 new String [] {
					     CardUtils.getExportFileName(name),
						 name.replace('/','.')});
			throw new ConverterException();
		    }
		    catch (StreamCorruptedException e) {
			Log.reportError ("converter.6");
			throw new ConverterException();
		    }
		    catch (IOException e) {
			Log.reportError("converter.1",
					CardUtils.getExportFileName(name));
			throw new ConverterException();
		    }
		}
	    }
        }

        //if we reach here then the package was not found
	Log.reportError ("linking.1",
			 new String[] {
			     CardUtils.getExportFileName(name),
				 name.replace('/','.')});
	throw new ConverterException();
    }

    /**
     * Returns a cached export with the same name, or loads one, which throws rather than returning
     * null when nothing is found.
     */
    public final ExportFile findOrLoad (String name)
        throws ConverterException {
        Enumeration elements = loadedExports.elements();
        while (elements.hasMoreElements()) {
            ExportFile efile = (ExportFile)elements.nextElement();
            if (efile.getName().equals(name))
                return efile;
        }
        //export file not found. load it...
        return loadExportFile(name);
    }

    /**
     * Compares byte for byte with each loaded export's bytes; two null arrays count as equal, and
     * the first match wins, with null if none matches.
     */
    public final ExportFile findByContents (byte[] export) {

        for (int i = 0; i < loadedExports.size(); i++) {
            ExportFile candidate =
                (ExportFile) loadedExports.elementAt (i);
            byte[] candidateBytes = candidate.getBytes ();
            byte[] refBytes = export;
            boolean same = false;

            if (export == null && candidateBytes == null) same = true;
            else if (refBytes == null || candidateBytes == null)
                same = false;
            else if (refBytes.length != candidateBytes.length)
                same = false;
            else {
                same = true;
                for (int j = 0; j < refBytes.length; j++)
                    if (refBytes[j] != candidateBytes[j]) {
                        same = false;
                        break;
                    }
            }
            if (same) return candidate;
        }
        return null;
    }

    public final ExportFile findLoaded (String name) {
        Enumeration elements = loadedExports.elements();
        while (elements.hasMoreElements()) {
            ExportFile ef = (ExportFile)elements.nextElement();
            if (ef.getName().equals(name))
                return ef;
        }
        //if we get here then the required export file is not loaded
        return null;
    }

    /**
     * The package is derived from the class name, loaded if needed, and the class looked up by
     * name; null means the package does not export it.
     */
    public final ClassInfo findExportClass (String name)
        throws ConverterException {
        ExportFile exp;
        if ((exp = findOrLoad(CardUtils.getPackageName(name))) == null)
            return null;
        ClassInfo superCi = exp.getExportClassByName(name);
        return superCi;
    }

    public final FieldInfo findField (String superClass, String field,
                                      String type)
        throws ConverterException{

        ClassInfo currentCi = findExportClass(superClass);
        if (currentCi != null)
            return currentCi.findField(field, type);

        return null;
    }
    /**
     * Loaded once at class initialisation; supplies the words for major or minor in version
     * errors.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle
        ("com/sun/javacard/converter/MessagesBundle");
}
