package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;

/**
 * This class is the top-level representation of a javacard export file 
 */
public class ExportFile {

  // DataInputStream
  DataInputStream in;

  // Constants needed during parsing
  final static byte CONSTANT_PACKAGE            = 13;
  final static byte CONSTANT_CLASS_REF          =  7;
  final static byte CONSTANT_INTEGER            =  3;
  final static byte CONSTANT_UTF8               =  1;

  public final static short ACC_PUBLIC          = 0x0001;
  public final static short ACC_PROTECTED       = 0x0004;
  public final static short ACC_STATIC          = 0x0008;
  public final static short ACC_FINAL           = 0x0010;
  public final static short ACC_INTERFACE       = 0x0200;
  public final static short ACC_ABSTRACT        = 0x0400;
  public final static short ACC_SHAREABLE       = 0x0800;
    
  /**
   * Same bit value as ACC_PUBLIC, so a flags word alone cannot tell them apart. Which one applies
   * depends on the flags field being tested.
   */
  public final static short ACC_LIBRARY	        = 0x0001;
  public final static short ACC_REMOTE          = 0x1000;


  // fields to be parsed from file
  
  public String file;
  EfConstantInfo[] constantPool;
  int thisPackage;
  public int minorVersion;
  public EfClass[] classes;

  /** Set by read() when the format version is not one this verifier checks. */
  private boolean unknownVersion;

  /**
   * The packages other than this one that the export file names: the constant pool indices of
   * their CONSTANT_Package entries, in pool order.
   */
  public int referencedPkgCount;
  public int[] referencedPkgIndices = new int[0];


  // Constants
  static final int MAGIC_NUMBER   = 0x00FACADE;
  static final int MAJOR_VERSION  = 2;
  static final int MINOR_VERSION  = 3;
  static final int MIN_MINOR_VERSION=1;

  // ================ Parsing and internal consistency checking  

  /**
   * Throws an Error if the parameter is not an index
   * of a constant_package_info in the constant_pool
   * @param i an index in the constant pool
   * @throws Error if the constant at that index is not a constant_package_info
   */
  void checkPackageIndex(int i) {
    // The range test runs first, so a bad index is reported as a VerifierError and never indexes
    // the array out of bounds.
    if((i<0) || (i>=constantPool.length) || 
       !(constantPool[i] instanceof EfConstant_Package))
      throw new VerifierError("ExportFile.3",i);
  }

  /**
   * Throws an Error if the parameter is not an index
   * of a constant_classref_info in the constant pool
   * @param i an index in the constant pool
   * @throws Error if the constant at that index is not a constant_classref_info
   */
  void checkClassrefIndex(int i) {
    if((i<0) || (i>=constantPool.length) ||
       !(constantPool[i] instanceof EfConstant_ClassRef))
      throw new VerifierError("ExportFile.4",i);
  }

  /**
   * Throws an Error if the parameter is not an index
   * of a constant_integer_info in the constant pool
   * @param i an index in the constant pool
   * @throws Error if that constant is not a constant_integer_info
   */
  void checkIntegerIndex(int i) {
    if((i<0) || (i>=constantPool.length) ||
       !(constantPool[i] instanceof EfConstant_Integer))
      throw new VerifierError("ExportFile.5",i);
  }

  /**
   * Throws an Error if the parameter is not an index
   * of a constant_utf8_info in the constant pool
   * @param i an index in the constant pool
   * @throws Error if that constant is not a constant_utf8_info
   */
  void checkUtf8Index(int i) {
    if((i<0) || (i>=constantPool.length) ||
       !(constantPool[i] instanceof EfConstant_Utf8))
      throw new VerifierError("ExportFile.6",i);
  }


  /**
   * Returns the constant_package_info in this ExportFile
   */
  public EfConstant_Package thisPackage() {
    // This cast holds only after read() has passed checkPackageIndex(thisPackage).
    return (EfConstant_Package)constantPool[thisPackage];
  }

  /**
   * Returns the name of this package
   */
  public String thisName() {
    EfConstant_Package ecp = thisPackage();
    // Throws ClassCastException if nameIndex does not refer to a Utf8 entry.
    return ((EfConstant_Utf8)constantPool[ecp.nameIndex]).contents;
  }


  /**
   * Returns the name of this package, without the "AID:" prefix a name may carry.
   */
  public String thisNameWithoutAID() {
    return EfNames.withoutAID(thisName());
  }

  /**
   * Returns the package constant at the given constant pool index, one of
   * referencedPkgIndices.
   */
  public EfConstant_Package getReferencedPackage(int cpIndex) {
    checkPackageIndex(cpIndex);
    return (EfConstant_Package)constantPool[cpIndex];
  }

  /**
   * Parse an export file from the given stream.
   */
  public void read(DataInputStream in) throws IOException {
    this.in = in;
    read();
  }

  /**
   * Parse an export file from its current position in the DataInputStream.
   * Throws Error
   */
  void read() throws IOException {

    // readInt is big-endian, so the first four bytes must be 00 FA CA DE.
    if (in.readInt()!=MAGIC_NUMBER) throw new VerifierError("ExportFile.2");

    // The minor byte comes before the major byte. Only major 2 with minor 1 to 3 is accepted: 2.1,
    // 2.2 and 2.3 pass, while 2.0, 2.4 and 3.1 fail.
    minorVersion = in.readUnsignedByte();
    int major = in.readUnsignedByte();
    if((major!=MAJOR_VERSION)||(minorVersion>MINOR_VERSION)
       || minorVersion<MIN_MINOR_VERSION) {
       unknownVersion = true;
       throw new VerifierError("ExportFile.7",major, minorVersion);
    }

    // Unsigned 16-bit count, 0 to 65535. With 0 the pool is empty and checkPackageIndex then
    // rejects any index.
    int constant_pool_count = in.readUnsignedShort();
    
    constantPool = new EfConstantInfo[constant_pool_count];

    // constant pool: only parsed in this phase.
    for(int i=0; i<constant_pool_count; i++) {
      EfConstantInfo cpi;
      int tag = in.readUnsignedByte();
      
      switch (tag) {
      case CONSTANT_PACKAGE   : cpi = new EfConstant_Package(this); break;
      case CONSTANT_CLASS_REF : cpi = new EfConstant_ClassRef(this); break;
      case CONSTANT_INTEGER   : cpi = new EfConstant_Integer(this); break;
      case CONSTANT_UTF8      : cpi = new EfConstant_Utf8(this); break;
      default:
        // Only tags 13, 7, 3 and 1 are accepted. Any other tag aborts the parse, because the
        // entry's length would be unknown.
        throw new VerifierError("ExportFile.8",tag);
      }
      cpi.read();
      constantPool[i] = cpi;
    }
    
    // validation of the constant pool
    for(int i=0; i<constant_pool_count; i++) {
      // This is a separate pass, so every slot is filled before any entry is validated. Checks may
      // then refer to entries that appear later in the file.
      constantPool[i].validate();
    }

    thisPackage = in.readUnsignedShort();
    checkPackageIndex(thisPackage);

    int[] refs = new int[constant_pool_count];
    referencedPkgCount = 0;
    for (int i = 0; i < constant_pool_count; i++) {
      if (i != thisPackage && constantPool[i] instanceof EfConstant_Package)
        refs[referencedPkgCount++] = i;
    }
    referencedPkgIndices = java.util.Arrays.copyOf(refs, referencedPkgCount);
    
    // One unsigned byte, so there are at most 255 classes.
    int class_count = in.readUnsignedByte();
    classes = new EfClass[class_count];

    for(int i=0; i<class_count; i++) {
      EfClass efc = new EfClass(this);
      efc.read();
      classes[i] = efc;
    }

  }


  /**
   * Internal consistency check of the contents. 
   * Verifies every class of this export file; any VerifierError is
   * rethrown with the name of this file.
   */
  public void verify() {
    try {
      // Both collections are shared by every class's verify call, so whatever they gather
      // accumulates across the whole file rather than per class.
      BitSet badMethods = new BitSet();
      HashSet uwr = new HashSet();
      
      for(int i=0; i<classes.length; i++) {
	EfClass ec = classes[i];
	ec.verify(uwr,badMethods);
      }

    } catch (VerifierError p) {
      // Adds the file name to the message. It is null unless the object came from readFromFile.
      throw new VerifierError("ExportFile.52", file, p.getMessage());
    }
  }


  /**
   * Read an export file from a file.
   * @param f File to be read from
   * @return ExportFile
   * @throws Error 
   */
  public static ExportFile readFromFile(File f) {
    return readFromFile(f, false);
  }

  /**
   * Read an export file from a file.
   * @param f File to be read from
   * @param converter true when the converter reads the file: an export file of a format
   *        version this verifier does not know then gives null, and the converter's own reader
   *        judges the version
   * @return ExportFile, or null (see converter)
   */
  public static ExportFile readFromFile(File f, boolean converter) {
    try {
      FileInputStream fis = new FileInputStream(f);
      ExportFile p = new ExportFile();
      p.file = f.toString();     
      p.in = new DataInputStream(new BufferedInputStream(fis));
      try {
        p.read();
      } catch (VerifierError e) {
        // An unknown format version is left to the converter's own reader.
        if (converter && p.unknownVersion)
          return null;
        throw e;
      } finally {
        fis.close();
      }
      return p;
    } 
    catch (FileNotFoundException fnfe) {
      throw new VerifierError("ExportFile.50", f.toString());
    }
    catch (IOException p) {
      throw new VerifierError("ExportFile.51",f.toString());
    }
    catch (VerifierError e) {
      // Parse errors are re-raised with the file name prepended.
      throw new VerifierError("ExportFile.52", f.toString(), e.getMessage());
    }
  }

  /**
   * Find a Class by its name <BR>
   * returns the EfClass or null
   * @param sc the class name to be found
   * @return EfClass if found, else null
   */
  public EfClass findClassByName(String sc) {
    for(int i=0; i<classes.length; i++) {
      EfClass ci = classes[i];
      // The first class with that name wins. A null sc throws NullPointerException.
      if(sc.equals(ci.thisName())) return ci;
    }
    return null;
  }

  /**
   * Find an EfClass by its tokenId <BR>
   * returns the EfClass or null
   * @param st the tokenId to be found
   * @return EfClass if found, else null
   */
  public EfClass findClassByToken(short st) {
    for(int i=0; i<classes.length; i++) {
      EfClass ci = classes[i];
      if(st == ci.token) return ci;
    }
    return null;
  }

  // ------  Compares this file with another revision

  /**
   * Indicates whether similar parts are compared or checked for equality.<br>
   * <li> true -> check for equality
   * <li> false -> check for compatibility.
   * @see ExportFile.checkEquality(ExportFile p)
   * @see  ExportFile.compareTo(ExportFile p) 
   * */
  private boolean sameVersion;


  /**
   * Check backward compatibility from this export file to a newer export 
   * file.
   * @param p The newer export file
   * @throws Error if not compatible, according to the backward compatibility 
   * rules. 
   * @see ExportFile.checkEquality(ExportFile p)
   */
  public void compareTo(ExportFile p) {
    // compareClasses reads this flag, so it must be set before that call.
    sameVersion = false;
    thisPackage().compareTo(p.thisPackage());
    // check classes, and in turn fields and methods
    compareClasses(p);
  }

  /**
   * Check identity of this export file with a previous export file.
   * @param p The previous export file
   * @throws Error if the export files are not identical.
   * @see ExportFile.compareTo(ExportFile p)
   */
  public void checkEquality(ExportFile p) {
    sameVersion = true;
    thisPackage().checkEquality(p.thisPackage());
    // check classes, and in turn fields and methods
    compareClasses(p);
  }

  private void compareClasses(ExportFile p) {
    int myLen = classes.length;
    int pLen = p.classes.length;
    //requires same number of classes
    if(sameVersion && (myLen != pLen)) 
      throw new VerifierError("RevisionError.2");
    // Every class here must have a class with the same name in p. Classes that exist only in p are
    // not visited by this loop.
    for(int i=0; i<myLen; i++) {
      boolean matchFound = false;
      EfClass ielif = classes[i];
      String thisClassName = ielif.thisName();
      
      //does the other version contain this name?
      for(int j=0; j<pLen; j++) {
	EfClass jelif = p.classes[j];
	if(jelif.thisName().equals(thisClassName)) {
	  matchFound = true;
	  if(sameVersion) {
	    ielif.checkEquality(jelif);
	  } else {
	    ielif.compareTo(jelif);
	  }
	  // Stops at the first name match, so later classes in p with the same name are never
	  // compared.
	  break;
	}
      }
      if(false == matchFound) 
	throw new VerifierError("RevisionError.3", thisClassName);
    }
  }


}
