package com.sun.javacard.offcardverifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * The CAP file contents. All data contained in a CAP file represents
 * unsigned numbers; they are interpreted in the code as nonnegative integers 
 * (0..2**31-1).  (Hence, int is fine, as the min integer in Java is 
 * -2147483648; consequently, the sign bit does not matter.) 
 **/
public class Cap {

  static final short COMPONENT_COUNT_2_1 = 11;
  static final short COMPONENT_COUNT_2_2 = 12;
  static final short COMPONENT_COUNT_2_3 = 13;
  /**
   * Debug tag used by 2.1 CAP files; 2.2 files use 12 instead.
   */
  static final int DEBUG_2_1_TAG = 219; //0xDB
  static final int DEBUG_2_2_TAG = 12; 
    /** Components **/
    public static HeaderComponent headerComp;
    static DirectoryComponent directoryComp;
    public static AppletComponent appletComp;
    public static ImportComponent importComp;
    public static ConstantPoolComponent constantPoolComp;
    public static ClassComponent classComp;
    public static MethodComponent methodComp;
    public static StaticFieldComponent staticFieldComp;
    public static RefLocComponent referenceLocationComp;
    public static ExportComponent exportComp;
    public static DescriptorComponent descriptorComp;
    public static DebugComponent debugComp;
    public static StaticResourceComponent staticResourcesComp;
    static byte[] debugComponentDataBuffer;
    static int debugComponentTag;
    /** An object of the class TypeDescriptor is used to decode type descriptors
     * for methods fields and local variables. */
    public static TypeDescriptor typeDescr = null;
    static int capMinorVersion = 0;

    /**
     * True for a CAP file in the extended format (header flag ACC_EXTENDED). The header check
     * accepts the compact format only.
     */
    static boolean extended = false;

    /**
     * True when the debug component is larger than its size field can tell, which only the
     * extended format allows.
     */
    static boolean largeDebugComp = false;

    /** Digest of each component entry read, by entry name, in the order read. */
    static HashMap<String,byte[]> digests = new LinkedHashMap<String,byte[]>();

    private static String digestAlgorithm = "SHA-256";


    /** Class access flags */
    public static final int ACC_INT       = 1;
    public static final int ACC_EXPORT    = 2;
    public static final int ACC_APPLET    = 4;
    public static final int ACC_INTERFACE = 8;

    /**
     * Several flag constants share bit values (SHAREABLE, ABSTRACT and APPLET are all 4), so each
     * is meaningful only in its own flags field.
     */
    public static final int ACC_SHAREABLE		= 0x0004;
    public static final int ACC_EXTENDED      = 0x0008;
    public static final int ACC_ABSTRACT		= 0x0004;
    public static final int ACC_REMOTE		= 0x0002;


    /** Class component class, interface and field access flags */
    public static final int CF_ACC_PUBLIC    = 0x0001;
    public static final int CF_ACC_FINAL     = 0x0010;
    public static final int CF_ACC_INTERFACE = 0x0040;
    public static final int CF_ACC_ABSTRACT  = 0x0080;
    public static final int CF_ACC_REMOTE    = 0x0020;


    /** Field component access flags */
    public static final int FF_ACC_PUBLIC    = 0x0001;
    public static final int FF_ACC_PRIVATE   = 0x0002;
    public static final int FF_ACC_PROTECTED = 0x0004;
    public static final int FF_ACC_STATIC    = 0x0008;
    public static final int FF_ACC_FINAL     = 0x0010;


    /** Method component access flags */
    public static final int MF_ACC_PUBLIC    = 0x0001;
    public static final int MF_ACC_PRIVATE   = 0x0002;
    public static final int MF_ACC_PROTECTED = 0x0004;
    public static final int MF_ACC_STATIC    = 0x0008;
    public static final int MF_ACC_FINAL     = 0x0010;
    public static final int MF_ACC_ABSTRACT  = 0x0040;
    public static final int MF_ACC_INIT	     = 0x0080;


    /** Cap file constant pool tags */
    public static final int CONSTANT_Classref =        1;      
    public static final int CONSTANT_InstanceFieldref =2;        
    public static final int CONSTANT_VirtualMethodref =3;        
    public static final int CONSTANT_SuperMethodref = 4;         
    public static final int CONSTANT_StaticFieldref = 5;         
    public static final int CONSTANT_StaticMethodref= 6;         
    public static final int CONSTANT_PrivateMethodref=7;	 

    /** Type tags */
    public static final int TypeVoid      = 0x01;
    public static final int TypeBoolean   = 0x02;
    public static final int TypeByte      = 0x03;
    public static final int TypeShort     = 0x04;
    public static final int TypeInt       = 0x05;
    public static final int TypeObjectref = 0x06;
    public static final int TypeBoolarray = 0x0a;
    public static final int TypeBytearray = 0x0b;
    public static final int TypeShortarray= 0x0c;
    public static final int TypeIntarray  = 0x0d;
    public static final int TypeObjectrefarray = 0x0e;

    /**
     * High bit set marks these as static field definitions, distinct from the plain type tags.
     */
    static final int FieldtypeBoolean = 0x8002;             /* in static field defn */
    static final int FieldtypeByte    = 0x8003;	            /* in static field defn */
    static final int FieldtypeShort   = 0x8004;	           /* in static field defn */
    static final int FieldtypeInt     = 0x8005;             /* in static field defn */

    /* these are used in array_init_info data and refer to the
       array's type */
    public static final int ArrayInitBoolean = 2;	   
    public static final int ArrayInitByte    = 3;
    public static final int ArrayInitShort   = 4;
    public static final int ArrayInitInt     = 5;

    /** File names of the standard components, indexed by tag. */
    private static String componentNames[]  = {
        null,
        "Header.cap",
        "Directory.cap",
        "Applet.cap",
        "Import.cap",
        "ConstantPool.cap",
        "Class.cap",
        "Method.cap",
        "StaticField.cap",
        "RefLocation.cap",
        "Export.cap",
        "Descriptor.cap",
        "Debug.cap",
        "StaticResource.cap"
    };

    /** Custom components */
    private static Hashtable<Integer,Safeptr> customComponents;

    /**
     *  The package whose CAP files are being verified.
     *  Null if no entries seen so far.
     **/
    public static String packageDirectory;

    /** 
     * Does the whole read, throwing a VerifierError if the
     * stream ends before the requested number of bytes has
     * been read.
     */
    private static void doRead(InputStream is, 
			       String filename, 
			       byte[] buf, 
			       int len_requested) throws IOException {
      // InputStream.read may return fewer bytes than asked for, so it is repeated until
      // len_requested bytes arrive or the stream ends.
      int total_read = 0;
      while (total_read < len_requested) {
	int read_this_time = is.read (buf, total_read, len_requested - total_read);
	if (read_this_time == -1)
	  throw new VerifierError ("Cap.1", filename);
	else
	  total_read += read_this_time;
      }
    }

    /**
     * Reads one component from the input stream.
     * Entry point: input stream is just opened, nothing has
     * been read yet from it.
     */
    private static void readOneComponent(InputStream is, String filename, int expected_tag) throws IOException {
        /* read the component tag and size */
        byte[] tmp = new byte[3];

	doRead(is, filename, tmp, 3);

        // Masks with 0xff so bytes of 128 and above are read as unsigned values.
        int tag = tmp[0] & 0xff;
        // Big-endian 16-bit size, e.g. bytes 0x01 0x02 give 258.
        int len = ((tmp[1] & 0xff) << 8) | (tmp[2] & 0xff);
	// Debug tags are accepted under any file name and are exempt from the tag-name checks.
	if ((tag != Cap.DEBUG_2_1_TAG) && (tag != Cap.DEBUG_2_2_TAG)) {
	  // expected_tag 0 means the file name matched no standard component.
	  if (expected_tag != 0 && tag != expected_tag) {	  
	    //Namely, it's a standard tag but wrong tag.
	    throw new VerifierError ("Cap.17", filename, tag, expected_tag);
	  }
	    
	  // Unknown file names must carry a custom tag of 128 or above.
	  if (expected_tag == 0 && tag < 128) {
	    //Either custom tag not recognized
	    throw new VerifierError ("Cap.18", filename, tag);
	  }
	}

        /* read len bytes of component data */
        byte[] buf = new byte[len];
	// Reading the whole component before the extra-byte check below ensures the declared size
	// matches the entry size exactly.
	doRead(is, filename, buf, len);

	/* make sure there are no more bytes left */
	if (is.read(tmp, 0, 1) != -1)
	  throw new VerifierError("Cap.2", filename);

	MessageDigest md = newDigest();
	md.update(tmp, 0, 3);
	md.update(buf);
	digests.put(filename, md.digest());

        /* store the data in the appropriate location */
        Object old = null;
        // Tag selects the slot even when it disagrees with a debug file name; any second component
        // for the same slot is rejected below.
        switch (tag) {

	case 1:
  	  old = headerComp;
	  headerComp = new HeaderComponent (buf);
  	  break;

	case 2:
  	  old = directoryComp;
  	  directoryComp = new DirectoryComponent (buf);
  	  break;

	case 3:
  	  old = appletComp;
  	  appletComp = new AppletComponent (buf);
  	  break;

	case 4:
  	  old = importComp;
  	  importComp = new ImportComponent (buf);
  	  break;

	case 5:
  	  old = constantPoolComp;
  	  constantPoolComp = new ConstantPoolComponent (buf);
  	  break;

	case 6:
  	  old = classComp;
  	  classComp = new ClassComponent (buf);
  	  break;

	case 7:
  	  old = methodComp;
  	  methodComp = new MethodComponent (buf);
  	  break;

	case 8:
  	  old = staticFieldComp;
  	  staticFieldComp = new StaticFieldComponent (buf);
  	  break;

	case 9:
  	  old = referenceLocationComp;
  	  referenceLocationComp = new RefLocComponent (buf);
  	  break;

	case 10:
  	  old = exportComp;
  	  exportComp = new ExportComponent (buf);
  	  break;

	case 11:
  	  old = descriptorComp;
  	  descriptorComp = new DescriptorComponent (buf);
  	  break;

	case 13:
  	  old = staticResourcesComp;
  	  staticResourcesComp = new StaticResourceComponent (buf);
  	  break;

	case DEBUG_2_1_TAG:
	case DEBUG_2_2_TAG:
	  old = debugComponentDataBuffer;
	  debugComponentDataBuffer = buf;
	  debugComponentTag = tag;
	  break;

	default:
	    Safeptr custom = new Safeptr(buf, "Custom#"+tag);
	    // Custom components are keyed by tag; put returns any earlier entry, which counts as a
	    // duplicate.
	    old = customComponents.put(new Integer(tag), custom);
        }

        if (old != null) throw new VerifierError("Cap.4", tag);
    }

    /**
     * Reads all components from the JAR file.
     */
    static void readComponents(File f) {
        try {
	    headerComp  = null;
	    directoryComp  = null;
	    appletComp  = null;
	    importComp  = null;
	    constantPoolComp  = null;
	    classComp  = null;
	    methodComp  = null;
	    staticFieldComp  = null;
	    referenceLocationComp  = null;
	    exportComp  = null;
	    descriptorComp  = null;
	    debugComp = null;
	    staticResourcesComp = null;
	    debugComponentDataBuffer = null;
	    typeDescr  = null;
	    extended = false;
	    largeDebugComp = false;
	    digests = new LinkedHashMap<String,byte[]>();
	    // Every static slot is reset so a previous file's components cannot leak into this read or
	    // trigger false duplicate errors.
	    customComponents = new Hashtable<Integer,Safeptr>(7);

            if (Verifier.packageName == null) {
		packageDirectory = null;
            }
            else {
                packageDirectory = Verifier.packageName.replace('.','/');
            }
            /* Read contents of the jar file */
        FileInputStream fis = new FileInputStream(f);
	JarInputStream is = new JarInputStream(fis);

	/* for each component found in the jar file, read it */
	JarEntry je;
        while ((je = is.getNextJarEntry()) != null) {
	    String name = je.getName();

	    /* if the entry is a component in the javacard directory of
	       a package directory, then it is for our offcard verifier */
            int n = name.length();
	    int i, j;
            // Accepts only entries shaped like <package path>/javacard/<name>.cap, compared
            // case-insensitively; i and j are assigned only when the earlier conditions pass.
            if (n < 4 ||
                !name.substring(n - 4).equalsIgnoreCase(".cap") ||
		(i = name.lastIndexOf('/')) == -1 ||
                (j = name.lastIndexOf('/',i-1)) == -1 ||
		!name.substring(j+1,i).equalsIgnoreCase("javacard"))
		continue;

	    String filename = name.substring(i+1);

	    String pack = name.substring(0,j);
	    if (packageDirectory == null) {
		// The first matching entry fixes the package when none was given; entries from other
		// packages are then skipped with a warning.
		packageDirectory = pack;
		if (Verifier.verbose >= 2)
                    Messages.println("Cap.21",packageDirectory.replace('/', '.'), f);
            }
            else if (!pack.equals(packageDirectory)) {
		VerifierError.warning("Cap.16", name, packageDirectory.replace('/', '.'));
                continue;
            }

	    /* Scan for the component */
	    int j2 = 1;
	    // Stops at the first matching name; if none matches, j2 ends one past the last index.
	    for(; j2 <= componentNames.length-1; j2++) {
		if (filename.equalsIgnoreCase(componentNames[j2]))
		    break;
	    }
        // Any standard name, Debug.cap included, is read with its expected tag; otherwise the
        // entry is tried as a custom component.
        if (j2 <= Cap.COMPONENT_COUNT_2_3) {
            readOneComponent(is, name, j2); //Known component.
            continue;
        }
	    
	    // Neither known.  See if we find it is custom.
	    try {
		readOneComponent(is, name, 0);
	    }
	    catch (IOException ex) {
		throw new VerifierError ("Cap.19", name);
	    }
	    catch (VerifierError verr){
	      // A custom component failure is re-raised under a custom-component key carrying the
	      // inner message.
	      throw new VerifierError ("Cap.20", name, verr.getMessage ());
	    }
	}
	is.close();

        /* If we did not find some component, b0rk */
        if (headerComp == null) throw new VerifierError("Cap.5");
        if (directoryComp == null) throw new VerifierError("Cap.6");
        if (constantPoolComp == null) throw new VerifierError("Cap.7");
        if (classComp == null) throw new VerifierError("Cap.8");
        if (methodComp == null) throw new VerifierError("Cap.9");
        if (staticFieldComp == null) throw new VerifierError("Cap.10");
        if (referenceLocationComp == null) throw new VerifierError("Cap.11");
        if (descriptorComp == null) throw new VerifierError("Cap.12");
        extended = (headerComp.flags() & ACC_EXTENDED) != 0;
        }
        catch (FileNotFoundException exc) {
            throw new VerifierError("Cap.14", f);
        }
        catch (IOException e) {
            throw new VerifierError("Cap.13", f.getPath(), e.toString());
        }
	catch (VerifierError ve) {
	  // Every VerifierError, including the ones raised just above, is rewrapped with the file
	  // path.
	  throw new VerifierError("Cap.13", f.getPath(), ve.getMessage ());
	}
    }
    

    /*
     * Read capfile from an InputStream
     */
    public static void readComponents(FileInputStream fis) {
            try {
	    headerComp  = null;
	    directoryComp  = null;
	    appletComp  = null;
	    importComp  = null;
	    constantPoolComp  = null;
	    classComp  = null;
	    methodComp  = null;
	    staticFieldComp  = null;
	    referenceLocationComp  = null;
	    exportComp  = null;
	    descriptorComp  = null;
	    debugComp = null;
	    staticResourcesComp = null;
	    debugComponentDataBuffer = null;
	    typeDescr  = null;
	    extended = false;
	    largeDebugComp = false;
	    digests = new LinkedHashMap<String,byte[]>();
	    customComponents = new Hashtable<Integer,Safeptr>(7);

            if (Verifier.packageName == null) {
		packageDirectory = null;
            }
            else {
                packageDirectory = Verifier.packageName.replace('.','/');
            }
            /* Read contents of the jar file */
	    JarInputStream is = new JarInputStream(fis);

	/* for each component found in the jar file, read it */
	JarEntry je;
        while ((je = is.getNextJarEntry()) != null) {
	    String name = je.getName();
	    /* if the entry is a component in the javacard directory of
	       a package directory, then it is for our offcard verifier */
            int n = name.length();
	    int i, j;
            if (n < 4 ||
                !name.substring(n - 4).equalsIgnoreCase(".cap") ||
		(i = name.lastIndexOf('/')) == -1 ||
                (j = name.lastIndexOf('/',i-1)) == -1 ||
		!name.substring(j+1,i).equalsIgnoreCase("javacard"))
		continue;

	    String filename = name.substring(i+1);
		
	    String pack = name.substring(0,j);
	    if (packageDirectory == null) {
		packageDirectory = pack;
		if (Verifier.verbose >= 2)
                    Messages.println("Cap.21",packageDirectory.replace('/','.'));
            }
            else if (!pack.equals(packageDirectory)) {
		VerifierError.warning("Cap.16", name, packageDirectory.replace('/', '.'));
                continue;
            }
	    /* Scan for the component */
	    int j2 = 1;
	    for(; j2 <= componentNames.length-1; j2++) {
		if (filename.equalsIgnoreCase(componentNames[j2]))
		    break;
	    }

        if (j2 <= Cap.COMPONENT_COUNT_2_3) {
            readOneComponent(is, name, j2); //Known component.
            continue;
        }

	    // Neither known.  See if we find it is custom.
	    try {
		readOneComponent(is, name, 0);
	    }
	    catch (IOException ex) {
		throw new VerifierError ("Cap.19", name);
	    }
	    catch (VerifierError verr){
	      throw new VerifierError ("Cap.20", name, verr.getMessage ());
	    }
	}
	is.close();

        /* If we did not find some component, b0rk */
        if (headerComp == null) throw new VerifierError("Cap.5");
        if (directoryComp == null) throw new VerifierError("Cap.6");
        if (constantPoolComp == null) throw new VerifierError("Cap.7");
        if (classComp == null) throw new VerifierError("Cap.8");
        if (methodComp == null) throw new VerifierError("Cap.9");
        if (staticFieldComp == null) throw new VerifierError("Cap.10");
        if (referenceLocationComp == null) throw new VerifierError("Cap.11");
        if (descriptorComp == null) throw new VerifierError("Cap.12");
        extended = (headerComp.flags() & ACC_EXTENDED) != 0;
        }
        catch (FileNotFoundException exc) {
            // Errors are rewrapped with fixed keys here, so the original message is lost.
            throw new VerifierError("Cap.23");
        }
        catch (IOException e) {
            throw new VerifierError("Cap.24");
        }
	catch (VerifierError ve) {
	  throw new VerifierError("Cap.24");
	}

    }



    /**
     * Adds a custom component to the custom component table.
     **/
    static void addCustomComponent(byte[] data, int tag) {
        Safeptr p = new Safeptr(data,"Custom#"+tag);
        Integer key = new Integer(tag);
        // Rejects a second component with the same tag, like readOneComponent does.
        Object value = customComponents.put(key, p);
        if (value != null) throw new VerifierError("Cap.4", tag);
    }


    /**
     * Retrieves a custom component. Returns null if no component with
     * such a tag has been encountered.
     **/
    static Safeptr customComponent(int tag) {
        // Only valid after readComponents has created the table.
        return customComponents.get(new Integer(tag));
    }


    /** The algorithm of the component digests (a MessageDigest name). */
    public static String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public static void setDigestAlgorithm(String algorithm) {
        digestAlgorithm = algorithm;
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new VerifierError("Cap.25", ex.getMessage());
        }
    }

    /** The digest of the component entry of that name, or null if no such entry was read. */
    static byte[] getDigest(String entry) {
        return digests.get(entry);
    }

    /**
     * True for the entries of the CAP file that are read as components: the .cap files in the
     * javacard directory of the package being verified.
     */
    static boolean accept(File cap, JarEntry je) {
        String name = je.getName();
        int n = name.length();
        int i, j;
        if (n < 4 ||
            !name.substring(n - 4).equalsIgnoreCase(".cap") ||
            (i = name.lastIndexOf('/')) == -1 ||
            (j = name.lastIndexOf('/',i-1)) == -1 ||
            !name.substring(j+1,i).equalsIgnoreCase("javacard"))
            return false;
        return packageDirectory == null || name.substring(0,j).equals(packageDirectory);
    }

    public static boolean isExtended() {
        return extended;
    }

    static void setTypeDescr(TypeDescriptor td) {
        typeDescr = td;
    }

    public static HeaderComponent getHeader() {
        return headerComp;
    }

    public static AppletComponent getApplet() {
        return appletComp;
    }

    public static ImportComponent getImport() {
        return importComp;
    }

    public static ConstantPoolComponent getConstantPool() {
        return constantPoolComp;
    }

    public static ClassComponent getClassComponent() {
        return classComp;
    }

    public static MethodComponent getMethod() {
        return methodComp;
    }

    public static StaticFieldComponent getStaticField() {
        return staticFieldComp;
    }

    public static DescriptorComponent getDescriptor() {
        return descriptorComp;
    }

    public static String getPackageDirectory() {
        return packageDirectory;
    }
}
