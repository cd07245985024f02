/*
 * Builds a C source file for a reference card build from a RomMask: an image of the ROM, an image
 * of the static-field EEPROM data and a list of #define constants. pass1 gives every class, method
 * and static field an offset within its package and records where each package component will sit
 * in ROM or EEPROM. pass2 reads those offsets back and emits, package by package, class and method
 * bytes, exception tables, export components and static initial values. The pass order matters
 * because pass2 only reads addresses that pass1 assigned. write then prints everything collected,
 * with the defines and the arrays under separate branches of an __MASK_HEADER__ conditional.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.ExceptionTableEntry;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.FieldDescriptor;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.Instruction;
import com.sun.javacard.jcasm.InterfaceTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.Operand;
import com.sun.javacard.jcasm.RemoteMethodInfo;
import com.sun.javacard.jcasm.SignaturePool;
import com.sun.javacard.jcasm.Statement;
import com.sun.javacard.jcasm.StaticFieldInitializer;
import com.sun.javacard.jcasm.SuperInterface;
import com.sun.javacard.jcasm.cap.ExportComponent;
import com.sun.javacard.jcasm.cap.StaticFieldComponent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class generates the cref header file based on the contents
 * of a Mask.
 * 
 **/

public class CrefOutputFormatter extends OutputFormatter {

  /**
   * Largest method offset written directly into a package method table or a method operand; larger
   * offsets go through the exported reference table instead.
   */
  public final static int METHOD_LIMIT = 0x7FFF;
  /**
   * Last formatter built; the constructor sets it so that static getCurrentPackage can reach the
   * instance state.
   */
  public static CrefOutputFormatter cof = null;

  /** contains the #include statements **/
  protected StringBuffer preamble;

  /** the total content of the mask **/
  protected StringBuffer rom;

  /** rom_AidAndPkgTblEntries section of the mask **/
  protected StringBuffer rom_AidAndPkgTblEntries;

  /** rom_GrtObjectPkgFilledTable section of the mask **/
  protected StringBuffer rom_GrtObjectPkgFilledTable;

  /**
   * <p>
   * Accumulates exception and export information from all packages.
   * </p>
   * 
   * <p>
   * The exceptionsAndExports will contain information in the following format:
   * </p>
   * 
   * <pre>
   * 
   *   &lt;Exception Table&gt;
   *   Export Component
   *   &lt;Exception Table&gt;
   *   Export Component
   *   &lt;Exception Table&gt;
   *   Export Component
   *   &lt;Exception Table&gt;
   *   Export Component...
   * 
   * </pre>
   * 
   * 
   **/
  protected StringBuffer exceptionsAndExports;

  /**
   * <p>
   * the linked list of exception tables in the format:
   * </p>
   * <li>
   * 2 bytes - offset of the next exception table, zero if end of list
   * </li>
   * <li>
   * 2 bytes - address of this table's exception entry list
   * </li>
   * <li>
   * 1 byte - package index
   * </li>
   * <li>
   * 1 byte - number of exception entries
   * </li>
   * <li>
   * 8*nentries bytes - the exception entry list
   * </li>
   **/
  protected StringBuffer exceptionTableLinkedList;

  /** the length of the ROM image **/
  protected int romLength = 0;
  protected StringBuffer staticFields;
  /**
   * Name of the static field that, if the map file names it, is given the package table reference
   * as its initial value in outputStaticFields.
   */
  protected String packageTableField;
  protected String packageContextTableField;

  /** the static initialization data **/
  protected StringBuffer staticInit;
  /**
   * Running byte count of everything appended to staticInit and initializedArrays, including the
   * tables the managers add at the end of pass2.
   */
  protected int staticInitSize = 0;
  /**
   * Count of packages seen by pass2; each package's #define gets the count before it is
   * incremented, so packages are numbered from 0.
   */
  protected int npackages = 0;
  /**
   * Each entry is startPC, active length, handler PC and catch index, written by outputMethods
   * with formatBigEndian.
   */
  final static int exceptionEntrySize = 8; // four 16-bit values per entry
  /**
   * Widened to 9 in the constructor when Main.FLAG_32_BIT is set, because the next pointer and the
   * entry-list address each take four bytes there.
   */
  static int exceptionTableHeaderSize = 5; // 2 bytes for the next pointer, 2
                                           // bytes for the address of the
                                           // entry list, 1 byte for the
                                           // package Token

  final static String BYTE_CLASS_NAME = "[B";

  /**
   * Sum of the export component sizes without their 3-byte headers, over all packages.
   */
  protected int exportComponentLength;

  /** the total number of exception entries written out to the mask file **/
  protected int nExceptionEntries = 0;
  /**
   * Address of the most recently written exception table header, or 0 before any; each new header
   * stores the previous value, so the tables form a chain from the last package back to the first.
   */
  protected int nextExceptionTable = 0;
  /**
   * Body of the __MASK_HEADER__ branch in write: one #define per line.
   */
  protected StringBuffer defineList;

  /**
   * Stays -1 unless the map file gives API_PACKAGES_COUNT; pass2 writes that define only when the
   * value is not -1.
   */
  protected int m_apiPkgCount = -1;

  /**
   * <p>
   * Maps JCPackage instances to StaticFieldComponent.
   * </p>
   **/
  protected Hashtable<JCPackage, StaticFieldComponent> packageFields;

  /**
   * The list of packages, contexts and the classes in them
   **/
  PackageDirectory packageDirectory;

  /**
   * Packages for which Export Components are not to be generated.
   */
  protected Vector<String> suppressionVector;

  /**
   * Static managers are replaced by every new constructor call, so only one formatter's tables are
   * live at a time.
   */
  static TableManager objectManager;
  static TableManager exportedRefManager;
  static PackageTableManager ptm;

  /**
   * Array objects and manager tables placed in EEPROM after all static field components; pass2
   * appends this buffer to staticInit at the end.
   */
  static StringBuffer initializedArrays;
  /**
   * Package being processed in pass2; the helpers compare a target's package against it to choose
   * between a local offset and an exported reference.
   */
  private JCPackage currentPackage;

  /**
   * Points to the beginning of free EEPROM memory.
   */
  private int currentEEPROMAddr;

  /**
   * start of rom code
   */
  private int m_romBase = 0;
  /**
   * start of EEPROM
   */
  private int m_e2Base = 0x8000;

  /**
   * ROM address just after every class and method component, set at the end of pass1; exception
   * tables and export components are placed from here, and getExceptionTableHeader and pass2
   * advance it.
   */
  private int romAddrForExceptionsAndExports = 0;

  /**
   * Points to the beginning of free rom address.
   */
  int currentRomAddr;

  /**
   * Every array image in outputStaticFields starts with these 7 bytes: type, package context,
   * two-byte array class address, VM array package index and two-byte length.
   */
  public static final int ARRAY_HEADER_SIZE = 7; // this code assumes that
                                                 // the array header is 7 bytes

  static final byte OBJECT_TYPE_BYTE_ARRAY = (byte) 0x80;
  /**
   * Each of these type bytes is written as byte 0 of the matching array image in
   * outputStaticFields.
   */
  static final byte OBJECT_TYPE_BOOLEAN_ARRAY = (byte) 0x60;
  static final byte OBJECT_TYPE_SHORT_ARRAY = (byte) 0xA0;
  static final byte OBJECT_TYPE_INT_ARRAY = (byte) 0xC0;

  /**
   * Reads the layout parameters from the map file through getMapEntry. ROMBASE, E2BASE and
   * API_PACKAGES_COUNT accept anything Integer.decode parses, such as 0x8000 or 32768, and a bad
   * value is reported while the default is kept. PACKAGE_TABLE and PACKAGE_CONTEXT_TABLE must both
   * be present.
   */
  public CrefOutputFormatter(BufferedReader br) throws IOException {
    super(br);
    cof = this;
    preamble = new StringBuffer();
    preamble.append("#include \"profile.h\"" + Msg.eol);
    preamble.append("#include \"opcode.h\"" + Msg.eol);
    preamble.append("#include \"mask.h\"" + Msg.eol);

    rom = new StringBuffer();
    rom_AidAndPkgTblEntries = new StringBuffer();
    rom_GrtObjectPkgFilledTable = new StringBuffer();
    exceptionsAndExports = new StringBuffer();
    staticFields = new StringBuffer();
    staticInit = new StringBuffer();
    defineList = new StringBuffer();
    packageDirectory = new PackageDirectory();
    suppressionVector = new Vector<String>();
    packageFields = new Hashtable<JCPackage, StaticFieldComponent>();
    // The managers are static, so building a formatter clears any table contents left by an
    // earlier one.
    objectManager = new TableManager(1);
    exportedRefManager = new TableManager(0);
    ptm = new PackageTableManager();
    initializedArrays = new StringBuffer();

    /*
     * Extract the parameters from the map file.
     */
    String e2baseString = null;

    try {
      if ((e2baseString = getMapEntry("ROMBASE")) != null)
        m_romBase = Integer.decode(e2baseString).intValue();
    } catch (NumberFormatException e) {
      Msg.error("cref.0", null);
    }

    try {
      if ((e2baseString = getMapEntry("E2BASE")) != null)
        m_e2Base = Integer.decode(e2baseString).intValue();
    } catch (NumberFormatException e) {
      Msg.error("cref.1", null);
    }

    try {
      if ((e2baseString = getMapEntry("API_PACKAGES_COUNT")) != null)
        m_apiPkgCount = Integer.decode(e2baseString).intValue();
    } catch (NumberFormatException e) {
      Msg.error("cref.0", null);
    }

    // NOEXPORTCOMPONENT is a comma separated list of package names, for example "a/b, c/d"; each
    // token is trimmed before pass2 compares it with a package name.
    e2baseString = getMapEntry("NOEXPORTCOMPONENT");
    if (e2baseString != null) {

      StringTokenizer tokenizer = new StringTokenizer(e2baseString, ",");

      while (tokenizer.hasMoreTokens()) {

        suppressionVector.addElement(tokenizer.nextToken().trim());
      }
    }

    packageTableField = getMapEntry("PACKAGE_TABLE");
    packageContextTableField = getMapEntry("PACKAGE_CONTEXT_TABLE");

    if ((packageTableField == null) || (packageContextTableField == null)) {

      Msg.error("cref.4", null);
      Main.printStatus();
    }

    // Static field components are laid out upward from E2BASE, so the free EEPROM pointer starts
    // there.
    currentEEPROMAddr = m_e2Base;

    if (Main.FLAG_32_BIT) {
      exceptionTableHeaderSize = 9;
    }
  }

  public static TableManager getExportedRefManager() {
    return exportedRefManager;
  }

  /**
   * Goes through the static cof, so it returns the package of the most recently built formatter,
   * and null before pass2 starts.
   */
  public static JCPackage getCurrentPackage() {
    return cof.currentPackage;
  }

  // Runs both passes; the second one only if the first produced no errors.
  public void format(RomMask im) {
    pass1(im);
    if (Globals.errors == 0)
      pass2(im);
  }

  /**
   * Lets code outside this class read and move the free EEPROM pointer that outputStaticFields
   * advances for each array image.
   */
  int getCurrentEEPROMAddr() {
    return currentEEPROMAddr;
  }

  void setCurrentEEPROMAddr(int val) {
    currentEEPROMAddr = val;
  }

  /**
   * Relocates the classes of the package to consecutive indices.
   * 
   * @param pkg
   *          The package to be relocated.
   * @return The size of the package's signature pool.
   */
  private int prepareRemotePackageForMasking(JCPackage pkg) {

    // Gives the package's classes consecutive indices 0, 1, 2, ... in enumeration order; pass1
    // ignores the returned pool size and calls relocate again with byte offsets afterwards.
    int currentToken = 0;
    int exposedClasses = 0;

    Enumeration ce = pkg.classElements();

    while (ce.hasMoreElements()) {
      ((JCClass) ce.nextElement()).relocate(currentToken++);
    }

    return pkg.getSignaturePool().getSize();
  }

  /**
   * Layout pass. Within each package, class bytes, method bytes and static field bytes each get
   * offsets counted from 0. The component sizes then move the global ROM and EEPROM pointers on,
   * so package components follow one another in enumeration order. Exported classes, GRT candidate
   * methods and export candidate fields are registered with their package-relative offsets and the
   * package's position, and resolveExportAddresses turns them into addresses once every package is
   * placed.
   */
  protected void pass1(RomMask im) {

    // Native tokens are numbered across all packages from 1, not restarted per package, so two
    // packages never share a token.
    short nextNativeToken = 1;

    // Classes and methods of the first package start at ROMBASE.
    currentRomAddr = m_romBase;
    int packageCount = -1;

    Enumeration pkgEnum = im.packageElements();
    while (pkgEnum.hasMoreElements()) {

      /** the offset from the start of the class component of the next class **/
      int classLoc = 0;
      /** the offset from the start of the static field component of the next element **/
      int elementLoc = 0;
      /** the offset from the start of the method component of the next element */
      int methodLoc = 0;

      JCPackage pkg = (JCPackage) pkgEnum.nextElement();

      PackageTableEntry pte;

      /** Inserts the package information into package directory. **/
      packageDirectory.addPackage(pkg.getIdentifier());

      /**
       * Add the package to appletPackageContextIndex table if it has one or more
       * applets.
       */
      if (pkg.appletCount() > 0) {

        ptm.addAppletPackageContext(packageDirectory.indexOf(pkg.getIdentifier()));
      }

      // packageCount starts at -1 so that the first package is 0; it is the index passed to
      // addExportedReference.
      packageCount++;

      pte = ptm.addPackage(pkg);

      StaticFieldComponent sfc = new StaticFieldComponent(pkg);
      packageFields.put(pkg, sfc);

      // Add remote metadata.
      if (pkg.hasRemote()) {

        byte[] pkgName = pkg.getName().getBytes();

        pte.setPkgNameInfo(pkgName);

        // For remote packages the signature pool is written at the start of the class component,
        // so it takes offset 0 and classes follow after it.
        prepareRemotePackageForMasking(pkg);

        /* Sets the offsets in the pool appropriately and adds it to class section. */
        pkg.getSignaturePool().relocate(classLoc);
        /*
         * Adding two for sig pool length. The length bytes are counted as part
         * of signature pool but are not counted in the pool size as returned by
         * the signature pool classs.
         */
        classLoc += 2;
        // For example a pool of 10 bytes moves the first class to offset 12: 2 length bytes plus
        // 10 pool bytes.
        classLoc += pkg.getSignaturePool().getSize();

        pkg.purgeSignaturePool();
      }

      Enumeration clsEnum = pkg.classElements();
      while (clsEnum.hasMoreElements()) {

        JCClass cls = (JCClass) clsEnum.nextElement();

        /**
         * Add the static fields to the Static Field Component.
         */
        sfc.add(cls);
        // A class's offset is its position in the class component; outputClassInfo later prints it
        // and adds the component base to get the absolute address.
        cls.relocate(classLoc);
        if (cls.isExported())
          exportedRefManager.addExportedReference(cls, classLoc, packageCount);

        classLoc += cls.size();
        // Interface methods get no offsets or method bytes, matching outputClassInfo, which
        // returns false for interfaces so outputMethods is skipped.
        if (Modifier.isInterface(cls.getAttributes()))
          continue;

        Enumeration methodEnum = cls.methodElements();
        while (methodEnum.hasMoreElements()) {
          JCMethod method = (JCMethod) methodEnum.nextElement();

          method.relocate(methodLoc);
          if (method.isGRTCandidate())
            exportedRefManager.addExportedReference(method, methodLoc, packageCount);

          methodLoc += method.size();
          // A native method gets one extra byte after its header to hold its token, which
          // outputMethods writes there.
          if (Modifier.isNative(method.getAttributes())) {
            method.setNativeToken(nextNativeToken);
            nextNativeToken++;
            methodLoc++;
          }
        }

      } // end class loop

      /** This relocates the static fields in package relative fashion */
      for (int i = 1; i <= 4; i++) {
        // Segments 1 to 4 are walked in the same order as outputStaticFields, so the bytes it
        // writes line up with the offsets given here.
        Iterator<Field> iter = sfc.getSegment(i).iterator();

        while (iter.hasNext()) {
          Field field = iter.next();
          FieldDescriptor descr = field.getDescriptor();
          // Final primitive fields take no space in the static field component; outputStaticFields
          // skips them in the same way.
          if (Modifier.isFinal(field.getAttributes()) && descr.isPrimitive()) {
            // ignore final primitive fields
          } else {
            if (field.isExportCompCandidate())
              exportedRefManager.addExportedReference(field, elementLoc, packageCount);
            field.relocate(elementLoc);
            elementLoc += field.size();
          }
        }
      }

      pte.setStaticRefFieldCount(sfc.getReferenceFieldCount());
      // Component 0 is the class component and 1 the method component, both in ROM; component 2,
      // the static fields, goes into EEPROM. Component 3, the export component, is set in pass2.
      pte.setPackageComponentLocation(0, currentRomAddr, classLoc);
      currentRomAddr += classLoc;

      pte.setPackageComponentLocation(1, currentRomAddr, methodLoc);
      currentRomAddr += methodLoc;

      pte.setPackageComponentLocation(2, currentEEPROMAddr, elementLoc);
      currentEEPROMAddr += elementLoc;

    } // end package loop

    // Must run after the package loop, once every package's component bases are known.
    exportedRefManager.resolveExportAddresses();

    ptm.createAndAddPackageTableInfo(im);

    // Everything after the last method component is exception and export data, laid out by pass2
    // from here.
    romAddrForExceptionsAndExports = cof.currentRomAddr;

    // currentEEPROMAddr now points just past the last static field component, which is where
    // outputStaticFields begins placing array images.
    initializedArrays.append("/* Static Initialized Array Data @" + Msg.toAddressString(currentEEPROMAddr) + "*/"
        + Msg.eol);

  }

  /**
   * Output pass. For each package it emits the class component, the method component, the
   * exception tables and the export component, in that order, into rom and exceptionsAndExports.
   * The local romAddrForExceptionsAndExports keeps the pass-1 start address for
   * EXPORT_COMPONENT_BASE, while the field of the same name advances as tables and export
   * components are placed. After the loop the managers append their tables to the EEPROM data, the
   * ROM pieces are joined, and the size defines are written.
   */
  protected void pass2(RomMask im) {

    /**
     * Base address of the exception and export information
     */
    int romAddrForExceptionsAndExports = this.romAddrForExceptionsAndExports;

    Enumeration pkgEnum = im.packageElements();
    while (pkgEnum.hasMoreElements()) {

      // Reset per package because getExceptionTableHeader writes this count as the package's entry
      // count.
      nExceptionEntries = 0;

      StringBuffer classInfo = new StringBuffer();
      StringBuffer methodInfo = new StringBuffer();
      StringBuffer exceptionTables = new StringBuffer();

      currentPackage = (JCPackage) pkgEnum.nextElement();
      PackageTableEntry pte = ptm.getPackageEntry(currentPackage);
      /**
       * Check if the current JCPackage is present in packages for which export
       * component should not be generated.
       */
      boolean noExportForThisPackage = suppressionVector.contains(currentPackage.getName());

      // Built for every package, but classes are added only when the package is not listed in
      // NOEXPORTCOMPONENT, so a suppressed package yields an export component with no classes.
      ExportComponent export = new ExportComponent(currentPackage);
      ExportComponent.setOutputMode(1); // to mask when outputting Export
                                        // Component

      String pkgID = getMapEntry(currentPackage.getName());

      // A package gets a #define only when the map file has an entry keyed by its name; its value
      // is the package's position in enumeration order.
      if (pkgID != null) {
        defineList.append("#define " + pkgID + " " + npackages + "\t/* " + currentPackage.getName() + " */" + Msg.eol);
      }
      ++npackages;

      if (currentPackage.is22Package()) {
        classInfo.append(Msg.eol);
        classInfo.append("/* " + currentPackage.getName() + " Signature Pool Length and Signature Pool */" + Msg.eol);

        // The size is written as two bytes before the pool, which is why pass1 adds 2 to the class
        // offset for remote packages.
        classInfo.append("HIGH(" + Msg.toHexString((short) (currentPackage.getSignaturePool().getSize())) + "), ");
        classInfo.append("LOW(" + Msg.toHexString((short) (currentPackage.getSignaturePool().getSize())) + "), ");

        if (currentPackage.getSignaturePool().getSize() > 0) {

          SignaturePool sigPool = currentPackage.getSignaturePool();

          // Only the method signature entries are written here, each as a comma separated run of
          // hex bytes.
          for (int i = 0; i < sigPool.methodSignaturePool.size(); i++) {

            byte[] bytes = sigPool.methodSignaturePool.elementAt(i).getData();
            classInfo.append(Msg.toHexString(bytes, ", ") + ", ");
          }
          classInfo.append(Msg.eol);
        }
      }

      Enumeration clsEnum = currentPackage.classElements();
      while (clsEnum.hasMoreElements()) {
        JCClass cls = (JCClass) clsEnum.nextElement();

        // if package is not suppressed, add to the export component.
        if (!noExportForThisPackage) {
          export.add(cls);
        }

        // A false result marks an interface, which has no field defines or method bytes.
        if (!outputClassInfo(cls, classInfo, pte))
          continue;

        outputFieldMappingInfo(cls);
        outputMethods(cls, methodInfo, exceptionTables, pte);
      }

      // The header can only be written after every method of the package has been emitted, because
      // it holds the final nExceptionEntries. Packages with no handlers add no header and stay out
      // of the linked list.
      if (nExceptionEntries > 0) {
        StringBuffer etHeader = getExceptionTableHeader();
        exceptionsAndExports.append(etHeader.toString());
        exceptionsAndExports.append(exceptionTables.toString());
      }

      rom.append(Msg.eol + "/* Class Component for " + currentPackage.getName() + " */" + Msg.eol);
      rom.append(classInfo);
      rom.append(Msg.eol + "/* Method Component for " + currentPackage.getName() + " */" + Msg.eol);
      rom.append(methodInfo);

      // The first 3 bytes of the component are skipped below, and only the rest is placed in ROM
      // and counted in the component size.
      byte[] exportBytes = export.toByteArray();

      exceptionsAndExports.append("/* Export Component for " + currentPackage.getName() + "@"
          + Msg.toAddressString(this.romAddrForExceptionsAndExports) + " */" + Msg.eol);

      // Since i starts at 3, the first row ends at i=7 and holds 5 bytes; every later row holds 8,
      // for example i=8 to 15.
      for (int i = 3; i < exportBytes.length; i++) {
        exceptionsAndExports.append(Msg.toHexString(exportBytes[i]) + ", ");
        // print 8 entries per row
        if ((i % 8) == 7) {
          exceptionsAndExports.append(Msg.eol);
        }
      }

      /*
       * Remember the actual location of the export component along with the size
       * minus the header.
       */
      ptm.getPackageEntry(currentPackage).setPackageComponentLocation(3,
          this.romAddrForExceptionsAndExports, exportBytes.length - 3);

      // The export component follows this package's exception table, and the next package's data
      // starts after both.
      exceptionsAndExports.append(Msg.eol);
      // adjusts exception and export component base address
      exportComponentLength += exportBytes.length - 3;
      this.romAddrForExceptionsAndExports += exportBytes.length - 3;

      // Static data is emitted per package in pass2 so that currentPackage and its package table
      // entry are the ones in use.
      outputStaticFields(im, pte);
    }

    // After the loop currentPackage is the last package enumerated, so this define holds that
    // package's directory index.
    defineList.append("#define VM_ARRAY_IMPLEMENTATION_PKG " + packageDirectory.indexOf(currentPackage.getIdentifier()));
    defineList.append(Msg.eol);
    defineList.append(Msg.eol);

    // ROM use ends after the last export component, which marks the end of the ROM image.
    currentRomAddr = this.romAddrForExceptionsAndExports;

    staticInitSize += exportedRefManager.addToMask(initializedArrays);
    defineList.append("#define GLOBAL_REFERENCE_TABLE_ADDRESS " + Msg.toAddressString(exportedRefManager.tableLocation)
        + Msg.eol);

    staticInitSize += objectManager.addToMask(initializedArrays);
    defineList.append("#define OBJECT_TABLE_ADDRESS " + Msg.toAddressString(objectManager.tableLocation) + Msg.eol);

    staticInitSize += ptm.createAndAddPackageLocTable(initializedArrays);
    defineList.append("#define PACKAGE_LOCATION_TABLE_ADDRESS " + Msg.toAddressString(ptm.packageLocTableAddress)
        + Msg.eol);
    defineList.append(Msg.eol);

    defineList.append("#define EXPORT_COMPONENT_BASE " + Msg.toAddressString(romAddrForExceptionsAndExports) + Msg.eol);
    // Measured from ROMBASE, so the ROMSIZE define is the image length and not its end address.
    romLength = currentRomAddr - m_romBase;

    // Head of the exception table chain: the header of the last package that had any exception
    // entries, or 0 if none had.
    defineList.append("#define INITIAL_EXCEPTION_TABLE_LIST " + Msg.toAddressString(nextExceptionTable) + Msg.eol);
    rom.append(rom_AidAndPkgTblEntries);
    rom.append(Msg.eol + "/* Exception and Export information */" + Msg.eol);
    rom.append(exceptionsAndExports);
    rom.append(rom_GrtObjectPkgFilledTable);

    // The ROM image must not reach into EEPROM.
    if ((m_romBase + romLength) >= m_e2Base) {
      Msg.error("cref.2", null);
      Main.printStatus();
    }

    // For example ROMBASE 0 and E2BASE 0x8000 allow at most 0x7FFF bytes, since a length of 0x8000
    // triggers the check above.
    defineList.append("#define ROMSIZE " + romLength + Msg.eol);
    // Covers everything placed from E2BASE to the current free EEPROM pointer: static components
    // and array images, plus anything the managers moved the pointer past.
    defineList.append("#define EEPROM_IMAGE_SIZE " + (currentEEPROMAddr - m_e2Base) + Msg.eol);
    defineList.append("#define NPACKAGES " + npackages + Msg.eol);

    // add initialized arrays to mask staticinit[]
    staticInit.append(initializedArrays);

    // API_PACKAGES_COUNT is passed through only when the map file gave it.
    if (m_apiPkgCount != -1)
      defineList.append("#define API_PACKAGES_COUNT " + m_apiPkgCount + Msg.eol);
  }

  /**
   * Outputs the class information appropriately.
   * 
   * @param cls
   * @param buffer
   * @param pte
   *          Package table entry holding the component location information.
   * @return true if the JCClass has extra information associated with it such as
   *         methods, fields etc.
   */
  protected boolean outputClassInfo(JCClass cls, StringBuffer buffer, PackageTableEntry pte) {

    // Writes the class component entry for one class: a flag byte, then for interfaces their
    // superinterface references; for classes, the superclass reference, instance size, reference
    // field data, method table bases and counts, the method table entries and the implemented
    // interface tables. Remote classes and interfaces add remote information after that. A
    // reference to a class in another package is looked up in the exported reference table;
    // otherwise the package-relative offset is used.
    String className = null;
    int base = pte.componentInfoReference[0].compLocation;
    int classAddress = cls.getRelocAddr();

    buffer.append(Msg.eol + "/* class@" + Msg.toAddressString(classAddress + base) + ":"
        + Msg.toHexString((short) (classAddress)) + ": " + Modifier.toString(cls.getAttributes()) + " " + cls.getName()
        + " */" + Msg.eol);

    className = getMapEntry(cls.getName());
    if (className != null) {
      defineList.append("#define " + className + " " + Msg.toHexString((short) (classAddress)) + "\t/* "
          + cls.getName() + " */" + Msg.eol);
    }

    // Flag byte: 0x40 when shareable, bit 5 when remote, 0x80 for interfaces, low nibble is the
    // interface count. A shareable remote class with 2 interfaces gets 0x40 | 0x20 | 2 = 0x62.
    int shareable = cls.isShareable() ? 0x40 : 0;
    int flagAndInterfaceCount;

    if (Modifier.isInterface(cls.getAttributes())) {

      flagAndInterfaceCount = 0x80 | shareable;

      if (cls.isRemote()) {
        // Sets the remote flag for the interface
        flagAndInterfaceCount |= (1 << 5);
      }

      // Only 4 bits hold the count, so more than 15 superinterfaces cannot be encoded and is
      // reported as an error below.
      flagAndInterfaceCount |= (cls.superInterfaceVector.size()) & 0x0f;

      if ((cls.superInterfaceVector.size()) > 15) {
        Msg.error("cref.3", new Object[] { cls.getName() });
        Main.printStatus();
      }

      buffer.append(Msg.toHexString((byte) flagAndInterfaceCount) + ", ");
      Iterator ite = cls.superInterfaceVector.iterator();
      while (ite.hasNext()) {
        SuperInterface superInterface = (SuperInterface) ite.next();
        // A superinterface in this package is referenced by its offset in the class component; one
        // elsewhere is referenced through the exported reference table.
        int ref = superInterface.resolve().getRelocAddr();
        if (!superInterface.resolve().getParentPackage().equals(currentPackage)) {
          ref = exportedRefManager.getExportedReference((superInterface.resolve()));
        }
        buffer.append("HIGH(" + Msg.toHexString((short) ref) + "), ");
        buffer.append("LOW(" + Msg.toHexString((short) ref) + "), ");
        buffer.append(Msg.eol);
      }

      if (cls.isRemote()) {
        addRemoteClassInfo(cls, buffer);
      }

      // Interface entries end after the superinterface list and remote data, so no method tables
      // or fields follow.
      return false;

    } else {
      flagAndInterfaceCount = shareable;

      if (cls.isRemote()) {

        // Sets the remote flag for the class.
        flagAndInterfaceCount |= (1 << 5);
      }

      /* Interfaces implemented by this class */
      flagAndInterfaceCount |= (cls.interfaceVector.size()) & 0x0f;

      buffer.append(Msg.toHexString((byte) flagAndInterfaceCount) + ", ");
    }

    // 0xFFFF marks a class without a superclass, since it cannot be a class offset.
    JCClass superCls = cls.getSuperClass();
    int superClassRef = 0;
    // get the superclass ref
    if (superCls == null) {
      // has no superclass
      superClassRef = 0xFFFF;
    } else if (!superCls.getParentPackage().equals(currentPackage)) {
      // foreign ref
      superClassRef = exportedRefManager.getExportedReference(superCls);
    } else {
      superClassRef = superCls.getRelocAddr();
    }
    buffer.append("HIGH(" + Msg.toHexString((short) superClassRef) + "), ");
    buffer.append("LOW(" + Msg.toHexString((short) superClassRef) + "), ");

    // Instance size is summed up the whole superclass chain, so the byte holds inherited fields
    // too; for example sizes 3, 2 and 0 give 5.
    int totalInstanceSize = 0;
    JCClass instanceCls = cls;
    while (instanceCls != null) {
      totalInstanceSize += instanceCls.getInstanceSize();
      instanceCls = instanceCls.getSuperClass();
    }

    // The cast keeps only the low 8 bits of the sum.
    buffer.append(Msg.toHexString((byte) totalInstanceSize) + ", ");

    /* token of the first ref field in the class */

    int x = cls.getFirstReferenceToken();

    // 0xFF is kept as is and means the class has no reference field; any other token is moved by
    // the class's instance base into the combined instance layout.
    if (x != 0xFF) {
      x += cls.getInstanceBase();
    }

    buffer.append(Msg.toHexString((byte) x) + ", ");
    buffer.append(Msg.toHexString((byte) cls.getReferenceCount()) + ", ");

    buffer.append(Msg.toHexString((byte) cls.publicMethodTable.getBase()) + ", ");
    buffer.append(Msg.toHexString((byte) cls.publicMethodTable.getCount()) + ", ");

    // The package method table base written here is the fixed base, the same one format(Operand)
    // uses to adjust package method tokens.
    x = cls.packageMethodTable.getFixedPkgMethodTableBase();

    buffer.append(Msg.toHexString((byte) x) + ", ");
    buffer.append(Msg.toHexString((byte) cls.packageMethodTable.getCount()) + ", ");

    buffer.append(Msg.eol);

    // Public methods of this package that are GRT candidates are referenced through the exported
    // reference table even though they are local; other local ones use their method offset.
    Enumeration methodEnumeration = cls.publicMethodTable.elements();
    // loop through all the methods
    while (methodEnumeration.hasMoreElements()) {
      JCMethod method = (JCMethod) methodEnumeration.nextElement();
      int methodRef = 0;

      // get the method ref
      if (method.getParentClass().getParentPackage().equals(currentPackage)) {
        if (method.isGRTCandidate()) {
          methodRef = exportedRefManager.getExportedReference(method);
        } else {
          methodRef = method.getRelocAddr();
        }

      } else {

        // foreign ref
        methodRef = exportedRefManager.getExportedReference(method);
      }

      buffer.append("HIGH(" + Msg.toHexString((short) methodRef) + "), ");
      buffer.append("LOW(" + Msg.toHexString((short) methodRef) + "),\t\t/* " + method.getName() + " */"
          + Msg.eol);

    }

    // Package methods use their method offset unless it exceeds METHOD_LIMIT, in which case the
    // exported reference is written.
    methodEnumeration = cls.packageMethodTable.elements();

    while (methodEnumeration.hasMoreElements()) {
      JCMethod method = (JCMethod) methodEnumeration.nextElement();
      int methodRef = method.getRelocAddr();
      /*
       * Addresses beyond METHOD_LIMIT are referenced through the exported
       * reference table.
       */
      if (methodRef > METHOD_LIMIT) {
        methodRef = exportedRefManager.getExportedReference(method);
      }

      buffer.append("HIGH(" + Msg.toHexString((short) methodRef) + "), ");
      buffer.append("LOW(" + Msg.toHexString((short) methodRef) + "),\t\t/* " + method.getName() + " */"
          + Msg.eol);

    }

    // go through the interface table
    Iterator<InterfaceTable> ite = cls.interfaceVector.iterator();
    if (cls.interfaceVector.size() > 0) {
      buffer.append(Msg.eol + "/* Implemented interface info */" + Msg.eol);
    }
    while (ite.hasNext()) {
      InterfaceTable t = ite.next();
      // The first two bytes of the interface table bytes are not copied; the resolved interface
      // reference is written before the remaining bytes, which are printed in decimal.
      byte[] b = t.toByteArray();

      JCClass jcclass = t.resolve();
      int ref = 0;
      if (jcclass.getParentPackage().equals(currentPackage)) {
        ref = jcclass.getRelocAddr();
      } else {
        ref = exportedRefManager.getExportedReference(jcclass);
      }

      buffer.append("HIGH(" + Msg.toHexString((short) ref) + "), ");
      buffer.append("LOW(" + Msg.toHexString((short) ref) + "), ");
      // Starts at 2 to skip the two bytes not copied, as described above.
      for (int i = 2; i < b.length; i++) {
        buffer.append(b[i] + ", ");
      }
      buffer.append(Msg.eol);
    }

    if (cls.isRemote()) {
      addRemoteClassInfo(cls, buffer);
    }

    // true lets pass2 go on to field defines and method bytes for this class.
    return true;
  }

  /**
   * Adds the mapping information for the fields of the class.
   */
  void outputFieldMappingInfo(JCClass cls) {
    // Emits defines only for fields the map file names. Non-final static fields map to their
    // absolute EEPROM address, which is the package static component base plus the field offset.
    // Instance fields map to their field token. Static final fields get no define.
    String fldID;
    Enumeration fields;
    fields = cls.fieldElements();
    while (fields.hasMoreElements()) {
      Field field = (Field) fields.nextElement();
      int modifiers = field.getAttributes();
      // For example a field at offset 0x0004 in a package whose static component starts at 0x8010
      // is defined as 0x8014.
      if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
        // get the base of the package that this field belongs to
        int pkgFieldBase = PackageTableManager.getCompBaseAddress(currentPackage, 2);
        // field id maps to the runtime field address
        fldID = getMapEntry(field.getName());
        if (fldID != null) {
          int relocAddr = field.getRelocAddr() + pkgFieldBase;
          defineList.append("#define " + fldID + " " + Msg.toAddressString(relocAddr) + "\t/* " + field.getName()
              + " */" + Msg.eol);
        }
      }
      if (!Modifier.isStatic(modifiers)) {
        // instance fields are mapped to their token values
        fldID = getMapEntry(field.getName());
        if (fldID != null) {
          defineList.append("#define " + fldID + " " + field.getFieldIdentifier().getFieldToken() + "\t/* "
              + field.getName() + " */" + Msg.eol);
        }
      }
    }
  }

  /**
   * Adds the remote information for the class
   * 
   * @param cls
   * @param buffer
   */
  protected void addRemoteClassInfo(JCClass cls, StringBuffer buffer) {

    // The signature pool used for remote method signatures is the pool of the class's own package.
    JCPackage pkg = cls.getParentPackage();

    if (Modifier.isInterface(cls.getAttributes())) { // Remote interface
      /* Length of the name of the interface */
      String fqClsName = cls.getName();
      // The name after the last '/' is used; a name with no '/' gives lastIndexOf -1 and so the
      // whole name is kept.
      String name = fqClsName.substring(fqClsName.lastIndexOf("/") + 1);

      buffer.append(Msg.eol + "/* Remote interface name length name for " + name + " */" + Msg.eol);
      // The length byte counts the characters of the name, and the bytes that follow come from
      // getBytes.
      buffer.append(Msg.toHexString((byte) name.length()) + ", ");
      byte[] nameBytes = name.getBytes();
      buffer.append(Msg.toHexString(nameBytes, ", ") + ", " + Msg.eol);
    } else { // remote class
      buffer.append(Msg.eol + "/* Remote Method Information Table Count */" + Msg.eol);
      /* Remote method info table count */
      buffer.append(Msg.toHexString((byte) cls.remoteMethods.size()) + ", " + Msg.eol);

      if (cls.remoteMethods.size() > 0) {
        /* Remote Method Info Table */
        buffer.append(Msg.eol + "/* Remote Method Information Table */" + Msg.eol);

        Iterator<RemoteMethodInfo> remoteMethodIterator = cls.remoteMethods.iterator();
        while (remoteMethodIterator.hasNext()) {
          RemoteMethodInfo remoteMethodInfo = remoteMethodIterator.next();

          // The method's signature offset within the pool is turned into the address the class
          // component entry must hold.
          int methodSigLocation = pkg.getSignaturePool().getAddressForOffset(remoteMethodInfo.methodSigOffset);
          /* 2 byte hash of the remote method. */
          buffer.append("HIGH(" + Msg.toHexString(remoteMethodInfo.remoteMethodHash) + "), ");
          buffer.append("LOW(" + Msg.toHexString(remoteMethodInfo.remoteMethodHash) + "), ");
          /* 2 byte signature address */
          buffer.append("HIGH(" + Msg.toHexString((short) methodSigLocation) + "), ");
          buffer.append("LOW(" + Msg.toHexString((short) methodSigLocation) + "), ");
          /* flag byte */
          buffer.append(Msg.toHexString(remoteMethodInfo.flagAndToken) + ", ");
          buffer.append("\t\t/* " + remoteMethodInfo.methodNameAndDesc + " */" + Msg.eol);
        }
      }

      // Add the Anti Hash Collision String
      buffer.append(Msg.eol + "/* Anti Hash Collision String Length and String itself */" + Msg.eol);

      // A class without an anti hash collision string gets a single zero length byte and no string
      // bytes.
      if (cls.getAntiHashCollisionString() == null) // Anti Hash Collision
      // String does not exist.
      {
        buffer.append(Msg.toHexString((byte) 0) + ", ");
      } else // Anti Hash Collision String exists.
      {
        String antiHashString = cls.getAntiHashCollisionString();

        buffer.append(Msg.toHexString((byte) antiHashString.length()) + ", ");
        buffer.append(Msg.toHexString(antiHashString.getBytes(), ", ") + ", " + Msg.eol);
      }

      /* Length of the name of the class */
      String fqClsName = cls.getName();
      String name = fqClsName.substring(fqClsName.lastIndexOf("/") + 1);

      buffer.append(Msg.eol + "/* Class Name Length and Class Name */" + Msg.eol);
      buffer.append(Msg.toHexString((byte) name.length()) + ", ");
      byte[] nameBytes = name.getBytes();
      buffer.append(Msg.toHexString(nameBytes, ", ") + ", " + Msg.eol);

      /* Remote Interfaces Implemented */
      buffer.append(Msg.eol + "/* Remote interface count and information */" + Msg.eol);

      /* Remote interface count and their infos */
      buffer.append(Msg.toHexString((byte) (cls.remoteInterfaceVector.size())) + ", ");
      buffer.append(Msg.eol);

      // Each remote interface is written as a two-byte reference, local offset or exported
      // reference, with its name as a trailing C comment.
      Iterator<InterfaceTable> remoteInterfaceIterator = cls.remoteInterfaceVector.iterator();

      while (remoteInterfaceIterator.hasNext()) {
        InterfaceTable remoteInterfaceInfo = remoteInterfaceIterator.next();
        int interfaceRef = 0;

        JCClass jcclass = remoteInterfaceInfo.resolve();

        if (jcclass.getParentPackage().equals(currentPackage)) {

          interfaceRef = jcclass.getRelocAddr();
        } else {

          interfaceRef = exportedRefManager.getExportedReference(jcclass);
        }

        buffer.append("HIGH(" + Msg.toHexString((short) interfaceRef) + "), ");
        buffer.append("LOW(" + Msg.toHexString((short) interfaceRef) + "), ");
        buffer.append("\t\t/*" + remoteInterfaceInfo.resolve().getName() + "*/");
      }
    }
  }

  /**
   * Writes the header of this package's exception table at romAddrForExceptionsAndExports and
   * links it into the chain through nextExceptionTable, then moves that address past the header
   * and entries. In the 16-bit layout, with the address at 0x1200, 3 entries and
   * nextExceptionTable 0, it writes the previous head 0, sets nextExceptionTable to 0x1200, writes
   * the address 0x1205, the package index and the count 3, and leaves the address at 0x1205 + 3*8
   * + 1 = 0x121E, 30 bytes on. It must run after the package's methods are emitted and before its
   * export component.
   */
  protected StringBuffer getExceptionTableHeader() {

    int base = CrefOutputFormatter.exceptionTableHeaderSize;
    StringBuffer header = new StringBuffer();

    header.append("/* Exception table information for " + currentPackage.getName() + "@"
        + Msg.toAddressString(romAddrForExceptionsAndExports) + " */" + Msg.eol);
    if (Main.FLAG_32_BIT == false) {

      // adds the offset of the next ExceptionTable to the ExceptionTableHeader.
      header.append("HIGH(" + Msg.toHexString((short) nextExceptionTable) + "), ");
      header.append("LOW(" + Msg.toHexString((short) nextExceptionTable) + "), ");
      // This header becomes the new chain head, so INITIAL_EXCEPTION_TABLE_LIST ends up pointing
      // at the last package that had entries.
      nextExceptionTable = romAddrForExceptionsAndExports;
      // After adding the header size the address is the one written next as the address of this
      // table's entry list.
      romAddrForExceptionsAndExports += CrefOutputFormatter.exceptionTableHeaderSize;
      header.append("HIGH(" + Msg.toHexString((short) romAddrForExceptionsAndExports) + "), ");
      header.append("LOW(" + Msg.toHexString((short) romAddrForExceptionsAndExports) + "), ");
      header.append(Msg.toHexString((byte) packageDirectory.indexOf(currentPackage.getIdentifier())) + ", "
          + Msg.eol);
      header.append(nExceptionEntries + ", ");

    } else {

      // In 32-bit mode both addresses are written as four bytes, most significant first, which
      // matches the header size of 9 set in the constructor.
      header.append(Msg.toHexString((byte) (nextExceptionTable >> 24)) + ", ");
      header.append(Msg.toHexString((byte) (nextExceptionTable >> 16)) + ", ");
      header.append(Msg.toHexString((byte) (nextExceptionTable >> 8)) + ", ");
      header.append(Msg.toHexString((byte) (nextExceptionTable)) + ", ");

      nextExceptionTable = romAddrForExceptionsAndExports;
      romAddrForExceptionsAndExports += CrefOutputFormatter.exceptionTableHeaderSize;

      header.append(Msg.toHexString((byte) (romAddrForExceptionsAndExports >> 24)) + ", ");
      header.append(Msg.toHexString((byte) (romAddrForExceptionsAndExports >> 16)) + ", ");
      header.append(Msg.toHexString((byte) (romAddrForExceptionsAndExports >> 8)) + ", ");
      header.append(Msg.toHexString((byte) (romAddrForExceptionsAndExports)) + ", ");

      header.append(Msg.toHexString((byte) packageDirectory.indexOf(currentPackage.getIdentifier())) + ", " + Msg.eol);
      header.append(nExceptionEntries + ", ");
    }
    header.append(Msg.eol);

    // The extra 1 is the entry count byte, which exceptionTableHeaderSize does not include.
    romAddrForExceptionsAndExports += (nExceptionEntries * exceptionEntrySize) + 1;

    // The same total is added to romLength, which pass2 later sets again from currentRomAddr.
    int size = base + (nExceptionEntries * exceptionEntrySize) + 1;
    romLength += size;

    return header;
  }

  /**
   * Emits each method of the class into the method component: a C comment with its address, the
   * header bytes, then the body. Abstract methods have no body, native methods have their one
   * token byte, and others have their instructions. Exception handlers go into this package's
   * exceptionTable buffer and are counted in nExceptionEntries for getExceptionTableHeader.
   */
  protected void outputMethods(JCClass cls, StringBuffer methods, StringBuffer exceptionTable, PackageTableEntry pte) {
    int base = pte.componentInfoReference[1].compLocation;

    Enumeration methodEnum = cls.methodElements();
    while (methodEnum.hasMoreElements()) {
      JCMethod method = (JCMethod) methodEnum.nextElement();

      int val = 0;
      // The define for a native method is its native token, since it has no code of its own;
      // others get their offset in the method component.
      if (Modifier.isNative(method.getAttributes())) {
        val = method.getNativeToken();
      } else {
        val = method.getRelocAddr();
      }

      final String fldID;
      fldID = getMapEntry(method.getName());
      if (fldID != null) {
        defineList.append("#define " + fldID + " " + Msg.toHexString((short) val) + "\t/* " + method.getName() + " */"
            + Msg.eol);
        // The main method define also pulls in a define for the index of the package that holds
        // it.
        if (fldID.equals("MAIN_METHOD_OFFSET")) {
          defineList.append("#define MAIN_METHOD_PKGID " + Msg.toHexString((short) packageDirectory.indexOf(currentPackage
              .getIdentifier()))
              + "\t/* " + currentPackage.getName() + " */" + Msg.eol);
        }
      }

      int addr = method.getRelocAddr();
      methods.append(Msg.eol + "/* method@" + Msg.toAddressString(addr + base) + ":" + Msg.toHexString((short) (addr))
          + ": " + Modifier.toString(method.getAttributes()) + " " + method.getName() + " */" + Msg.eol);

      byte[] b = method.getMethodHeader();
      methods.append(Msg.toHexString(b, ", ") + ", " + Msg.eol);

      if (Modifier.isAbstract(method.getAttributes())) {
        // abstract method -- no byte code
      } else if (Modifier.isNative(method.getAttributes())) {
        // The single byte pass1 reserved with methodLoc++ for native methods.
        short nativeToken = method.getNativeToken();
        methods.append(Msg.toHexString((byte) (nativeToken)) + ", " + Msg.eol);
      } else {
        // Each statement is printed through format(Statement, ...), and ones without an
        // instruction add no bytes but still get a trailing comma.
        Enumeration e = method.statementElements();
        while (e.hasMoreElements()) {
          Statement stmt = (Statement) e.nextElement();
          format(stmt, method, methods, base);
          methods.append(", " + Msg.eol);
        }
        // print exception table, if it exists
        ExceptionTable et = method.getExceptionTable();
        if (et != null) {
          Enumeration exceptionTableEnum = et.elements();
          while (exceptionTableEnum.hasMoreElements()) {
            ExceptionTableEntry ex = (ExceptionTableEntry) exceptionTableEnum.nextElement();

            short startPC = (short) ex.getStartOffset();
            short activeLength = (short) ex.getActiveLength();
            // The outermost flag goes into the top bit of the active length; a length of 0x0012
            // becomes 0x8012.
            if (ex.isOuterMost())
              activeLength |= 0x8000;
            short handlerPC = (short) ex.getHandlerOffset();
            short typeID = (short) ex.getCatchIndex();

            exceptionTable.append(formatBigEndian(startPC) + ", " + formatBigEndian(activeLength) + ", "
                + formatBigEndian(handlerPC) + ", " + formatBigEndian(typeID) + ", " + Msg.eol);
            // The count covers every method of every class in the package, so the header written
            // later describes all of them as one table.
            nExceptionEntries++;
          }
        }
      }
    }
  }

  /**
   * Writes this package's static field initial values into staticInit, in the same segment order
   * pass1 used for the offsets. Primitive initializers write their value at the field's size.
   * Array initializers store a two-byte object table index in the field and place the array object
   * at the free EEPROM pointer in initializedArrays. The package table and package context table
   * fields get their table references, and any other field is zero filled.
   */
  protected void outputStaticFields(RomMask s, PackageTableEntry pte) {
    int base = pte.componentInfoReference[2].compLocation;
    int byteArrayCount = 0;
    int currentArrayAddr = 0;

    // The component was stored per package by pass1, so pass2 must reach this for each package
    // pass1 handled.
    StaticFieldComponent comp = packageFields.get(currentPackage);

    for (int i = 1; i <= 4; i++) {
      Iterator iter = comp.getSegment(i).iterator();

      while (iter.hasNext()) {
        Field field = (Field) iter.next();

        if (!Modifier.isStatic(field.getAttributes())) {
          continue;
        }

        FieldDescriptor descr = field.getDescriptor();

        // Skipped here as in pass1, since these fields were given no offset there.
        if (Modifier.isFinal(field.getAttributes()) && descr.isPrimitive()) {
          continue;
        }
        int addr = field.getRelocAddr();
        int prAddress = addr + base;

        StaticFieldInitializer ini = field.getFieldInitializer();
        if ((ini != null) && ini.isPrimitive()) {
          int val = ini.getPrimitiveData();
          // Only sizes 1, 2 and 4 are supported; any other field size stops with InternalError.
          switch (field.size()) {
          case 1:
            staticInit.append(Msg.toHexString((byte) val) + ",");
            staticInitSize++;
            break;
          case 2:
            staticInit.append(Msg.to16BitHexString(val));
            staticInitSize += 2;
            break;
          case 4:
            staticInit.append(Msg.to32BitHexString(val));
            staticInitSize += 4;
            break;
          default:
            throw new InternalError();
          }
          staticInit.append("\t/* " + field.getName() + " @ " + Msg.toAddressString(prAddress) + ":"
              + Msg.toHexString((short) (addr)) + " */" + Msg.eol);
        } else if (ini != null && !ini.isPrimitive()) {
          // handling array data
          int objectIdx = objectManager.addObject(currentEEPROMAddr);
          // the field holds the array's index in the object table
          staticInit.append(Msg.to16BitHexString(objectIdx));
          staticInit.append("\t/* " + field.getName() + " @ " + Msg.toAddressString(prAddress) + ":"
              + Msg.toHexString((short) (addr)) + " */" + Msg.eol);
          staticInitSize += 2;

          /*
           * construct the data to be written in the format: 1 byte - object
           * type, 1 byte - package context in the high 4 bits, 2 bytes -
           * array class address, 1 byte - VM Array Implementation Package
           * index, 2 bytes - array length, followed by the element data
           */
          byte[] arrayData;
          // For a short array {1, 0x0203} the image has 7 header bytes and 4 data bytes, 00 01 02
          // 03, with length bytes 00 02, and the free EEPROM pointer moves on by 11.
          int pkgContext = 0;
          int typeAddr = 0;
          String clsName = descr.getDescriptorString();
          int[] intData = ini.getArrayData();

          // The element type comes from the field's descriptor; byte, boolean, short and int
          // arrays are supported and anything else throws InternalError.
          if (clsName.equals(CrefOutputFormatter.BYTE_CLASS_NAME)) {
            arrayData = new byte[intData.length + ARRAY_HEADER_SIZE];
            arrayData[0] = OBJECT_TYPE_BYTE_ARRAY;
            typeAddr = s.classSymbolTable.get(CrefOutputFormatter.BYTE_CLASS_NAME).getRelocAddr();
            // load the byte data
            for (int j = 0; j < intData.length; j++) {
              arrayData[ARRAY_HEADER_SIZE + j] = (byte) intData[j];
            }
            currentEEPROMAddr = currentEEPROMAddr + intData.length + ARRAY_HEADER_SIZE;
          } else if (clsName.equals("[Z")) {
            arrayData = new byte[intData.length + ARRAY_HEADER_SIZE];
            arrayData[0] = OBJECT_TYPE_BOOLEAN_ARRAY;
            typeAddr = s.classSymbolTable.get("[Z").getRelocAddr();
            // load the byte data
            for (int j = 0; j < intData.length; j++) {
              arrayData[ARRAY_HEADER_SIZE + j] = (byte) intData[j];
            }
            currentEEPROMAddr += intData.length + ARRAY_HEADER_SIZE;
          } else if (clsName.equals("[S")) {
            arrayData = new byte[(intData.length * 2) + ARRAY_HEADER_SIZE];
            arrayData[0] = OBJECT_TYPE_SHORT_ARRAY;
            typeAddr = s.classSymbolTable.get("[S").getRelocAddr();
            // load the short data
            for (int j = 0; j < intData.length; j++) {
              // Short and int elements are stored big-endian, most significant byte first.
              arrayData[ARRAY_HEADER_SIZE + (2 * j)] = (byte) (intData[j] >> 8);

              arrayData[ARRAY_HEADER_SIZE + (2 * j) + 1] = (byte) (intData[j]);
            }
            currentEEPROMAddr += (intData.length * 2) + ARRAY_HEADER_SIZE;
          } else if (clsName.equals("[I")) {
            arrayData = new byte[(intData.length * 4) + ARRAY_HEADER_SIZE];
            arrayData[0] = OBJECT_TYPE_INT_ARRAY;
            typeAddr = s.classSymbolTable.get("[I").getRelocAddr();
            // load the int data
            for (int j = 0; j < intData.length; j++) {
              arrayData[ARRAY_HEADER_SIZE + (4 * j)] = (byte) (intData[j] >> 24);
              arrayData[ARRAY_HEADER_SIZE + (4 * j) + 1] = (byte) (intData[j] >> 16);
              arrayData[ARRAY_HEADER_SIZE + (4 * j) + 2] = (byte) (intData[j] >> 8);
              arrayData[ARRAY_HEADER_SIZE + (4 * j) + 3] = (byte) (intData[j]);
            }
            currentEEPROMAddr += (intData.length * 4) + ARRAY_HEADER_SIZE;
          } else {
            throw new InternalError();
          }

          /* Construct the second byte - package context in the high nibble */
          pkgContext = ptm.getPkgContextForIndex(packageDirectory.indexOf(currentPackage
              .getIdentifier())) << 4;

          // The package context is shifted into the high nibble, so context 2 gives byte 0x20.
          arrayData[1] = (byte) (pkgContext);
          /* Add the array class address as the 3rd and 4th bytes */
          arrayData[2] = (byte) (typeAddr >> 8);
          arrayData[3] = (byte) typeAddr;
          /* add VM Array Implementation Package index */
          arrayData[4] = (byte) PackageTableManager.VMArrayImplementationPkg;
          /* Add the size of the array as the 6th and 7th bytes */
          arrayData[5] = (byte) (intData.length >> 8);
          arrayData[6] = (byte) (intData.length);

          // The image goes to initializedArrays rather than staticInit, so all array objects
          // follow the static field components in the EEPROM image.
          initializedArrays.append(Msg.toHexString(arrayData, ", ") + "," + Msg.eol);

          staticInitSize += arrayData.length;

        } else {
          // These two fields, named by the map file, receive references that the package table
          // manager holds, and no size is added to staticInitSize for them here.
          if (field.getName().equals(packageTableField)) {
            staticInit.append(Msg.to16BitHexString(PackageTableManager.packageTableReference));
            staticInit.append("\t/* " + field.getName() + " @ " + Msg.toAddressString(prAddress) + ":"
                + Msg.toHexString((short) (addr)) + " */" + Msg.eol);
          } else if (field.getName().equals(packageContextTableField)) {
            staticInit.append(Msg.to16BitHexString(PackageTableManager.packageContextTableReference));
            staticInit.append("\t/* " + field.getName() + " @ " + Msg.toAddressString(prAddress) + ":"
                + Msg.toHexString((short) (addr)) + " */" + Msg.eol);
          } else { // uninitialized field -- give it a default value of zero
            // Fields with no initializer are zero filled at their declared size: 1, 2 or 4 bytes.
            switch (field.size()) {
            case 1:
              staticInit.append("0,");
              staticInitSize++;
              break;
            case 2:
              staticInit.append("0, 0,");
              staticInitSize += 2;
              break;
            case 4:
              staticInit.append("0, 0, 0, 0,");
              staticInitSize += 4;
              break;
            default:
              throw new InternalError();
            }
            staticInit.append("\t/* " + field.getName() + " @ " + Msg.toAddressString(prAddress) + ":"
                + Msg.toHexString((short) (addr)) + " */" + Msg.eol);
          }
        }
      }
    }
  }

  /**
   * The address comment is the method offset plus its header size plus the statement's relative
   * pc, so it points at the instruction's first byte; base turns it into the absolute ROM address.
   */
  protected void format(Statement stmt, JCMethod meth, StringBuffer out, int base) {
    Instruction inst = stmt.getInstruction();
    // Statements without an instruction produce no output here.
    if (inst == null)
      return;
    // print address info
    int addr = meth.getRelocAddr() + meth.getHeaderSize() + stmt.getRelPc();
    out.append("/* " + Msg.toAddressString(addr + base) + ":" + Msg.toHexString((short) (addr)) + ": */" + " ");

    format(stmt.getInstruction(), out);
  }

  protected void format(Instruction inst, StringBuffer out) {
    // The mnemonic is upper cased behind an underscore, so aload becomes _ALOAD; each operand then
    // appends its bytes after a comma.
    out.append("_" + inst.getMnemonic().toUpperCase());
    Enumeration e = inst.operandElements();
    while (e.hasMoreElements()) {
      Operand operand = (Operand) e.nextElement();
      format(operand, out);
    }
  }

  /**
   * Operands of type 8 are two-byte references and those of type 7 one-byte field tokens; for both
   * the resolved Info chooses the value. Other operands are written from their raw value by size,
   * most significant byte first. Method references above METHOD_LIMIT and targets in other
   * packages go through the exported reference table.
   */
  protected void format(Operand operand, StringBuffer out) {
    int val = 0;
    // Any other Info type under an operand of type 8 or 7 throws InternalError.
    if (operand.getType() == 8) {
      Info info = operand.resolve();
      switch (info.getType()) {
      case 1:
      case 4:
      case 6:
        /* class, interface or method reference */
        if (info.resolve() instanceof JCMethod) {
          if (((JCMethod) info.resolve()).getParentClass().getParentPackage().equals(currentPackage)) {
            val = ((JCMethod) info.resolve()).getRelocAddr();
            if (val > METHOD_LIMIT) {
              val = exportedRefManager.getExportedReference(info.resolve());
            }
          } else {
            val = exportedRefManager.getExportedReference(info.resolve());
          }
        } else {
          if (((JCClass) info.resolve()).getParentPackage().equals(currentPackage)) {
            val = info.resolve().getRelocAddr();
          } else {
            val = exportedRefManager.getExportedReference(info.resolve());
          }
        }

        out.append(", HIGH(" + Msg.toHexString((short) val) + ")," + " LOW(" + Msg.toHexString((short) val) + ")");
        break;
      case 5: {
        /* static field reference */
        if (((Field) info.resolve()).getParentClass().getParentPackage().equals(currentPackage)) {
          val = info.resolve().getRelocAddr();
        } else {
          val = exportedRefManager.getExportedReference(info.resolve());
        }
      }
        out.append(", HIGH(" + Msg.toHexString((short) val) + ")," + " LOW(" + Msg.toHexString((short) val) + ")");
        break;

      case 2: {
        Field field = (Field) info.resolve();
        JCClass cls = field.getParentClass();
        val = field.getFieldIdentifier().getFieldToken() + cls.getInstanceBase();
      }
        out.append(", " + Msg.toHexString((byte) (val >> 8)) + ", " + Msg.toHexString((byte) (val)));
        break;

      case 3: {
        JCMethod meth = (JCMethod) info.resolve();
        val = meth.getMethodIdentifier().getMethodToken();

        JCClass cls = meth.getParentClass();
        if (cls.packageMethodTable.isPkgMethod(meth)) {
          // A package method token is moved from the table's base to its fixed base: token 5 with
          // base 3 and fixed base 10 gives 12.
          val = val + cls.packageMethodTable.getFixedPkgMethodTableBase() - cls.packageMethodTable.getBase();
        }

        // Written as two bytes: the parameter count, then the adjusted token.
        int nparams = meth.getParams();

        out.append(", " + Msg.toHexString((byte) (nparams)) + ", " + Msg.toHexString((byte) (val)));

      }
        break;
      default:
        throw new InternalError();
      }
    } else if (operand.getType() == 7) {
      // The instance field token is offset by the class's instance base, as for two-byte field
      // operands, but only its low byte is written.
      Info info = operand.resolve();
      switch (info.getType()) {
      case 2: {
        Field field = (Field) info.resolve();
        JCClass cls = field.getParentClass();
        val = field.getFieldIdentifier().getFieldToken() + cls.getInstanceBase();
      }
        out.append(", " + Msg.toHexString((byte) (val)));
        break;

      default:
        throw new InternalError();
      }
    } else if (operand.size() == 1) {
      // Negative one-byte values are wrapped in LOW, so -3 is written as LOW(-3).
      if (operand.getValue() >= 0) {
        out.append(", " + operand.getValue());
      } else {
        out.append(", " + "LOW(" + operand.getValue() + ")");
      }
    } else if (operand.size() == 2) {
      // For a two-byte value 0x1234 this prints "18, 52", the high and low bytes in decimal.
      out.append(", " + ((operand.getValue() >> 8) & 0xFF) + ", " + (operand.getValue() & 0xFF));
    } else if (operand.size() == 4) {
      out.append(", " + ((operand.getValue() >> 24) & 0xFF) + ", " + ((operand.getValue() >> 16) & 0xFF));
      out.append(", " + ((operand.getValue() >> 8) & 0xFF) + ", " + ((operand.getValue()) & 0xFF));
    }
  }

  /**
   * For example 0x8012 is written as HIGH and LOW macro calls on the same hex value, so the C
   * compiler emits the high byte first.
   */
  public String formatBigEndian(short val) {
    return new StringBuilder().append("HIGH(").append(Msg.toHexString(val)).append("), ").append("LOW(")
        .append(Msg.toHexString(val)).append(")").toString();
  }

  /**
   * Prints the collected buffers as C source: a banner built from the message bundle, then #ifdef
   * __MASK_HEADER__ with the defines, and otherwise the includes with the rommask and staticinit
   * arrays. The stream is flushed but not closed.
   */
  public void write(OutputStream os) {
    PrintWriter pw = new PrintWriter(os);

    ResourceBundle rb = ResourceBundle.getBundle("com/sun/javacard/jcasm/MessagesBundle");

    Object[] args = { new Integer(0), new Integer(55) };

    pw.println("/*");
    pw.println(" * " + MessageFormat.format(rb.getString("crefbanner.1"), (Object[]) null));
    pw.println(" *");
    pw.println(" * " + MessageFormat.format(rb.getString("crefbanner.2"), (Object[]) null));
    pw.println(" * " + MessageFormat.format(rb.getString("maskMain.0"), args));

    /* Break the main.2 line into two lines around newline in rb.getString("main.2") */
    String main2string = rb.getString("main.2");
    // main.2 is split at its first newline: the first part is one banner line, and the second part
    // is appended to main.3 to form the next line.
    int index = main2string.indexOf("\n");
    String main2first = main2string.substring(0, index);
    String main2second = main2string.substring(index + 1, main2string.length());
    String main3string = rb.getString("main.3");
    String main3final = main3string + main2second;

    pw.println(" * " + MessageFormat.format(main2first, (Object[]) null));
    pw.println(" * " + MessageFormat.format(main3final, (Object[]) null));

    pw.println(" */");
    pw.println(" ");

    // The same output serves two uses: with __MASK_HEADER__ defined only the constants are seen,
    // and without it the array definitions are seen.
    pw.println("#ifdef __MASK_HEADER__" + Msg.eol);
    pw.println(defineList.toString());
    pw.println("#else" + Msg.eol);
    pw.println(preamble.toString());
    pw.println("ROM_ARRAY(u8, rommask) = {");
    pw.println(rom.toString());
    pw.println("};");
    pw.println("ROM_ARRAY(u8, staticinit) = {");

    // An empty static image is written as NULL so that the staticinit array is not left empty.
    if (staticInit.length() == 0)
      pw.println(" NULL ");
    else
      pw.print(staticInit.toString());

    pw.println("};");

    pw.println("#endif /* __MASK_HEADER__ */" + Msg.eol);
    pw.flush();
  }

}
