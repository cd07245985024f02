package com.sun.javacard.validator;

import com.sun.javacard.util.FolderCrawler;
import com.sun.javacard.util.FolderCrawlerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.SyntheticRepository;

/**
 * Package item for one classes folder. It collects the class names found under the folder and
 * checks them against the Java Card API jar found through the jc.home property.
 */
public final class Classes
    extends PackageItem
    implements FolderCrawlerListener
{

    private File folder;

    private Vector<String> names = new Vector<String>();

    private int folderNameLength;

    private SyntheticRepository apiFilesRepository;

    private SyntheticRepository allClassFilesRepository;

    private ZipFile apiJar = null;

    String jcPath;

    /**
     * folder may be null for classic apps or libs with no classes. In that case
     * allClassFilesRepository is the API-only repository, which is itself null when jc.home is
     * unset or the jar cannot be opened.
     */
    public Classes(File folder)
    {
	String fullPath = "";
	try //to find api jar file
        {
	    jcPath = System.getProperty("jc.home", null);
	    if (jcPath == null)
	    {
		addWarning(ErrorKey.JCHomeNotSet);
	    }
	    else
	    {
		fullPath = jcPath + "/lib/api_connected.jar";
		apiJar = new ZipFile(fullPath);
		apiFilesRepository = SyntheticRepository.getInstance(new ClassPath(fullPath));
	    }
        }
	catch (IOException e)
        {
	    addWarning(ErrorKey.API_JarNotFound);
	    // Cleared so that the class path built below holds only the folder when the API jar could
	    // not be opened.
	    fullPath = "";
        }

	this.folder = folder;

	if (folder != null)
        {
	    // this is the length of the folder name(folder path) in the full class name
	    //this is used for class name parsing
	    String prefix = folder.getAbsolutePath().replace(File.separatorChar, '.');

	    if (!prefix.endsWith("."))
            {
		prefix += ".";
            }

	    // Example: folder /a/classes gives prefix ".a.classes." of length 11. The file
	    // /a/classes/p/C.class becomes ".a.classes.p.C.class", which fileFound cuts down to "p.C".
	    folderNameLength = prefix.length();

	    // The API jar is listed before the folder on the class path.
	    fullPath = fullPath.equals("") ? folder.getAbsolutePath() : (fullPath + File.pathSeparator + folder.getAbsolutePath());
	    allClassFilesRepository = SyntheticRepository.getInstance(new ClassPath(fullPath));
        }
	else //some classic apps or libs have no classes
        {
	    allClassFilesRepository = apiFilesRepository;
        }
    }//end constructor

    public String getItemDisplayName()
    {
	if (folder == null)
        {
	    return "EMPTY";
        }

	String str = "";
	if (getParent() != null)
        {
	    str = getParent().getItemDisplayName();
        }

	str += "/classes:" + folder.getName();

	return str;
    }

    public void initialize()
    {
	if (folder == null)
        {
	    return;
        }

	if (!folder.exists())
        {
	    addError(ErrorKey.DoesNotExists, folder);
	    return;
        }

	if (!folder.isDirectory())
        {
	    addError(ErrorKey.IsNotADirectory, folder);
	    return;
        }

	FolderCrawler folderCrawler = new FolderCrawler(folder, this);
	folderCrawler.crawl();
    }

    /**
     * @param name the full class name
     * @return the input stream of the given class
     *          null if it was not found
     */
    public InputStream getClassFileStream(String name)
    {
	// The API jar is searched before the folder, so an API class takes the place of a folder class
	// with the same name. Returns null when neither has it or the file cannot be opened. The
	// caller must close the returned stream.
	if (apiJar != null)
        {
	    ZipEntry zipEntry = apiJar.getEntry(name.replace('.', '/') + ".class");
	    if (zipEntry != null)
            {

		System.err.println("\n\nFound ZipEntry " + name);
		try
                {
		    return apiJar.getInputStream(zipEntry);
                }
		catch (IOException e)
                {
		    e.printStackTrace();
                }
            }
        }

	File f = getClassFile(name);
	if (f == null)
        {
	    return null;
        }

	FileInputStream fis = null;
	try
        {
	    fis = new FileInputStream(f);
        }
	catch (FileNotFoundException e)
        {
        }

	return fis;
    }

    private File getClassFile(String name)
    {
	// Only names collected by fileFound resolve, so initialize() must have crawled the folder
	// first.
	if (folder != null && getNames().contains(name))
        {
	    return new File(folder, name.replace('.', File.separatorChar) + ".class");
        }
	else
        {
	    return null;
        }
    }

    public void processInternal()
    {
	if (folder == null)
        {
	    return;
        }

	JavaClass javaClass = null;

	String packageNameFromClassFile = null;
	String packageNameFromPath = null;

	// A class that fails to parse is reported and skipped, and the remaining classes are still
	// checked.
	for (String name : names)
        {
	    //parse the class
	    try
            {
		javaClass = allClassFilesRepository.loadClass(name);
            }
	    catch (Exception e)
            {
		addError(ErrorKey.UnableToParseTheClassFile, name.replace('.', File.separatorChar) + ".class", e.getLocalizedMessage());
		continue;
            }

	    //class file version check, currently without effect
	    if (javaClass.getMajor() != 50)
            {
            }

	    //check for package name mismatch
	    packageNameFromClassFile = javaClass.getPackageName();
	    // For "p.q.C" the path package is "p.q". A class at the folder root gets "", which matches
	    // the default package.
	    int dotIndex = name.lastIndexOf('.');

	    if (dotIndex == -1)
            {
		packageNameFromPath = "";
            }
	    else
            {
		packageNameFromPath = name.substring(0, dotIndex);
            }

	    if (!packageNameFromPath.equals(packageNameFromClassFile))
            {
		addWarning(ErrorKey.MismatchedPackageName, name, packageNameFromClassFile);
            }

	    // The Shareable interface check is skipped when jc.home was not set.
	    if (jcPath == null)
            {
		continue;
            }

	    if (javaClass.isInterface() && isShareable(javaClass))
            {
		Method[] methods = javaClass.getMethods();
		for (Method method : methods)
                {
                }
            }//if an interface
        }//for all classes
    }

    /**
     * Returns true if javacard.framework.Shareable is among the class's interfaces. If the
     * hierarchy cannot be resolved, the trace is printed and the result is false.
     */
    boolean isShareable(JavaClass javaClass)
    {
	JavaClass[] ifaces = null;

	try
        {
	    ifaces = javaClass.getAllInterfaces();
        }
	catch (ClassNotFoundException ex)
        {
	    ex.printStackTrace();
        }

	if (ifaces != null)
        {
	    for (JavaClass iface : ifaces)
            {
		if (iface.getClassName().equals("javacard.framework.Shareable"))
                {
		    return true;
                }
            }
        }

	return false;
    }

    /**
     * FolderCrawler callback. Directories and files not ending in ".class" are ignored. This
     * relies on folderNameLength, which the constructor sets only when folder is not null.
     */
    public void fileFound(File file)
    {
	if (file.isDirectory())
        {
	    return;
        }

	String name = file.getAbsolutePath().replace(File.separatorChar, '.');
	if (!name.endsWith(".class"))
        {
	    return;
        }

	name = name.substring(folderNameLength);
	name = name.substring(0, name.lastIndexOf(".class")).replace(File.separatorChar, '.');

	names.addElement(name);
    }

    public File getFolder()
    {
	return folder;
    }

    public Vector<String> getNames()
    {
	return names;
    }

    public boolean isBelongsToModule()
    {
	return getParent() != null && getParent() instanceof Module;
    }

    public boolean belongsToWebModule()
    {
	return getParent() != null && getParent() instanceof WebModule;
    }

    public boolean belongsToClassicModule()
    {
	return getParent() != null && getParent() instanceof ClassicModule;
    }

    public boolean belongsToExtendedModule()
    {
	return getParent() != null && getParent() instanceof ExtendedModule;
    }

    /**
     * Checks if the given class exists in the Java Card API.
     *
     * @param name the full name of the class in packagename.ClassName format
     * @return true if the class is in the API,
     *         false otherwise
     */
    public boolean containsInAPI(String name)
    {
	if (apiJar == null)
        {
	    return false;
        }

	// Zip entry names always use '/', whatever the platform separator.
	ZipEntry zipEntry = apiJar.getEntry(name.replace('.', '/') + ".class");

	return zipEntry != null;
    }

    /**
     * This function will check if the input or output parameter's value
     * of the given method are valid ov not.
     * These should be a primitive type, an array, String or a derivative
     * of Shareable interface.
     * A check is made for for these condition.
     */
    public boolean areSIMethodParamsAndReturnValid(Method m)
    {
        // Stops at the first invalid parameter, so at most one error is added per method. The
        // return type is checked only after all parameters pass.
        Type[] params = m.getArgumentTypes();
        for (Type param : params)
        {
            if (!isValidParameterOrReturnType(param))
            {
                addError(ErrorKey.invalidParameterForSIMethod, param.toString(), m.toString());
                return false;
            }
        }

        if (!isValidParameterOrReturnType(m.getReturnType()))
        {
            addError(ErrorKey.invalidParameterForSIMethod, m.getReturnType().toString(), m.toString());
            return false;
        }
        return true;
    }

    /**
     * Primitives and arrays always pass, and so does a reference type whose class cannot be
     * loaded. Any other type must be String or an interface extending Shareable.
     */
    public boolean isValidParameterOrReturnType(Type type)
    {
        if (type instanceof ReferenceType)
        {
            if (!(type instanceof ArrayType)) //is not an array
            {
                //is not a primitive type
                JavaClass javaClass = getJavaClass(type.toString());

                if (javaClass != null)
                {
                    if (!javaClass.isInterface()) // writing !isInterface to avoid nested if cond
                    {
                        //is not an interface
                        if (!type.equals(Type.STRING))
                        {
                            //is not a string also
                            return false;
                        }
                    }
                    else if (!isShareable(javaClass))
                    {
                        return false;
                        //it is not a derivative of Shareable Interface
                    }
                }

            }
        }

        return true;
    }

    /**
     * This helper function is used to get the JavaClass object for
     * the specified class.
     * Matching is done only on full class name i.e. package qualified
     * class names.
     */
    public JavaClass getJavaClass(String className)
    {
        // An already cached class is reused, and loadClass runs only on a miss. Any failure yields
        // null.
        JavaClass javaClass = allClassFilesRepository.findClass(className);

        try
        {
            if (javaClass == null)
            {
                javaClass = allClassFilesRepository.loadClass(className);
            }
        }
        catch(Exception e)
        {
            return null;
        }

        return javaClass;
    }

    /**
     * Checks if the given class can be loaded from the API jar.
     *
     * @return true   if the class was found in the API
     *         false  otherwise.
     */
    public boolean isAPIImplClass(String className)
    {
        if (apiFilesRepository == null)
        {
            return false;
        }

        try {
            apiFilesRepository.loadClass(className);
        }
        catch(ClassNotFoundException e)
        {
            return false;
        }

        return true;
    }

    /**
     * This function will return a vector of names of classes
     * which belong tot specified package.
     *
     * @param pkgName The fully qualified package name.
     * @return the vector of class names.
     */
    public Vector<String> getNamesOfClassesInPackage(String pkgName)
    {
        // Every name is parsed again, so unparsable classes are reported a second time here. The
        // match is exact, so subpackages are not included, and crawl order is kept.
        Vector<String> proxyClassNames = new Vector<String>();
        JavaClass javaClass = null;

        for(String name: names)
        {
            //parse the class
            try {
                javaClass = allClassFilesRepository.loadClass(name);
            } catch (Exception e) {
                addError(ErrorKey.UnableToParseTheClassFile,
                         name.replace('.', File.separatorChar) + ".class",
                         e.getLocalizedMessage());
                continue;
            }
            String classPkgName = javaClass.getPackageName();
            if(pkgName.equals(classPkgName))
            {
                proxyClassNames.add(name);
            }
        }
        return proxyClassNames;
    }
}// class Classes
