/*
 * Generates C source for a card ROM mask from a RomMask in two passes, then writes it out. pass1
 * walks packages, classes and members in order and assigns addresses: class descriptors and method
 * code go into ROM starting at the ROM base, and static fields with their array payloads go into
 * E2 starting at the E2 base. pass2 walks in the same order and emits class descriptors, method
 * and interface tables, method bytes, static initial values, applet and package records, exception
 * entries and export component bytes into separate buffers, along with #define lines for any name
 * that has a map entry. format must run before write, and pass2 depends on the addresses pass1
 * assigned. write then joins the buffers into one C file with a header branch and a data branch.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.AppletDeclarator;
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
import com.sun.javacard.jcasm.PackageIdentifier;
import com.sun.javacard.jcasm.Statement;
import com.sun.javacard.jcasm.StaticFieldInitializer;
import com.sun.javacard.jcasm.SuperInterface;
import com.sun.javacard.jcasm.cap.ExportComponent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Cref 211 style mask output formatter
 */
public class Cref211OutputFormatter extends OutputFormatter {

  /**
   * Emitted only in the data branch of write, just before rommask.
   */
  protected StringBuffer preamble;// #include cref include files.
  /**
   * The comma-separated initializer of rommask. Addresses from pass1 are correct only if pass2
   * appends, for each class and method, exactly the bytes counted by jcc.size() and jcm.size(),
   * and in the same order.
   */
  protected StringBuffer rom;// ROM image

  protected StringBuffer staticFields;

  /**
   * Initial bytes of all static fields in E2 order, one line per field, emitted as staticinit.
   */
  protected StringBuffer staticInit;

  /**
   * Holds one struct applet initializer per applet; the package field holds one struct package per
   * package.
   */
  protected StringBuffer applets;
  protected StringBuffer packages;

  /**
   * Holds one struct exception initializer per handler across all methods.
   */
  protected StringBuffer exceptionTable;
  /**
   * Export component bytes of all packages, one labeled block per package.
   */
  protected StringBuffer exportComponent;
  /**
   * Running total of export component bytes already appended; each package record stores this
   * total as it stood before that package's own bytes.
   */
  protected int exportComponentLength;

  /**
   * write uses zero here to emit a single NULL element.
   */
  protected int nExceptionEntries;

  /**
   * Holds the #define lines for classes, non-final static fields and methods whose names have map
   * entries; each value is the decimal relocated address.
   */
  protected StringBuffer defineList;

  /**
   * Assigns package indexes in the order pass2 adds packages; applet records and array headers use
   * these indexes.
   */
  protected PackageDirectory packageDirectory;

  /**
   * Package names taken from NOEXPORTCOMPONENT; classes of these packages are not added to their
   * export component.
   */
  protected Vector<String> suppressionVector;

  /**
   * Next free ROM address. It starts at m_romBase, and pass1 advances it by each class and method
   * size.
   */
  private int relocPc;
  /**
   * Next free E2 address. After pass1, relocFieldPc minus m_e2Base is the staticfieldsize written
   * out.
   */
  private int relocFieldPc;
  /**
   * Defaults apply when ROMBASE or E2BASE is absent or invalid.
   */
  private int m_romBase = 0;
  private int m_e2Base = 0x8000;
  /**
   * Bytes before the elements of a static array: a type byte, a package index byte, a 16-bit array
   * class address and a 16-bit element count.
   */
  private static final int ARRAY_HEADER_SIZE = 6;

  /**
   * Options are read through getMapEntry after super(in); each bad base value reports an error and
   * keeps its default.
   */
  public Cref211OutputFormatter(BufferedReader in) throws IOException {
    super(in);

    // Add include statements
    preamble = new StringBuffer();
    preamble.append("#include \"opcode.h\"" + Msg.eol);
    preamble.append("#include \"mask.h\"" + Msg.eol);
    rom = new StringBuffer();
    staticFields = new StringBuffer();
    staticInit = new StringBuffer();
    applets = new StringBuffer();
    packages = new StringBuffer();
    defineList = new StringBuffer();
    exceptionTable = new StringBuffer();
    exportComponent = new StringBuffer();
    packageDirectory = new PackageDirectory();
    suppressionVector = new Vector<String>();

    // Parse options
    try {
      // Integer.decode accepts decimal, 0x hex or leading-zero octal; for example, "0x4000" gives
      // 16384.
      String base_str = getMapEntry("ROMBASE");
      if (base_str != null) {
        m_romBase = Integer.decode(base_str).intValue();
      }
    } catch (NumberFormatException nfe) {
      Msg.error("cref.0", null);
    }
    try {
      // Same handling as ROMBASE; E2BASE defaults to 0x8000.
      String base_str = getMapEntry("E2BASE");
      if (base_str != null) {
        m_e2Base = Integer.decode(base_str).intValue();
      }
    } catch (NumberFormatException nfe) {
      Msg.error("cref.1", null);
    }
    // Determine whether to suppress EXPORTCOMPONENT for certain packages.
    String noExportEntries = getMapEntry("NOEXPORTCOMPONENT");
    if (noExportEntries != null) {
      // The value is a comma-separated list, with each name trimmed; "a.b, c.d" yields "a.b" and
      // "c.d", and StringTokenizer drops empty tokens between repeated commas.
      StringTokenizer st = new StringTokenizer(noExportEntries, ",");
      while (st.hasMoreTokens()) {
        suppressionVector.addElement(st.nextToken().trim());
      }
    }

    // The counters are set after parsing so that the configured bases take effect.
    relocPc = m_romBase;
    relocFieldPc = m_e2Base;

  } // Cref211OutputFormatter ()

  @Override
  public void format(RomMask mask) {
    // pass1 may itself report errors (mlink.17); in that case pass2 is skipped, and the buffers
    // stay as built so far.
    pass1(mask);
    if (Globals.errors == 0)
      pass2(mask);
  } // format ()

  /**
   * Assigns addresses only and writes no output; each object keeps its address through relocate
   * for pass2 to read back via getRelocAddr.
   */
  protected void pass1(RomMask mask) {
    Enumeration packageEnum = mask.packageElements();
    while (packageEnum.hasMoreElements()) {
      JCPackage jcp = (JCPackage)packageEnum.nextElement();

      Enumeration elements = jcp.classElements();
      // Relocate all the classes, methods.
      while (elements.hasMoreElements()) {
        JCClass jcc = (JCClass)elements.nextElement();
        // The class descriptor sits at relocPc, and jcc.size() covers the header plus its method
        // and interface tables.
        jcc.relocate(relocPc);
        relocPc += jcc.size();

        // Interfaces occupy only their descriptor, and pass2 likewise stops after writing it.
        if (Modifier.isInterface(jcc.getAttributes()))
          continue;

        // Relocate static fields.
        Enumeration fields = jcc.fieldElements();
        while (fields.hasMoreElements()) {
          // relocate fields of this class
          Field field = (Field)fields.nextElement();
          // Only statics get E2 space, and final primitive statics are skipped; pass2 applies the
          // same test, so final reference statics still get a slot.
          if (!Modifier.isStatic(field.getAttributes()))
            continue;
          FieldDescriptor fieldDescriptor = field.getDescriptor();
          if (Modifier.isFinal(field.getAttributes())) {
            if (fieldDescriptor.isPrimitive())
              continue;
          }
          // The slot itself takes field.size() bytes; for an array initializer the array image
          // follows the slot immediately.
          field.relocate(relocFieldPc);
          relocFieldPc += field.size();

          // Adjust location counter for arrayData.
          StaticFieldInitializer initializer = field.getFieldInitializer();
          if (initializer != null) {
            if (!initializer.isPrimitive()) {
              // An array initializer in a package without applets is reported, and the array space
              // is not reserved; the slot stays relocated.
              if (jcp.appletCount() == 0) {
                Msg.error("mlink.17", new Object[] { field.getName(), jcp.getName() });
                continue;
              }
              String typeName = fieldDescriptor.getDescriptorString();
              int[] value = initializer.getArrayData();
              if (typeName.equals("[B") || typeName.equals("[Z")) {
                // Space is header plus element bytes; a short array of 3 takes 6 + 3 * 2 = 12
                // bytes after the slot.
                relocFieldPc += ARRAY_HEADER_SIZE + value.length;
              } else if (typeName.equals("[S")) {
                relocFieldPc += ARRAY_HEADER_SIZE + value.length * 2;
              } else if (typeName.equals("[I")) {
                relocFieldPc += ARRAY_HEADER_SIZE + value.length * 4;
              } else {
                // Any array type other than byte, boolean, short or int raises InternalError.
                throw new InternalError();
              } // if
            } // if
          } // if
        } // while

        Enumeration methods = jcc.methodElements();
        while (methods.hasMoreElements()) {
          JCMethod jcm = (JCMethod)methods.nextElement();
          jcm.relocate(relocPc);
          relocPc += jcm.size();
          // Native methods get two extra bytes, which pass2 fills with the method's own address
          // after the header.
          if (Modifier.isNative(jcm.getAttributes()))
            relocPc += 2;
        } // while

      } // while
    } // while
  } // pass1 ()

  /**
   * Reads addresses set by pass1 and appends text to every output buffer, package by package, in
   * the same class and member order as pass1.
   */
  protected void pass2(RomMask mask) {
    Enumeration packageEnum = mask.packageElements();
    while (packageEnum.hasMoreElements()) {
      JCPackage jcp = (JCPackage)packageEnum.nextElement();

      // Matching is by exact package name, after the option trimming.
      boolean noExport = suppressionVector.contains(jcp.getName());

      ExportComponent exportComp = new ExportComponent(jcp);
      PackageIdentifier pid = jcp.getIdentifier();
      // Adds the package before its applets and arrays so that indexOf(pid) below returns its
      // index.
      packageDirectory.addPackage(pid);

      byte[] aidBytes = pid.getAid().toByteArray();
      // Record layout is { { AID length, { AID bytes } }, major, minor, export offset }. The
      // offset is exportComponentLength before this package's bytes are counted at the end of the
      // loop.
      packages.append("{ { " + aidBytes.length + ", { "); // AID
      packages.append(Msg.toHexString(aidBytes, ", ") + ", ");
      packages.append("} }, " + pid.getMajorVersion() + ", " + pid.getMinorVersion() // Version
          + ", " + exportComponentLength + " }," + Msg.eol);
      // Export component location

      // Process all applets in this package.
      Enumeration appletEnum = jcp.appletElements();
      while (appletEnum.hasMoreElements()) {
        AppletDeclarator declarator = (AppletDeclarator)appletEnum.nextElement();
        byte[] appAID = declarator.getAid().toByteArray();
        // The address of the resolved install method, cut to 16 bits by the short cast when
        // printed.
        int installMethodAddress = declarator.resolve().getRelocAddr();
        // Record layout is { package index, { AID length, { AID bytes } }, install address }.
        applets.append("{ " + packageDirectory.indexOf(pid) + ", { " + appAID.length
            + ", { ");
        applets.append(Msg.toHexString(appAID, ", ") + ", ");
        applets.append(" } }, " + Msg.toHexString((short)installMethodAddress) + " },"
            + Msg.eol);
      } // while

      // Process all the classes in this package.
      Enumeration elements = jcp.classElements();
      while (elements.hasMoreElements()) {
        JCClass jcc = (JCClass)elements.nextElement();

        // add the class to the export component.
        if (!noExport)
          exportComp.add(jcc);

        // write the class.
        rom.append(Msg.eol + "/* class@" + Msg.toHexString((short)jcc.getRelocAddr())
            + ": " + Modifier.toString(jcc.getAttributes()) + " " + jcc.getName()
            + " */" + Msg.eol);

        // A class name found in the map becomes a #define of its decimal ROM address.
        String mapEntry = getMapEntry(jcc.getName());
        if (mapEntry != null) {
          defineList.append("#define " + mapEntry + " " + jcc.getRelocAddr() + "\t"
              + "/* " + jcc.getName() + " */" + Msg.eol);
        }

        // Packs flags and a count into the first descriptor byte. Because & binds tighter than |,
        // the count is masked to 0..15 before ORing; a shareable interface with 2 superinterfaces
        // gives 0x80 | 0x40 | 2 = 0xC2.
        int public_sharable_interface_count_byte;
        // Offset 0:
        int shareable = (jcc.isShareable() ? 0x40 : 0);
        if (Modifier.isInterface(jcc.getAttributes())) {
          // Interface
          public_sharable_interface_count_byte = 0x80 | shareable | jcc.superInterfaceVector.size() & 0xf;
          rom.append(Msg.toHexString((byte)public_sharable_interface_count_byte) + ", ");
          Enumeration super_e = jcc.superInterfaceVector.elements();
          while (super_e.hasMoreElements()) {
            SuperInterface superInterface = (SuperInterface)super_e.nextElement();
            // Each superinterface is written as a 16-bit address through the HIGH and LOW macros.
            int classTokenAddr = superInterface.resolve().getRelocAddr();
            rom.append("HIGH(" + Msg.toHexString((short)classTokenAddr) + "), ");
            rom.append("LOW(" + Msg.toHexString((short)classTokenAddr) + "), ");
            rom.append(Msg.eol);
          } // while
          // An interface descriptor ends here, so its fields and methods are neither written nor
          // given defines, matching pass1.
          continue;
        } else {
          public_sharable_interface_count_byte = shareable | jcc.interfaceVector.size() & 0xf;
        } // if
        // Type and number of interface tables
        rom.append(Msg.toHexString((byte)public_sharable_interface_count_byte) + ", ");

        // Address of the super class
        // Or 0xffff when there is none
        JCClass superClass = jcc.getSuperClass();
        if (superClass == null) {
          // 0xFF, 0xFF marks no superclass.
          rom.append(Msg.toHexString((byte)-1) + ", ");
          rom.append(Msg.toHexString((byte)-1) + ", ");
        } else {
          rom.append("HIGH(" + Msg.toHexString((short)superClass.getRelocAddr()) + "), ");
          rom.append("LOW(" + Msg.toHexString((short)superClass.getRelocAddr()) + "), ");
        } // if

        // Offset for new field instances
        int instanceSize = 0;
        // Walks the whole superclass chain; for example, own size 4 plus a superclass size of 3
        // gives 7, which is written as one byte.
        JCClass super_ = jcc;
        while (super_ != null) {
          instanceSize += super_.getInstanceSize();
          super_ = super_.getSuperClass();
        } // while
        rom.append(Msg.toHexString((byte)instanceSize) + ", ");

        // First token
        int firstToken = jcc.getFirstReferenceToken();
        // This byte and each of the following table values are truncated to a single byte.
        rom.append(Msg.toHexString((byte)firstToken) + ", ");

        // Reference Count
        int referenceCount = jcc.getReferenceCount();
        rom.append(Msg.toHexString((byte)referenceCount) + ", ");

        // Public Method Table Base
        int publicMethodTableBase = jcc.publicMethodTable.getBase();
        rom.append(Msg.toHexString((byte)publicMethodTableBase) + ", ");

        // Public Method Table Count
        int publicMethodTableCount = jcc.publicMethodTable.getCount();
        rom.append(Msg.toHexString((byte)publicMethodTableCount) + ", ");

        // Package Method Table Base
        int packageMethodTableBase = jcc.packageMethodTable.getBase();
        rom.append(Msg.toHexString((byte)packageMethodTableBase) + ", ");

        // Package Method Table Count
        int packageMethodTableCount = jcc.packageMethodTable.getCount();
        rom.append(Msg.toHexString((byte)packageMethodTableCount) + ", ");
        rom.append(Msg.eol);

        // Public method table.
        Enumeration methodEnum = jcc.publicMethodTable.elements();
        // Each entry is the method's 16-bit ROM address, followed by its name in a comment.
        while (methodEnum.hasMoreElements()) {
          JCMethod jcm = (JCMethod)methodEnum.nextElement();
          rom.append("HIGH(" + Msg.toHexString((short)jcm.getRelocAddr()) + "), ");
          rom.append("LOW(" + Msg.toHexString((short)jcm.getRelocAddr()) + "),\t\t/* "
              + jcm.getName() + " */" + Msg.eol);
        } // while

        // Package method table.
        methodEnum = jcc.packageMethodTable.elements();
        while (methodEnum.hasMoreElements()) {
          JCMethod jcm = (JCMethod)methodEnum.nextElement();
          rom.append("HIGH(" + Msg.toHexString((short)jcm.getRelocAddr()) + "), ");
          rom.append("LOW(" + Msg.toHexString((short)jcm.getRelocAddr()) + "),\t\t/* "
              + jcm.getName() + " */" + Msg.eol);
        } // while

        // Interface table.
        Enumeration interface_e = jcc.interfaceVector.elements();
        while (interface_e.hasMoreElements()) {
          InterfaceTable interfaceTable = (InterfaceTable)interface_e.nextElement();
          // The first two bytes of the table are replaced by the resolved interface's relocated
          // address, and the rest are printed as signed Java bytes in decimal, so 0xFF prints as
          // -1.
          byte[] itableBytes = interfaceTable.toByteArray();
          int relocadd = interfaceTable.resolve().getRelocAddr();
          rom.append("HIGH(" + Msg.toHexString((short)relocadd) + "), ");
          rom.append("LOW(" + Msg.toHexString((short)relocadd) + "), ");
          for (int i = 2; i < itableBytes.length; i++)
            rom.append(itableBytes[i] + ", ");
          rom.append(Msg.eol);
        } // while

        // Now write all the static fields
        Enumeration fieldEnum = jcc.fieldElements();
        // Each field can yield both a #define and a staticinit entry, under different tests.
        while (fieldEnum.hasMoreElements()) {
          Field field = (Field)fieldEnum.nextElement();
          int fieldAttr = field.getAttributes();
          // Define only non-final static fields
          if (Modifier.isStatic(fieldAttr) && !Modifier.isFinal(fieldAttr)) {
            mapEntry = getMapEntry(field.getName());
            if (mapEntry != null) {
              defineList.append("#define " + mapEntry + " " + field.getRelocAddr()
                  + "\t" + "/* " + field.getName() + " */" + Msg.eol);
            }
          } // if

          // Generate static fields.
          if (!Modifier.isStatic(fieldAttr))
            continue;
          FieldDescriptor fieldDescriptor = field.getDescriptor();
          if (Modifier.isFinal(field.getAttributes()))
            if (fieldDescriptor.isPrimitive())
              continue;
          // There are three cases: a primitive initializer, an array initializer, or no
          // initializer, which writes zeros.
          StaticFieldInitializer fieldInit = field.getFieldInitializer();
          if ((fieldInit != null) && fieldInit.isPrimitive()) {
            int value = fieldInit.getPrimitiveData();
            // write out value in Big Endian byte order.
            switch (field.size()) {
              case 1:
                staticInit.append(Msg.toHexString((byte)value) + ",");
                break;
              case 2:
                staticInit.append(Msg.toHexString((byte)(value >> 8)) + ", ");
                staticInit.append(Msg.toHexString((byte)value) + ",");
                break;
              case 4:
                staticInit.append(Msg.toHexString((byte)(value >> 24)) + ", ");
                staticInit.append(Msg.toHexString((byte)(value >> 16)) + ", ");
                staticInit.append(Msg.toHexString((byte)(value >> 8)) + ", ");
                staticInit.append(Msg.toHexString((byte)value) + ",");
                break;
              default:
                throw new InternalError();
            } // switch
            staticInit.append("\t/* " + field.getName() + " @ "
                + Msg.toHexString((short)field.getRelocAddr()) + " */" + Msg.eol);
          } else if ((fieldInit != null) && !fieldInit.isPrimitive()) {
            // This is an array. So set up the init in e2prom.
            int fieldAddr = field.getRelocAddr() + 2;
            // fill out the actual address of the field.
            staticInit.append(Msg.toHexString((byte)(fieldAddr >> 8)) + ", ");
            // The value written is the field address plus 2, the point where the array header
            // starts right after a 2-byte slot; a field at 0x8010 gets 0x80, 0x12.
            staticInit.append(Msg.toHexString((byte)fieldAddr) + ",");
            staticInit.append("\t/* " + field.getName() + " @ "
                + Msg.toHexString((short)field.getRelocAddr()) + " */" + Msg.eol);

            String typeName = fieldDescriptor.getDescriptorString();
            int[] value = fieldInit.getArrayData();
            // Holds the header followed by the element bytes, sized to match what pass1 reserved.
            byte[] data;
            int type;
            if (typeName.equals("[B")) {
              data = new byte[value.length + ARRAY_HEADER_SIZE];
              // The first header byte differs per element type, and the array class address comes
              // from classSymbolTable.
              data[0] = (byte)0x80;
              type = mask.classSymbolTable.get("[B").getRelocAddr();
              for (int i = 0; i < value.length; i++)
                data[ARRAY_HEADER_SIZE + i] = (byte)value[i];
            } else if (typeName.equals("[Z")) {
              data = new byte[value.length + ARRAY_HEADER_SIZE];
              data[0] = (byte)0x60;
              type = mask.classSymbolTable.get("[Z").getRelocAddr();
              for (int i = 0; i < value.length; i++)
                data[ARRAY_HEADER_SIZE + i] = (byte)value[i];
            } else if (typeName.equals("[S")) {
              data = new byte[value.length * 2 + ARRAY_HEADER_SIZE];
              data[0] = (byte)0xA0;
              type = mask.classSymbolTable.get("[S").getRelocAddr();
              for (int i = 0; i < value.length; i++) {
                // Shorts are stored big-endian, two bytes each.
                data[ARRAY_HEADER_SIZE + i * 2] = (byte)(value[i] >> 8);
                data[ARRAY_HEADER_SIZE + i * 2 + 1] = (byte)value[i];
              }
            } else if (typeName.equals("[I")) {
              data = new byte[value.length * 4 + ARRAY_HEADER_SIZE];
              data[0] = (byte)0xC0;
              type = mask.classSymbolTable.get("[I").getRelocAddr();
              for (int i = 0; i < value.length; i++) {
                // Ints are stored big-endian, four bytes each.
                data[ARRAY_HEADER_SIZE + i * 4] = (byte)(value[i] >> 24);
                data[ARRAY_HEADER_SIZE + i * 4 + 1] = (byte)(value[i] >> 16);
                data[ARRAY_HEADER_SIZE + i * 4 + 2] = (byte)(value[i] >> 8);
                data[ARRAY_HEADER_SIZE + i * 4 + 3] = (byte)value[i];
              }
            } else {
              throw new InternalError();
            } // if
            // The package index goes in the high nibble; index 2 gives 0x20.
            data[1] = (byte)(packageDirectory.indexOf(pid) << 4);
            data[2] = (byte)(type >> 8);
            data[3] = (byte)type;
            // The element count is stored as 16 bits; 300 elements gives 0x01, 0x2C.
            data[4] = (byte)(value.length >> 8);
            data[5] = (byte)value.length;
            staticInit.append(Msg.toHexString(data, ", ") + "," + Msg.eol);
          } else {
            // Static variable not explicitly initialized to a value.
            // Initialize to 0.
            switch (field.size()) {
              case 1:
                staticInit.append("0,");
                break;
              case 2:
                staticInit.append("0, 0,");
                break;
              case 4:
                staticInit.append("0, 0, 0, 0,");
                break;
              default:
                throw new InternalError();
            } // switch
            staticInit.append("\t/* " + field.getName() + " @ "
                + Msg.toHexString((short)field.getRelocAddr()) + " */" + Msg.eol);
          } // if
        }
        // while

        // Now write all the methods.
        methodEnum = jcc.methodElements();
        while (methodEnum.hasMoreElements()) {
          JCMethod jcm = (JCMethod)methodEnum.nextElement();

          // A method name found in the map becomes a #define of its decimal ROM address.
          mapEntry = getMapEntry(jcm.getName());
          if (mapEntry != null) {
            defineList.append("#define " + mapEntry + " " + jcm.getRelocAddr() + "\t"
                + "/* " + jcm.getName() + " */" + Msg.eol);
          }
          rom.append(Msg.eol + "/* method@" + Msg.toHexString((short)jcm.getRelocAddr())
              + ": " + Modifier.toString(jcm.getAttributes()) + " " + jcm.getName()
              + " */" + Msg.eol);

          byte[] methodHeader;
          methodHeader = jcm.getMethodHeader();
          // The header is written for every method, and abstract methods end after it.
          rom.append(Msg.toHexString(methodHeader, ", ") + ", " + Msg.eol);

          if (Modifier.isAbstract(jcm.getAttributes()))
            continue;
          if (Modifier.isNative(jcm.getAttributes())) {
            // Writes the method's own 16-bit address, filling the two bytes pass1 added for
            // natives.
            int relocAddr = jcm.getRelocAddr();
            rom.append(Msg.toHexString((byte)(relocAddr >> 8)) + ", "
                + Msg.toHexString((byte)relocAddr) + ", " + Msg.eol);
            continue;
          } // if

          // Write the method body, then collect its exception table
          Enumeration statementEnum = jcm.statementElements();
          // Each statement is followed by ", " and a line break; format(Statement) writes nothing
          // for one without an instruction.
          while (statementEnum.hasMoreElements()) {
            Statement statement = (Statement)statementEnum.nextElement();
            format(statement);
            rom.append(", " + Msg.eol);

          }
          // Each entry holds start offset, active length, handler offset and catch index; an
          // outermost handler sets the top bit of the length, so 0x0012 becomes 0x8012.
          ExceptionTable et = jcm.getExceptionTable();
          if (et != null) {
            Enumeration etEnum = et.elements();
            while (etEnum.hasMoreElements()) {
              ExceptionTableEntry entry = (ExceptionTableEntry)etEnum.nextElement();
              exceptionTable.append("{ ");
              exceptionTable.append(Msg.toHexString((short)entry.getStartOffset()) + ", ");
              int activeLength = entry.getActiveLength();
              if (entry.isOuterMost())
                activeLength |= 0x8000;
              exceptionTable.append(Msg.toHexString((short)activeLength) + ", ");
              exceptionTable.append(Msg.toHexString((short)entry.getHandlerOffset())
                  + ", ");
              exceptionTable.append(Msg.toHexString((short)entry.getCatchIndex()) + ", ");
              exceptionTable.append(" }," + Msg.eol);
              nExceptionEntries++;
            } // while
          } // if
        } // while
      } // while

      // Runs even for suppressed packages, whose component then holds no added classes.
      byte[] contents = exportComp.toByteArray();
      exportComponent.append("/* " + jcp.getName() + " */" + Msg.eol);
      for (int i = 0; i < contents.length; i++) {
        exportComponent.append(Msg.toHexString(contents[i]) + ", ");
        // Breaks the line after every eighth byte.
        if (i % 8 == 7)
          exportComponent.append(Msg.eol);
      } // for
      exportComponent.append(Msg.eol);
      // Gives the next package record its offset into the combined export component.
      exportComponentLength += contents.length;
    } // while

  } // pass2 ()

  /**
   * Statements without an instruction contribute no text.
   */
  protected void format(Statement statement) {
    if (statement.getInstruction() == null)
      return;

    format(statement.getInstruction());
  } // format ()

  /**
   * Writes the mnemonic in upper case with an underscore prefix, so "sload" becomes "_SLOAD",
   * followed by each operand with a leading comma.
   */
  protected void format(Instruction instruction) {
    rom.append("_" + instruction.getMnemonic().toUpperCase());
    Enumeration operands = instruction.operandElements();
    while (operands.hasMoreElements())
      format((Operand)operands.nextElement());
  } // format ()

  /**
   * Operand types 8 and 7 are resolved through Info and dispatched on the resolved type; any other
   * operand is written as its own value, split by size.
   */
  protected void format(Operand operand) {
    if (operand.getType() == 8) {
      Info info = operand.resolve();
      switch (info.getType()) {
        case 1:
        case 4:
        case 6: {
          // These resolved types are written as the target's 16-bit address through HIGH and LOW.
          int classTokenAddr = info.resolve().getRelocAddr();
          rom.append(", HIGH(" + Msg.toHexString((short)classTokenAddr) + "), LOW("
              + Msg.toHexString((short)classTokenAddr) + ")");
          break;
        }
        case 2: {
          // field reference
          Field field = (Field)info.resolve();
          JCClass parentClass = field.getParentClass();
          int instanceBase = parentClass.getInstanceBase();
          // The value is the field token offset by the parent class's instance base and is written
          // as two bytes; token 2 with base 5 gives 0x00, 0x07.
          int value = field.getFieldIdentifier().getFieldToken() + instanceBase;
          rom.append(", " + Msg.toHexString((byte)(value >> 8)) + ", "
              + Msg.toHexString((byte)value));
          break;
        }
        case 3: {
          // method reference
          JCMethod jcm = (JCMethod)info.resolve();
          int methodToken = jcm.getMethodIdentifier().getMethodToken();
          int params = jcm.getParams();
          // Two bytes are written: the parameter count first, then the method token.
          rom.append(", " + Msg.toHexString((byte)params));
          rom.append(", " + Msg.toHexString((byte)methodToken));
          break;
        }
        case 5: {
          int classTokenAddr = info.resolve().getRelocAddr();
          rom.append(", HIGH(" + Msg.toHexString((short)classTokenAddr) + "), LOW("
              + Msg.toHexString((short)classTokenAddr) + ")");
          break;
        }
        default:
          throw new InternalError();
      } // switch
    } else if (operand.getType() == 7) {
      Info info = operand.resolve();
      switch (info.getType()) {
        case 2: {
          // field reference
          Field field = (Field)info.resolve();
          JCClass parentClass = field.getParentClass();
          int instanceBase = parentClass.getInstanceBase();
          int value = field.getFieldIdentifier().getFieldToken() + instanceBase;
          // The same token-plus-base value, written as one byte.
          rom.append(", " + Msg.toHexString((byte)value));
          break;
        }
        default:
          throw new InternalError();
      } // switch
    } else if (operand.size() == 1)
      rom.append(", " + operand.getValue());
    else if (operand.size() == 2) {
      rom.append(", " + ((operand.getValue() >> 8) & 0xff) + ", "
          + (operand.getValue() & 0xff));
    } else if (operand.size() == 4) {
      rom.append(", " + ((operand.getValue() >> 24) & 0xff) + ", "
          + ((operand.getValue() >> 16) & 0xff));
      rom.append(", " + ((operand.getValue() >> 8) & 0xff) + ", "
          + (operand.getValue() & 0xff));
    } // if
  } // format ()

  /**
   * Valid only after format; the stream is flushed but not closed, so the caller keeps ownership
   * of it.
   */
  @Override
  public void write(OutputStream out) {
    PrintWriter writer = new PrintWriter(out);

    // With __MASK_HEADER__ defined, the output is only the #define list; otherwise it is the data
    // arrays.
    writer.println("#ifdef __MASK_HEADER__" + Msg.eol);
    writer.println(defineList.toString());

    writer.println("#else" + Msg.eol);
    writer.println(preamble.toString());

    writer.println("const unsigned char rommask[] = {");
    writer.println(rom.toString() + "};");
    writer.println("const unsigned short romsize = sizeof rommask;" + Msg.eol);
    // With no entries, a single NULL element is written so the array is not empty.
    if (nExceptionEntries == 0) {
      writer.println("const struct exception exceptiontable[] = { NULL };");
    } else {
      writer.println("const struct exception exceptiontable[] = {");
      writer.println(exceptionTable.toString() + "};");
    } // if
    writer.println("const unsigned short exceptiontablesize = "
        + "sizeof exceptiontable / sizeof (struct exception);" + Msg.eol);
    // The size comes from the pass1 counter; base 0x8000 and a counter of 0x8024 give 36.
    writer.println("const unsigned short staticfieldsize = " + (relocFieldPc - m_e2Base)
        + ";" + Msg.eol);
    writer.println("const unsigned char staticinit[] = {");
    // An empty buffer gets a NULL element, and the same holds for applets below.
    if (staticInit.length() == 0)
      writer.println(" NULL ");
    else
      writer.print(staticInit.toString());
    writer.println("};");
    writer.println("const struct applet applets[] = {");
    if (applets.length() == 0)
      writer.println(" NULL ");
    else
      writer.print(applets.toString());
    writer.println("};" + Msg.eol + "const unsigned short napplets = (sizeof applets / sizeof (struct applet));" + Msg.eol);
    // Package records and export component bytes are emitted only when POST_ISSUANCE_INSTALL is
    // defined.
    writer.println("#ifdef POST_ISSUANCE_INSTALL");

    writer.println("const struct package packages[] = {");
    writer.print(packages.toString());
    writer.println("};" + Msg.eol + "const unsigned short npackages = (sizeof packages / sizeof (struct package));" + Msg.eol);
    writer.println("const unsigned char exportComponent[] = {");
    writer.print(exportComponent.toString());
    writer.println("};");
    writer.println("const unsigned short exportComponentSize = sizeof exportComponent;" + Msg.eol);
    writer.println("#endif /* __POST_ISSUANCE_INSTALL__ */");
    writer.println("#endif /* __MASK_HEADER__ */" + Msg.eol);
    writer.flush();
  } // write ()

} // Cref211OutputFormatter
