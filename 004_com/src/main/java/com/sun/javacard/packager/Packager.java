package com.sun.javacard.packager;

import com.sun.javacard.converter.ConverterHarness;
import com.sun.javacard.packager.model.AppletXML;
import com.sun.javacard.packager.model.ClassicLibrary;
import com.sun.javacard.packager.model.ClassicModule;
import com.sun.javacard.packager.model.ClassicModuleJCRD;
import com.sun.javacard.packager.model.FolderOrJar;
import com.sun.javacard.packager.model.PackageItem;
import com.sun.javacard.packager.model.Signer;
import com.sun.javacard.packager.util.AIDUtils;
import com.sun.javacard.packager.util.FileUtils;
import com.sun.javacard.packager.util.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Packager implementation
 *
 */
public final class Packager extends PackageItem {

    /**
     * Created eagerly when the class loads, so getPackager always returns this same instance and
     * every setting on it persists between calls.
     */
    private static Packager packager = new Packager();


    /**
     * Returns the only instance of the packager
     * @return the packager instance
     */
    public static Packager getPackager() {
        return packager;
    }

    /**
     * Hidden constructor for singleton pattern of packager
     */
    private Packager() {

    }

    /**
     * when true just validates the input
     */
    private boolean validateOnly;

    /**
     * verbose mode flag
     */
    private boolean verbose;

    /**
     * The type of the file to be outputted
     */
    private String type;

    /**
     * AID of the package
     */
    private String packageAID;

    /**
     * Additional export path passed to the converter
     */
    private String exportPath;
    
    /**
     * Output file
     */
    private File out;

    /**
     * Whether to overwrite an existing file if available
     */
    private boolean force = false;

    /**
     * Whether to compress
     */
    private boolean compress = false;

    /**
     * The package item to be packaged by the packager
     */
    private FolderOrJar packageItem;

    /**
     * Signer element configures signing attributes
     */
    private Signer signer = new Signer();

    /**
     * Work folder containing the extracted contents and other intermediate
     * files
     */
    private File workDir = null;
    
    /**
     * Folder the generated proxy sources are copied to
     */
    private String keepDir = null;
    

    /**
     * {@inheritDoc}
     */
    @Override
    public String getItemDisplayName() {
        return "Packager";
    }

    /**
     * Performs packager initialization
     *
     */
    @Override
    public void initialize() {

        // Runs before the signer and package item are attached, so a failure here is recorded as
        // an error while initialization still continues.
        createWorkDir();

        // if signing is enabled then attach signer
        if (isSign()) {
            // The signer is attached only when signing is required, so its errors are collected
            // only in that case.
            addItem(signer);

            signer.initialize();
        }

        // must have a package item
        if (packageItem == null) {
            // Without a package item nothing can be packaged; the error is recorded and the
            // processing step later stops on it.
            addError(ErrorKey.NoPackageItemSpecified);
        } else { // attach the package item
            addItem(packageItem);

            // initialize the package item
            packageItem.initialize();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processInternal() {
    	String path ="";
        // if a package item is set then initiate process on it to get the
        // contents prepared
        if (packageItem != null) {
            // The package item must be processed first so its contents are ready and its errors
            // are counted by the check below.
            packageItem.process();
        }

        // Stops before any output is touched if the package item or initialization has reported
        // errors.
        if (!isOk(true)) { // if already contains errors
            return;
        }

        // In validate-only mode no output file is written, overwritten or deleted.
        if (!validateOnly) {
            // if output file exists then confirm to override
            if (out.exists()) {
                if (!isForce()) { // if not to override then just return
                    // An existing output file is kept unless force is set.
                    addError(ErrorKey.CanNotOverWriteOutputFile, out
                            .getAbsolutePath());
                    return;
                } else { // files is been overwritten add warning
                    addWarning(ErrorKey.OutputFileWillBeOverWritten, out
                            .getAbsolutePath());
                }
            }
            // type is compared exactly as set, without the lower-casing that getType applies, so
            // "Classic-Applet" falls through to the zip branch.
            if(type.equals("classic-applet")) {
            	
            	ClassicModule classicModule = null;
            	Vector<String> appletInformation = new Vector<String>();
                String packageName = "";
                String packageAID = "";
                
                // When several modules or descriptors are present, the values from the last one
                // found are used.
                for(PackageItem packageItem:items) {
                	if(packageItem instanceof ClassicModule) {
                		classicModule = (ClassicModule) packageItem;
                		for(PackageItem moduleItem:classicModule.getItems()) {
                			if(moduleItem instanceof AppletXML) {
                				AppletXML descriptorXML = (AppletXML) moduleItem;
                				packageName = descriptorXML.getPackageName();
                				// The applet info list holds pairs in order, each an AID followed
                				// by its class name, as consumed by the loop below.
                				appletInformation = descriptorXML.getAppletInfo();
                			}else if(moduleItem instanceof ClassicModuleJCRD) {
                				ClassicModuleJCRD jcrd = (ClassicModuleJCRD) moduleItem;
                				packageAID = jcrd.getAID();
                			}
                		}
                	}
                }
                // Create a workspace for the converter Output
                File converterWorkspace = new File(System
                        .getProperty("java.io.tmpdir"),
                        "converterWorkSpace_"
                        + System.currentTimeMillis()).getAbsoluteFile();
                // mkdirs returns false when the folder already exists, so a name clash on the
                // timestamp is also reported as an error.
                if (!converterWorkspace.mkdirs()) {
                    addError(ErrorKey.UnableToCreateWorkingFolder,
                            converterWorkspace);
                    return;
                }
                Vector<String> converterArgument = new Vector<String>();
                converterArgument.add("-i");
                converterArgument.add("-exportpath");
                String apiPath = System.getProperty("jc.home");
                if(apiPath == null) {
                	addError(ErrorKey.JCHomeNotSet);
                	return;
                }
                // The extra export path, if set, is appended after the API export files with the
                // path separator the converter splits on.
                converterArgument.add(apiPath + "/api_export_files" + (getExportPath() != null ? File.pathSeparator + getExportPath() : ""));
                converterArgument.add("-classdir");
                // Applet classes are expected under APPLET-INF/classes inside the work folder.
                converterArgument.add(getWorkDir() + "/" + "APPLET-INF/classes");
                converterArgument.add("-d");
                converterArgument.add(converterWorkspace.getAbsolutePath());

                // each applet is described by an AID followed by its class name
                for(int i=0; i<appletInformation.size();) {
                    converterArgument.add("-applet");
                    converterArgument.add(AIDUtils
                        .getAsPrintableHex(appletInformation.elementAt(i++)));
                    converterArgument.add(appletInformation.elementAt(i++));
                } 
                	// The last three arguments are the package name, the package AID in printable
                	// hex, and the version 1.0.
                	converterArgument.add(packageName);
                	converterArgument.add(AIDUtils.getAsPrintableHex(packageAID));
                	converterArgument.add("1.0");
                	ConverterHarness.startConversion(converterArgument.toArray(
                	    new String[converterArgument.size()]), null);
                	
                	// Copy the files from temp to out Destination
                	
                	// get package name path
                	StringBuffer packageNamePath        = new StringBuffer();
                	// exp file path
                	StringBuffer expFilePath            = new StringBuffer();
                	// proxy folder path
                	StringBuffer proxyFilePath          = new StringBuffer();
                	
                	packageNamePath.append(converterWorkspace.getAbsolutePath());
                	packageNamePath.append("/");
                	// The converter writes under the package path, e.g. com.foo.bar gives
                	// <workspace>/com/foo/bar/javacard/bar.cap and bar.exp.
                	packageNamePath.append(packageName.replace('.', '/'));

                	proxyFilePath.append(packageNamePath);
                	proxyFilePath.append("/proxy");

                	packageNamePath.append("/javacard/");
                	
                	int lastIndex = packageName.lastIndexOf(".");
                	// A package name without a dot is used whole as the file base name.
                	if(lastIndex == -1) {
                		packageNamePath.append(packageName);
                	} else {
                		packageNamePath.append(packageName.substring(
                		        lastIndex + 1, packageName.length()));
                	}              	
                	
                	expFilePath.append(packageNamePath);                	
                	
                	packageNamePath.append(".cap");
                	expFilePath.append(".exp");
                	
                	try {
                	    // Copy the CAP file
                	    FileUtils.copyFile(new File(packageNamePath.toString()),
                	        out.getAbsoluteFile());
                	    
                	    path = out.getAbsolutePath();               	    
                	    int index = path.lastIndexOf(".cap");
                	    
                	    if(index!= -1) {
                	        // path is only trimmed of a trailing ".cap" and isn't read afterwards
                	        // in this method.
                	        path = path.substring(0, index);
                	    }
                	    
                	    // Copy the EXP file to javacard folder
                	    File packageDir = out.getParentFile();
                	    // The exp file is placed at <out parent>/<package path>/javacard, next to
                	    // the class files extracted below.
                	    packageDir = new File(packageDir, packageName.replace('.',
                	        File.separatorChar));
                	    File destFolder = new File(packageDir, "javacard");
                	    destFolder.mkdirs();
                	    FileUtils.copyFile(new File(expFilePath.toString()), 
                	    new File(destFolder,new File(expFilePath.toString()).getName()));
                	    // For applets only class entries under APPLET-INF/classes/ are extracted,
                	    // with that prefix stripped.
                	    extractClassesAndPutAlongWithExpFile(out.getParentFile(),out,false);
                	    // Keep the generated proxy sources if a keep folder is set
                        File fileObj = new File(proxyFilePath.toString());
	                    // Proxy sources are copied only when a keep folder is set and the
	                    // converter produced a proxy folder.
	                    if(fileObj.isDirectory() && packager.getKeepDir() != null) {
	                        File destinationFolder = new File(packager.getKeepDir());
	                        destinationFolder.mkdirs();
	                        File[] sourceFiles = fileObj.listFiles();
	                        int i=0;
	                        while(i < sourceFiles.length) {
	                            if(sourceFiles[i].toString().endsWith(".java")) {
	                            FileUtils.copyFile(sourceFiles[i],
	                                    destinationFolder);
	                            }
	                            i++;
	                        }
	                    }
                	} catch(Exception e) {
                	    // The exception message becomes the error text; the output file removal
                	    // below is skipped because of this return.
                	    addError(ErrorKey.UnableToWriteTheContents,e.getMessage());
                	    return;
                	}          	
                	
                }else if(type.equals("classic-lib")) {

                	ClassicModule classicModule = null;
                	Vector<String> appletInformation = new Vector<String>();
                	String packageName = "";
                	// Unlike applets, a library's package AID must come from the packager setting.
                	String packageAID = getPackageAID();
                	
                	if(packageAID == null) {
                	    addError(ErrorKey.PackageAIDNotSpecified);
                	    return;
                	}
                	for(PackageItem packageItem:items) {
                		if(packageItem instanceof ClassicLibrary) {
                			ClassicLibrary classicRoot = (ClassicLibrary) packageItem ;
                			// The package name is taken from the first class file found in the
                			// library folder; with no library item it stays empty.
                			packageName = findPackage(classicRoot.getFolder());
                		}
                	}
              
                	// Create a workspace for the converter Output
                	File converterWorkspace = new File(System
	                        .getProperty("java.io.tmpdir"),
	                        "converterWorkSpace_"
	                        + System.currentTimeMillis()).getAbsoluteFile();
                	
 	                if (!converterWorkspace.mkdirs()) {
	                    addError(ErrorKey.UnableToCreateWorkingFolder,
	                            converterWorkspace);
	                    return;
	                }
	                
	                Vector<String> converterArgument = new Vector<String>();
	                converterArgument.add("-i");
	                converterArgument.add("-exportpath");
	                String apiPath = System.getProperty("jc.home");
	                if(apiPath == null) {
	                	addError(ErrorKey.JCHomeNotSet);
	                	return;
	                }
	                converterArgument.add(apiPath + "/api_export_files" + (getExportPath() != null ? File.pathSeparator + getExportPath() : ""));
	                converterArgument.add("-classdir");
	                // the work folder itself holds the class files
	                converterArgument.add(getWorkDir().getAbsolutePath());
	                converterArgument.add("-d");
	                converterArgument.add(converterWorkspace.getAbsolutePath());
	                converterArgument.add(packageName);
	                converterArgument.add(AIDUtils.getAsPrintableHex(packageAID));
	                converterArgument.add("1.0");
	                ConverterHarness.startConversion(converterArgument.toArray(new String[converterArgument.size()]),null);  
	                
	                // Copy the files from temp to out Destination
	                
	                // get package name path
	                StringBuffer packageNamePath        = new StringBuffer();
	                // exp file path
	                StringBuffer expFilePath            = new StringBuffer();
	                // proxy folder path
	                StringBuffer proxyFilePath          = new StringBuffer();
	                	
	                packageNamePath.append(converterWorkspace.getAbsolutePath());
	                packageNamePath.append("/");
	                packageNamePath.append(packageName.replace('.', '/'));

	                proxyFilePath.append(packageNamePath);
	                proxyFilePath.append("/proxy");

	                packageNamePath.append("/javacard/");
	                	
	                int lastIndex = packageName.lastIndexOf(".");
	                if(lastIndex == -1) {
	                	packageNamePath.append(packageName);
	                } else {
	                	packageNamePath.append(packageName.substring(
	                	    lastIndex + 1, packageName.length()));
	                }              	
	                	
	                expFilePath.append(packageNamePath);                	
	                	
	                packageNamePath.append(".cap");
	                expFilePath.append(".exp");
	                	
	                try {
	                	// Copy the CAP file
	                	FileUtils.copyFile(new File(packageNamePath.toString()),
	                	    out.getAbsoluteFile());
	                    path = out.getAbsolutePath();               	    
	                    int index = path.lastIndexOf(".cap");
	                    if(index != -1) {
	                        path = path.substring(0, index);
	                    }
	                    // Copy the EXP file to javacard folder
	                    File packageDir = out.getParentFile();
	                    packageDir = new File(packageDir, packageName.replace('.',
	                        File.separatorChar));
	                    File destFolder = new File(packageDir, "javacard");
	                    destFolder.mkdirs();
	                    FileUtils.copyFile(new File(expFilePath.toString()), 
	                    new File(destFolder,new File(expFilePath.toString()).getName()));
	                    // Library mode extracts every class entry of the output file, keeping full
	                    // entry paths.
	                    extractClassesAndPutAlongWithExpFile(out.getParentFile(),out,true);
		                // Keep the generated proxy sources if a keep folder is set
	                    File fileObj = new File(proxyFilePath.toString());
		                if(fileObj.isDirectory() && packager.getKeepDir() != null) {
		                    File destinationFolder = new File(packager.getKeepDir());
		                    destinationFolder.mkdirs();
		                    File[] sourceFiles = fileObj.listFiles();
		                    int i=0;
		                    while(i < sourceFiles.length) {
		                        if(sourceFiles[i].toString().endsWith(".java")) {
		                        FileUtils.copyFile(sourceFiles[i],
		                                destinationFolder);
		                        }
		                        i++;
		                    }
		                }
	                } catch(Exception e) {
	                	addError(ErrorKey.UnableToWriteTheContents,e.getMessage());
	                	return;
	                }
            }    	
            else { // zip the workDir into out file
                try {
                    // Every other type zips the whole work folder into the output file.
                    ZipUtils.zip(workDir, out, isCompress());
                } catch (Exception ex) {
                    // remove any half written file
                    if (out.exists()) {
                        // Deleting a half-written archive means a failed run never leaves a
                        // partial output file.
                        out.delete();
                    }

                    addError(ErrorKey.UnableToZipTheContents, ex
                            .getMessage());
                    return;
                }
            }

            // if signing is enabled and looks ok
            if (isOk() && isSign()) {

                // perform signing
                signer.process();
            }

            // On any error both the output file and a matching ".signature" file are removed, e.g.
            // out.cap also removes out.signature.
            if (!isOk()) { // if anything went wrong

                // delete output if there are any errors
                String outFile = out.getAbsolutePath();
                int ind = outFile.lastIndexOf('.');
                String sigfName = (ind == -1 ? outFile : outFile.substring(0, ind)) + ".signature";
                File sigf = new File(sigfName);
                if (out.exists()) {
                    out.delete();
                }
                if (sigf.exists()) {
                    sigf.delete();
                }
            }

        }
    }

    /**
     * Sets package item for the packager
     *
     * @param packageItem
     *            the package item to be packaged
     */
    public void setPackageItem(FolderOrJar packageItem) {
        this.packageItem = packageItem;
    }

    /**
     * @return Returns the packageItem.
     */
    public FolderOrJar getPackageItem() {
        return packageItem;
    }

    /**
     * @return Returns the type.
     */
    public String getType() {
        // The getter lower-cases the value while the processing step compares the stored value
        // exactly.
        return type != null ? type.toLowerCase() : null;
    }

    /**
     * @param type
     *            The type to set.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return Returns the packageAID.
     */
    public String getPackageAID() {
        return packageAID;
    }

    /**
     * @param packageAID
     *            The packageAID to set.
     */
    public void setPackageAID(String packageAID) {
        this.packageAID = packageAID;
    }

    /**
     * @return Returns the exportPath.
     */
    public String getExportPath() {
        return exportPath;
    }

    /**
     * @param exportPath
     *            The exportPath to set.
     */
    public void setExportPath(String exportPath) {
        this.exportPath = exportPath;
    }

    /**
     * @return Returns the out.
     */
    public File getOut() {
        return out;
    }

    /**
     * @param validateOnly -
     *            when true just validates the input
     */
    public void setValidateOnly(boolean validateOnly) {
        this.validateOnly = validateOnly;
    }

    /**
     * @return -
     *         when true just validates the input
     */
    public boolean isValidateOnly() {
        return validateOnly;
    }

    /**
     * @param out
     *            The out to set.
     */
    public void setOut(File out) {
        this.out = out;
    }

    /**
     * @return Returns the force.
     */
    public boolean isForce() {
        return force;
    }

    /**
     * @param force
     *            The force to set.
     */
    public void setForce(boolean force) {
        this.force = force;
    }

    /**
     * @return Returns the compress.
     */
    public boolean isCompress() {
        return compress;
    }

    /**
     * @param compress
     *            The compress to set.
     */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    /**
     * @return Returns the sign.
     */
    public boolean isSign() {
        return signer.isRequired();
    }

    /**
     * @param required
     *            The sign to set.
     */
    public void setSign(boolean required) {
        signer.setRequired(required);
    }

    /**
     * @return Returns the keystore.
     */
    public String getKeystore() {
        return signer.getKeystore();
    }

    /**
     * @param keystore
     *            The keystore to set.
     */
    public void setKeystore(String keystore) {
        signer.setKeystore(keystore);
    }

    /**
     * @return Returns the storepass.
     */
    public String getStorepass() {
        return signer.getStorepass();
    }

    /**
     * @param storepass
     *            The storepass to set.
     */
    public void setStorepass(String storepass) {
        signer.setStorepass(storepass);
    }

    /**
     * @return Returns the passkey.
     */
    public String getPasskey() {
        return signer.getPasskey();
    }

    /**
     * @param passkey
     *            The passkey to set.
     */
    public void setPasskey(String passkey) {
        signer.setPasskey(passkey);
    }

    /**
     * @return Returns the alias.
     */
    public String getAlias() {
        return signer.getAlias();
    }

    /**
     * @param alias
     *            The alias to set.
     */
    public void setAlias(String alias) {
        signer.setAlias(alias);
    }

    /**
     * @param verbose -
     *            the verbose mode flag
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * @return -
     * the verbose mode flag
     */
    public boolean isVerbose() {
        return verbose;
    }

    /**
     * @return Returns the workDir.
     */
    public File getWorkDir() {
        return workDir;
    }

    /**
     * @param workDir
     *            The workDir to set.
     */
    public void setWorkDir(File workDir) {
        this.workDir = workDir;
    }
    
    /**
     * @return Returns the keepDir.
     */
    public String getKeepDir() {
        return keepDir;
    }

    /**
     * @param keepDir
     *            The keepDir to set.
     */
    public void setKeepDir(String keepDir) {
        this.keepDir = keepDir;
    }

    /**
     * Applies an extra option to the packager; only "workdir" is recognised
     *
     * @param extraOption -
     *            a string of format "key=value"
     */
    public void addXtraOption(String extraOption) {
        // A null or blank option is ignored without error.
        if (extraOption == null) {
            return;
        }

        String xtraString = extraOption.trim();
        if (xtraString.length() <= 0) { // no extra options
            return;
        }

        String key = null;
        String value = null;
        int ind;

        // split into name and value
        ind = xtraString.indexOf("=");
        // An option without "=" becomes a key with no value, so it changes nothing.
        if (ind == -1) {
            key = xtraString;
        } else {
            key = xtraString.substring(0, ind).trim();
            value = xtraString.substring(ind + 1).trim();
            if (value.length() <= 0) {
                value = null;
            }
        }

        // set workDir
        if (key.equalsIgnoreCase("workdir")
              && value != null) {
            // Only "workdir" (any case) with a non-empty value is applied; it replaces any work
            // folder already set.
            workDir = new File(value).getAbsoluteFile();
        }
    }

    private void createWorkDir() {
        // create a workdir if it's not set
        if (workDir == null) {
            // set working folder
            workDir = new File(System.getProperty("java.io.tmpdir"),
                    "packager_temp_root_"
                    + System.currentTimeMillis()).getAbsoluteFile();
        }

        // create the workdir folder
        if (!workDir.mkdirs()) {
            // mkdirs returns false for an existing folder too, so a work folder that already
            // exists is reported as an error.
            addError(ErrorKey.UnableToCreateWorkingFolder, workDir);
            return;
        }
    }

    /**
     * Extracts the class files of the output archive into the target
     * directory, next to the exp file
     *
     * @throws Exception if the archive can not be read or a file can not be written
     */
    private void extractClassesAndPutAlongWithExpFile(
             File targetDirectory, File jarFile,boolean isClassicLib) throws Exception {
        
        // get the jar file
        ZipFile jar = new ZipFile(jarFile);
        // extract contents to out target directory
        Enumeration<?> entries = jar.entries();
        while (entries.hasMoreElements()) {

            // get hold of the entry
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String entryName = entry.getName();

            // ignore if directory
            if (entry.isDirectory()) {
                continue;
            }

            // process only .class files; for applets only those under APPLET-INF/classes/
            if (entryName.endsWith(".class")) {
                // For applets, class entries outside APPLET-INF/classes/ are skipped.
                if(isClassicLib == false) {
                if(entryName.startsWith("APPLET-INF/classes/")) {
                    entryName = entryName.substring("APPLET-INF/classes/".length());
                } else {
                    continue;
                }               
                }
                File outputFile = new File(targetDirectory, entryName);
                // Parent folders are created for each nested class path before writing.
                if (!outputFile.getParentFile().exists()) {
                    outputFile.getParentFile().mkdirs();
                }

                // write the extracted file contents and copy from zip to output
                // stream
                FileOutputStream fos = new FileOutputStream(outputFile);
                int count = 0;
                byte[] contents = new byte[1024];
                InputStream is = jar.getInputStream(entry);
                // Copies in 1 KB chunks until read returns a count of zero or less.
                while ((count = is.read(contents, 0, contents.length)) > 0) {
                    fos.write(contents, 0, count);
                }
                fos.close();
            }
        }
        jar.close();
    }
    
	// Finds the package name of the classes from root
	private  String findPackage(File workingDir) {
        return findPackageFromRoot(workingDir,workingDir);
	}

	// Finds the Pakcage name of the class
	private String findPackageFromRoot(File root,File currentDir) {
		
		// Depth-first walk returning the package of the first class file found, derived from its
		// folder relative to root.
		if(currentDir.isFile()) {
			// Check whether it is a class file
			if(currentDir.getName().endsWith(".class")) {
				// Find the difference between root and current directory
				String path = currentDir.getAbsoluteFile().getParentFile().
						getAbsolutePath().substring(root.getAbsolutePath().length()+1);
				// e.g. root/com/foo/A.class gives "com.foo"; a class directly in root makes
				// substring start past the end and throw.
				return path.replace(File.separatorChar, '.');

			} else {
				return null;
			}
		} else { // if it is a folder
			// Only folders and class files are followed; listing order is whatever the file system
			// returns.
			File[] subFiles = currentDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory() ||
							pathname.getName().endsWith(".class");
				}				
			});
			
			// For each file contained inside folder check for file type
			for(File subFile:subFiles) {
				String tempSearching = findPackageFromRoot(root, subFile);
				if(tempSearching != null) {
					return tempSearching;
				}
			}
			// Returns null when no class file exists below this folder.
			return null;
		}		
	}
}
