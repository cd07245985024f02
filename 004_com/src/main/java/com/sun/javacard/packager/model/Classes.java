package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.util.FolderCrawler;
import com.sun.javacard.packager.util.FolderCrawlerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;

/**
 * <classes> directory of a Module
 */
public final class Classes extends PackageItem implements FolderCrawlerListener {

	/**
	 * Classes folder 
	 */
	private File folder;
	
	/**
	 * Classnames (relative to classes folder) that are inside classes folder
	 */
	private Vector<String> names = new Vector<String>();
	
	/**
	 * For file to className conversion
	 */
	private int folderNameLength;
	
	/**
	 * The api.jar ZipFile to allow checking for types in API
	 */
	private ZipFile apiJar = null;
	
	/** 
	 * Creates an item without a classes folder.
	 */
	public Classes() {
		this(null);
	}
	
	/** 
	 * Crawl folder (optional) and find all classes by relative names in names vector.. 
	 * @param folder folder where we want to find out classes. Can be null.
	 */
	public Classes(File folder) {
		// If the jar cannot be opened, apiJar stays null and lookups use only this module's
		// classes.
		try {
			apiJar = new ZipFile(System.getProperty("jc.home") + "/lib/api.jar");
		} catch (IOException e) {
		}
		this.folder = folder;
		if( folder != null) {
			// The folder's absolute path is dotted and given a trailing dot, and its length is the
			// prefix cut from each found file. Example: /a/classes becomes ".a.classes." (11
			// chars), so /a/classes/p/C.class becomes "p.C.class", which becomes "p.C".
			String folderName = folder.getAbsolutePath().replace(File.separatorChar, '.');
			// ensure that ends with "."
			if( ! folderName.endsWith(".")) {
				folderName += ".";
			}
			
			folderNameLength = folderName.length();
		}
	}

	/**
	 * A Classes item without a folder always displays as "EMPTY".
	 */
	public String getItemDisplayName() {
		if( folder == null ) {
			return "EMPTY";
		}
		else {
			String parentName = "";
			if( getParent() != null) {
				parentName = getParent().getItemDisplayName();
			}
			
			return parentName + "/classes:" + folder.getAbsolutePath();
		}
	}
	
	public void initialize() {
		// No folder means no names and no error. A missing path or a non-directory records an
		// error and leaves names empty.
		if( folder == null ) { 
			return;
		}
		if( ! folder.exists()  ) {
			addError(ErrorKey.DoesNotExists, folder);
			return;
		}
		if( ! folder.isDirectory()  ) {
			addError(ErrorKey.IsNotADirectory, folder);
			return;
		}
		
		// crawl and set fileFound callback
		new FolderCrawler(folder, this).crawl();
	}
	
	public InputStream getClassFileStream(String methodOwnerClassName) {
		// A class found in the API jar takes precedence over a module class of the same name.
		if( apiJar != null) {
			
			ZipEntry e = apiJar.getEntry(methodOwnerClassName.replace('.', '/') + ".class");
			if( e!= null) {
				System.err.println("\n\nFound ZipEntry " + methodOwnerClassName);
				try {
					return apiJar.getInputStream(e);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	
		// Return stream to className.class file in this Module
		// If className is not present in this Module, return null
		File classFile = getClassFile(methodOwnerClassName);
		// Returns null when the class was not found by the crawl or there is no folder. The caller
		// must close a returned stream.
		if( classFile == null ) {
			
			return null;
		}
		
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream( classFile );
		} catch (FileNotFoundException e) {
			inputStream = null;
		}
		
		return inputStream;
	}
	
	/**
	 * Returns File reference to Class <code>className</code>.
	 * @param className class name that we need File reference to
	 * @return File reference to Class <code>className</code>. Returns null if
	 * className is null, or className is not part of this
	 * module.
	 */
	private File getClassFile(String className) {
		// Only names collected during the crawl count, whatever else is on disk.
		if(folder != null && getNames().contains(className)) {
			return new File(folder, className.replace('.', File.separatorChar) + ".class");
		}
		return null;
	}
	
	public void processInternal() {
		
		if( folder == null ) {
			
			return;
		}
		
		JavaClass jc = null;
		String packageName = null;
		
		for(String className: names ) {
			File clsf = new File(folder, className.replace('.', File.separatorChar) + ".class");
			
			// Parse the class using Apache BCEL
			try {
				// A parse failure records an error and skips all further checks for that class.
				jc = new ClassParser(clsf.getAbsolutePath()).parse();
			} catch (Exception e) {
				
				addError(ErrorKey.UnableToParseTheClassFile, 
							// display class name and not the class file absolute file path.
							className.replace('.', File.separatorChar) + ".class", e.getLocalizedMessage());
				continue;
			}
			
			// Ensure that this Class has 50.0 major number
			if( jc.getMajor() != 50 ) {
				addError(ErrorKey.WrongMajorVersion, className, jc.getMajor());
			}
			
			// Now check that package-decl matches path offset.
			packageName = jc.getPackageName();
			
			// The expected package is the name before the last dot, or "" for the default package.
			// "p.q.C" expects "p.q". A mismatch is only a warning.
			int lastDotPosition = className.lastIndexOf('.');
			String expectedPackageName;
			if( lastDotPosition == -1) {
				expectedPackageName = "";
			}
			else {
				expectedPackageName = className.substring(0, lastDotPosition);
			}
			
			if( ! expectedPackageName.equals(packageName)) {
				addWarning(ErrorKey.MismatchedPackageName, className, packageName );
			}
			
			// Look for javacard.framework.Shareable among the implemented interfaces.
			try {
				JavaClass javaClasses[] = jc.getAllInterfaces(); 
				if( javaClasses != null) {
					for( JavaClass x: javaClasses ) {
				    	if(x.getClassName().equals("javacard.framework.Shareable")) {
				    	}
					}
				}
	    	} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} // End of for each class in this Module
	}

	/**
	 * Crawl the folder and find out classnames 
	 */
	@Override
	public void fileFound(File f) {
		// Directories reported by the crawler are ignored.
		if( f.isDirectory() ) {
			return;
		}
		
		String fullpathRelativeName = f.getAbsolutePath().replace(File.separatorChar, '.');
		if( !fullpathRelativeName.endsWith(".class") ) {
			return;
		}
		
		String relativePathName = fullpathRelativeName.substring(folderNameLength);
		
		// Strip ".class" at the end.
		String clsName = relativePathName.substring(0, relativePathName.indexOf(".class") );
		
		clsName = clsName.replace(File.separatorChar, '.');
		
		names.addElement(clsName);
	}

	public File getFolder() {
		return folder;
	}

	/**
	 * Returns the live vector that fileFound fills.
	 */
	public Vector<String> getNames() {
		return names;
	}

	/**
	 * @return true if this belongs to a module
	 */
	public boolean isBelongsToModule() {
		return (getParent() != null && getParent() instanceof Module );
	}
	
	/**
	 * @return true if this belongs to a web-module
	 */
	public boolean isBelongsToWebModule() {
		return (getParent() != null && getParent() instanceof WebModule );
	}

	/**
	 * @return true if this belongs to a classic-module
	 */
	public boolean isBelongsToClassicModule() {
		return (getParent() != null && getParent() instanceof ClassicModule );
	}

	/**
	 * @return true if this belongs to a extended module
	 */
	public boolean isBelongsToExtendedModule() {
		return (getParent() != null && getParent() instanceof ExtendedModule );
	}

	/**
	 * Returns true if this Java [binary] type is present in API
	 * @param dottyBinaryTypeName dot-y binary name of class/intf
	 * @return true if this Java [binary] type is present in API
	 */
	public boolean containsInAPI(String dottyBinaryTypeName) {
		// Without the API jar, no type is reported as part of the API.
		if( apiJar == null) {
			return false;
		}
		// Expects a dotted binary name. "javacard.framework.Applet" is looked up as
		// "javacard/framework/Applet.class".
		return apiJar.getEntry(dottyBinaryTypeName.replace('.', '/') + ".class") != null;
	}
}
