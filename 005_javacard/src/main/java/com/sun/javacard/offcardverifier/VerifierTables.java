package com.sun.javacard.offcardverifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Centralize access to Cap components.
 */
public final class VerifierTables {

    /** Header.cap component. */
    static ClassInfo header;
    /** Directory.cap component. */
    static DirectoryVerifier directory;
    /** Applet.cap component. */
    static AppletComponent applet;
    /** Import.cap component. */
    static ImportComponent importComponent;
    /** ConstantPool.cap component. Contains references to all built-in and
        external entities. */
    static ConstantPoolComponent constantPool;
    /** Class.cap component. */
    static ClassComponent classComponent;
    /** Method.cap component. */
    static MethodComponent methodComponent;
    /** StaticField.cap component. */
    static StaticFieldComponent staticFieldComponent;
    /** RefLocation.cap component. */
    static FieldDescriptor refLocationComponent;
    /** Export.cap component. */
    static ExportComponent exportComponent;
    /** Descriptor.cap component. */
    static DescriptorVerifier descriptorComponent;
    /** Extra user component. */
    static ConstantPool extraComponent;
    /** holds debug component if not parsed. */
    static byte[] debugBytes;
    /** Tag of the debug component. used when parsing Debug component. */
    static int debugTag;

    /** Constant Tag table. */
    static TableComponent constantTags;

    /** # of cap files. */
    static int capCount = 0;

    /** Name of component file, indexed by tag value (array contains dummy at element 0). */
    private static String[] capFileNames = {
	null,			// Dummy for offset 0.
	"Header.cap", "Directory.cap", "Applet.cap", "Import.cap",
	"ConstantPool.cap", "Class.cap", "Method.cap", "StaticField.cap",
	"RefLocation.cap", "Export.cap", "Descriptor.cap", "Debug.cap"
    };

    /** Registration for custom components. Custom tags must be in the 128-255 range. */
    private static Hashtable customComponents;

    /** Slash-separated package path of the loaded CAP file. */
    static String packagePath;

    /**
     * Read all bytes of a given stream.
     *
     * @param in InputStream. Stream to read.
     * @param name String. Source name for messages.
     * @param bytes byte[]. Array to fill.
     * @param length int. Number of bytes to read.
     */
    private static void readFully(InputStream in, String name, byte [] bytes, int length) 
	throws IOException {
	int bytesRead = 0;
	int n;
	// read may return fewer bytes than asked for, so the loop continues until length bytes have
	// arrived. A zero length returns at once.
	while (bytesRead < length) {
	    n = in.read(bytes, bytesRead, length - bytesRead);
	    if (n != -1)
		bytesRead += n;
	    else /* Reached EOF. */
		throw new VerifierException("Cap.1", name);
	}
    }

    /**
     * Read component from a stream.
     *
     * @param in InputStream. Stream to read.
     * @param name String. Source name.
     * @param expectedTag int. Tag expected for this file, 0 for custom components.
     */
    private static void readComponent(InputStream in, String name, int expectedTag) throws IOException {
	int tag;  
	int length;
	byte[] head = new byte[3];
	Object them;		// Old component (if any).

	readFully(in, name, head, 3);
	// The header is a tag byte followed by a big-endian 16-bit length. For example, bytes 05 01 02
	// give tag 5 and length 258.
	tag = head[0] & 0xff;
	length = ((head[1] & 0xff) << 8) | (head[2] & 0xff);

	/* Check tag validity (Debug components are exempt). */
	if (tag != 219 && tag != 12) {
	    if (expectedTag != 0 && tag != expectedTag) {
		throw new VerifierException("Cap.17", name, tag, expectedTag);
	    }

	    // An unrecognised file name must carry a custom tag of 128 or more.
	    if (expectedTag == 0 && tag < 0x80) {
		throw new VerifierException("Cap.18", name, tag);
	    }
	}

	byte[] cap = new byte[length];
	readFully(in, name, cap, length);

	// The component must fill its jar entry exactly. One further readable byte means trailing data
	// and is rejected.
	if (in.read(head, 0, 1) != -1) /* should be EOF. */
	    throw new VerifierException("Cap.2", name);

	switch (tag) {
	case 1:
	    them = header; header = new ClassInfo(cap);
	    break;
	case 2:
	    them = directory; directory = new DirectoryVerifier(cap);
	    break;
	case 3:
	    them = applet; applet = new AppletComponent(cap);
	    break;
	case 4:
	    them = importComponent; importComponent = new ImportComponent(cap);
	    break;
	case 5:
	    them = constantPool; constantPool = new ConstantPoolComponent(cap);
	    break;
	case 6:
	    them = classComponent; classComponent = new ClassComponent(cap);
	    break;
	case 7:
	    them = methodComponent; methodComponent = new MethodComponent(cap);
	    break;
	case 8:
	    them = staticFieldComponent; staticFieldComponent = 
		new StaticFieldComponent(cap);
	    break;
	case 9:
	    them = refLocationComponent; refLocationComponent = 
		new FieldDescriptor(cap);
	    break;
	case 10:
	    them = exportComponent; exportComponent = new ExportComponent(cap);
	    break;
	case 11:
	    them = descriptorComponent; descriptorComponent = 
		new DescriptorVerifier(cap);
	    break;
	case 12:
	case 219:
	    // Tags 12 and 219 share one slot, so a CAP file may hold only one of them.
	    them = debugBytes; debugBytes = cap; debugTag = tag;
	    break;
	default:
            SafePointer userComp = new SafePointer (cap, ("Custom#"+tag));
            them = customComponents.put(new Integer(tag), userComp);
	    break;
	}

	// A non-null previous value means a second component with the same tag. Hashtable.put also
	// returns the value it replaced.
	if (them != null) {
	    throw new VerifierException("Cap.4", tag);
	}

    }

    /**
     * Reads a CAP file. Components are stored in static fields.
     *
     * @param p File. CAP file to load.
     */
    static void loadCapFile(File p) {
	// All component slots are cleared first, so components from an earlier load do not raise
	// duplicate errors.
	try {
	    /* Set component references to null. */
	    header = null;
	    directory = null;
	    applet = null;
	    importComponent = null;
	    constantPool = null;
	    classComponent = null;
	    methodComponent = null;
	    staticFieldComponent = null;
	    refLocationComponent = null;
	    exportComponent = null;
	    descriptorComponent = null;
	    extraComponent = null;
	    constantTags = null;
	    debugBytes = null;
            // The custom table must exist before readComponent stores unrecognised tags.
            // Components registered before this point are discarded.
            customComponents = new Hashtable(7);

	    JarInputStream jis;
	    FileInputStream in;	// Compressed source.

	    /* Full package name if any. */
	    if (Verifier.packageName == null)
		packagePath = null;
	    else
		packagePath = Verifier.packageName.replace('.', '/');

	    in = new FileInputStream(p);
	    jis = new JarInputStream (in);

            JarEntry je;
	    while ((je = jis.getNextJarEntry()) != null) {
		/* Eliminate non-cap files. */
		String name = je.getName();
		if (name.length() < 4 ||
		    !name.substring(name.length()-4).equalsIgnoreCase(".cap"))
		    continue;

		/* Check /javacard/ pathname part. */
                // javacard directory is last and preceded by package name.
		int lastSlash = name.lastIndexOf('/');
		// With no slash, lastIndexOf('/', -2) returns -1, so the entry is skipped below.
		int previousSlash = name.lastIndexOf('/', lastSlash - 1);

		/* Eliminate non-javacard directories. */
		if (! (previousSlash != -1 &&
		       name.substring(previousSlash+1, lastSlash).equalsIgnoreCase("javacard")))
		    continue;

		String fileName = name.substring(lastSlash + 1);

		// The package path is everything before "/javacard/". For example,
		// "com/foo/javacard/Header.cap" gives "com/foo" and "Header.cap".
		String volunteerPackageName = name.substring(0, previousSlash);
		// With no package name given, the first accepted entry fixes the package. Entries from
		// another package are reported and skipped rather than failing the load.
		if (packagePath == null) {
		    packagePath = volunteerPackageName;
		    if (Verifier.verboseLevel >= 2)
			Messages.printTwo("Cap.21", packagePath.replace('/', '.'), p);
		} else if (!volunteerPackageName.equals(packagePath)) {
		    VerifierException.report
			("Cap.16", name, packagePath.replace('/', '.'));
                    continue;
		}

                int i;
		// When no name matches, i ends at 13, the array length.
		for (i = 1; i <= capFileNames.length - 1;
		     i++)
		    if (fileName.equalsIgnoreCase(capFileNames[i]))
			break;


		// Known names pass their index as the expected tag. Anything else passes 0, which marks a
		// custom component.
		if (i <= 12)
		    readComponent(jis, name, i);
                else {
                    try {
                        readComponent(jis, name, 0);
                    }
                    catch (IOException iox) {
                        throw new VerifierException("Cap.19",name);
                    }
                    catch (VerifierException vx) {
                        throw new VerifierException("Cap.20",name,vx.getMessage());
                    } 
                }
	    }
	    in.close();

	    /* Check mandatory components are present. */
	    if (header == null)
		throw new VerifierException("Cap.5");
	    if (directory == null)
		throw new VerifierException("Cap.6");
	    if (constantPool == null)
		throw new VerifierException("Cap.7");
	    if (classComponent == null)
		throw new VerifierException("Cap.8");
	    if (methodComponent == null)
		throw new VerifierException("Cap.9");
	    if (staticFieldComponent == null)
		throw new VerifierException("Cap.10");
	    if (refLocationComponent == null)
		throw new VerifierException("Cap.11");
	    /* Do not check if Export.cap is absent (allowed). */
	    if (descriptorComponent == null)
		throw new VerifierException("Cap.12");

	} catch(FileNotFoundException x) {
	    throw new VerifierException("Cap.14", p);
	} catch(IOException x) {
	    throw new VerifierException("Cap.13", p.getPath(), x.toString());
	} catch(VerifierException x) {
	    throw new VerifierException("Cap.13", p.getPath(), x.getMessage());
	}
    }

    /* Reads a CAP file from an open stream. */
    public static void loadCapStream(FileInputStream captxt) {
	try {
	    /* Set component references to null. */
	    header = null;
	    directory = null;
	    applet = null;
	    importComponent = null;
	    constantPool = null;
	    classComponent = null;
	    methodComponent = null;
	    staticFieldComponent = null;
	    refLocationComponent = null;
	    exportComponent = null;
	    descriptorComponent = null;
	    extraComponent = null;
	    constantTags = null;
	    debugBytes = null;
            customComponents = new Hashtable(7);

	    /* Full package name if any. */
	    if (Verifier.packageName == null)
		packagePath = null;
	    else
		packagePath = Verifier.packageName.replace('.', '/');

	    JarInputStream jis = new JarInputStream (captxt);

            JarEntry je;
	    while ((je = jis.getNextJarEntry()) != null) {
		/* Eliminate non-cap files. */
		String name = je.getName();
		if (name.length() < 4 ||
		    !name.substring(name.length()-4).equalsIgnoreCase(".cap"))
		    continue;

		/* Check /javacard/ pathname part. */
                // javacard directory is last and preceded by package name.
		int lastSlash = name.lastIndexOf('/');
		int previousSlash = name.lastIndexOf('/', lastSlash - 1);

		/* Eliminate non-javacard directories. */
		if (! (previousSlash != -1 &&
		       name.substring(previousSlash+1, lastSlash).equalsIgnoreCase("javacard")))
		    continue;

		String fileName = name.substring(lastSlash + 1);

		String volunteerPackageName = name.substring(0, previousSlash);
		if (packagePath == null) {
		    packagePath = volunteerPackageName;
		    if (Verifier.verboseLevel >= 2)
			Messages.printOne("Cap.21", 
					  packagePath.replace('/', '.'));
		} else {
		    if (!volunteerPackageName.equals(packagePath)){
			VerifierException.report
			    ("Cap.16", name, packagePath.replace('/', '.'));
			continue;
		    }
		}

                int i;
		for (i = 1; i <= capFileNames.length - 1;
		     i++)
		    if (fileName.equalsIgnoreCase(capFileNames[i]))
			break;


		if (i <= 12)
		    readComponent(jis, name, i);
                else {
                    try {
                        readComponent(jis, name, 0);
                    }
                    catch (IOException iox) {
                        throw new VerifierException("Cap.19",name);
                    }
                    catch (VerifierException vx) {
                        throw new VerifierException("Cap.20",name,vx.getMessage());
                    } 
                }

	    }
	    captxt.close();

	    /* Check mandatory components are present. */
	    if (header == null)
		throw new VerifierException("Cap.5");
	    if (directory == null)
		throw new VerifierException("Cap.6");
	    if (constantPool == null)
		throw new VerifierException("Cap.7");
	    if (classComponent == null)
		throw new VerifierException("Cap.8");
	    if (methodComponent == null)
		throw new VerifierException("Cap.9");
	    if (staticFieldComponent == null)
		throw new VerifierException("Cap.10");
	    if (refLocationComponent == null)
		throw new VerifierException("Cap.11");
	    /* Export may not be there. */
	    if (descriptorComponent == null)
		throw new VerifierException("Cap.12");

	} catch(FileNotFoundException x) {
	    throw new VerifierException("Cap.23");
	} catch(IOException x) {
	    throw new VerifierException("Cap.24");
	} catch(VerifierException x) {
	    throw new VerifierException("Cap.24");
	}
    }


    /**
     * Register a new component for custom processing.
     *
     * @param content byte[]. content of component.
     * @param tag int. tag of component.
     */
    static void registerCustomComponent(byte[] content, int tag) {
        // This relies on the table created by a load. A later load replaces the table and drops
        // this registration.
        SafePointer userComp = new SafePointer (content, ("Custom#"+tag));
        Object them = customComponents.put(new Integer(tag), userComp);
        if (them != null)
            throw new VerifierException("Cap.4",tag);
    }

    /**
     * Returns a user component.
     *
     * @param tag int. component tag.
     */
    static SafePointer getCustomComponent(int tag) {
        // Returns null when no component is stored under the tag.
        return (SafePointer)customComponents.get(new Integer(tag));
    }

} // VerifierTables
