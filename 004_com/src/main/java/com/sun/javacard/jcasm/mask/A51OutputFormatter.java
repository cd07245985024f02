/*
 * Turns a RomMask into assembler source text for an A51-style assembler, using ROMBASE and E2BASE
 * from the map to place the code and static field segments. The constructor starts one
 * StringBuffer per output section, and each buffer begins with its RSEG line and public label.
 * format runs pass1, which assigns ROM offsets to classes and methods and static-area offsets to
 * fields, then pass2, which reads those offsets while it writes the package, applet, class,
 * bytecode, exception and export tables. write then prints the buffers in a fixed order and
 * appends a length symbol after several of them. relocPc and relocFieldPc are never reset, so a
 * second call to format continues from where the last one stopped.
 */
package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.ExceptionTableEntry;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.FieldDescriptor;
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

public class A51OutputFormatter extends OutputFormatter
{
    protected StringBuffer preamble;
    protected StringBuffer rom;
    protected StringBuffer staticFields;
    protected StringBuffer staticInit;
    protected StringBuffer applets;
    protected StringBuffer packages;
    protected StringBuffer exceptionTable;
    protected StringBuffer exportComponent;
    /**
     * Running total of export component bytes written for earlier packages; each package table row
     * records it before that package's bytes are added, so it is the package's offset into
     * EXPORT_COMPONENT.
     */
    protected int exportComponentLength;
    protected int nExceptionEntries;
    /**
     * Collects #define lines that map map-file names to absolute decimal addresses of classes,
     * static fields and methods.
     */
    protected StringBuffer defineList;
    /**
     * Gives each package the index that its applet table rows refer to.
     */
    protected PackageDirectory packageDirectory;
    
    /**
     * Next free offset in the ROM image, relative to romBase; pass1 advances it by class and
     * method sizes.
     */
    private int relocPc;
    /**
     * Next free offset in the static field area, relative to e2Base; its final value becomes the
     * DS size that write emits.
     */
    private int relocFieldPc;
    private int romBase;
    private int e2Base;

    public A51OutputFormatter(BufferedReader mapReader) throws IOException
    {
	super(mapReader);
	// Defaults are kept when the map has no entry; each field is assigned only after a successful
	// Integer.decode, so a bad value also leaves the default in place.
	romBase = 0x0000;
	e2Base = 0x8100;
	try {
	    String mapEntry = getMapEntry("ROMBASE");
	    if (mapEntry != null)
		romBase = Integer.decode(mapEntry).intValue();
	} catch (NumberFormatException e) {
	    Msg.error("cref.0", null);
	}

	try {
	    String mapEntry = getMapEntry("E2BASE");
	    if (mapEntry != null)
		e2Base = Integer.decode(mapEntry).intValue();
	} catch (NumberFormatException e) {
	    Msg.error("cref.1", null);
	}

	// BYTECODE and STATICFIELDS are placed at absolute addresses, e.g. e2Base 0x8100 gives "AT
	// 8100H"; the other segments are left for the assembler to place.
	preamble = new StringBuffer();
	preamble.append("$SAVE" + Msg.eol);
	preamble.append("$NOLIST" + Msg.eol);
	preamble.append("$INCLUDE (opcode.inc)" + Msg.eol);
	preamble.append("$INCLUDE (mask.inc)" + Msg.eol);
	preamble.append("$RESTORE" + Msg.eol + Msg.eol);
	preamble.append("BYTECODE     SEGMENT CODE  AT " + 
			Integer.toHexString(romBase) + "H" + Msg.eol);
	preamble.append("STATICFIELDS SEGMENT XDATA AT " + 
			Integer.toHexString(e2Base) + "H" + Msg.eol);
	preamble.append("STATICINIT   SEGMENT CODE" + Msg.eol);
	preamble.append("EXCEPTIONTBL SEGMENT CODE" + Msg.eol);
	preamble.append("PACKAGETBL   SEGMENT CODE" + Msg.eol);
	preamble.append("APPLETTBL    SEGMENT CODE" + Msg.eol);
	preamble.append("EXPORTCOMP   SEGMENT CODE" + Msg.eol);

	rom = new StringBuffer();
	rom.append("RSEG BYTECODE" + Msg.eol);
	rom.append("PUBLIC ROM_MASK" + Msg.eol);
	rom.append("ROM_MASK:" + Msg.eol);

	staticFields = new StringBuffer();
	staticFields.append("RSEG STATICFIELDS" + Msg.eol);
	staticFields.append("PUBLIC STATIC_FIELDS" + Msg.eol);
	staticFields.append("STATIC_FIELDS:" + Msg.eol);

	staticInit = new StringBuffer();
	staticInit.append("RSEG STATICINIT" + Msg.eol);
	staticInit.append("PUBLIC STATIC_INIT" + Msg.eol);
	staticInit.append("STATIC_INIT:" + Msg.eol);

	applets = new StringBuffer();
	applets.append("RSEG APPLETTBL" + Msg.eol);
	applets.append("PUBLIC APPLET_TABLE" + Msg.eol);
	applets.append("APPLET_TABLE:" + Msg.eol);

	packages = new StringBuffer();
	packages.append("RSEG PACKAGETBL" + Msg.eol);
	packages.append("PUBLIC PACKAGE_TABLE" + Msg.eol);
	packages.append("PACKAGE_TABLE:" + Msg.eol);

	exceptionTable = new StringBuffer();
	exceptionTable.append("RSEG EXCEPTIONTBL" + Msg.eol);
	exceptionTable.append("PUBLIC EXCEPTION_TABLE" + Msg.eol);
	exceptionTable.append("EXCEPTION_TABLE:" + Msg.eol);

	exportComponent = new StringBuffer();
	exportComponent.append("RSEG EXPORTCOMP" + Msg.eol);
	exportComponent.append("PUBLIC EXPORT_COMPONENT" + Msg.eol);
	exportComponent.append("EXPORT_COMPONENT:" + Msg.eol);

	defineList = new StringBuffer();
	packageDirectory = new PackageDirectory();
    }

    /**
     * The order is required because pass2 reads relocation addresses that only pass1 sets.
     */
    public void format(RomMask rm)
    {
	// Allocate relocation addresses
	pass1(rm);

	// Generate the output
	pass2(rm);
    }

    /**
     * Lays out the ROM per class, in enumeration order: the class record first, then each of its
     * non-native methods. Interfaces take only their class size. Static final primitive fields
     * take no space. Each other static field gets a slot and a matching STATIC_INIT line that
     * emits exactly fld.size() bytes, so STATIC_INIT mirrors the static area byte for byte.
     */
    protected void pass1(RomMask rm)
    {
	for (Enumeration e1 = rm.packageElements(); e1.hasMoreElements();) {
	    JCPackage jcp = (JCPackage)e1.nextElement();
	    for (Enumeration e2 = jcp.classElements(); e2.hasMoreElements();) {
		JCClass jcc = (JCClass)e2.nextElement();
		jcc.relocate(relocPc);
		relocPc += jcc.size();
		// Interfaces have no fields or method bodies to place.
		if (Modifier.isInterface(jcc.getAttributes())) continue;
		for (Enumeration e3 = jcc.fieldElements(); 
		     e3.hasMoreElements();) {
		    Field fld = (Field)e3.nextElement();
		    if (Modifier.isStatic(fld.getAttributes())) {
			FieldDescriptor fd = fld.getDescriptor();
			// Static final primitive fields are constants, so they get no slot and no init line.
			if (Modifier.isFinal(fld.getAttributes()) &&
			    fd.isPrimitive())
			    continue;
			fld.relocate(relocFieldPc);
			relocFieldPc += fld.size();
			StaticFieldInitializer sfi = 
			    fld.getFieldInitializer();
			// Four-byte values are written as two words, high half first; e.g. 0x12345678 gives
			// "DW 1234h, 5678h". Any size other than 1, 2 or 4 is treated as an internal error.
			if (sfi != null && sfi.isPrimitive()) {
			    int val = sfi.getPrimitiveData();
			    switch (fld.size()) {
			    case 1:
				staticInit.append("DB " + byteHexString(val));
				break;
			    case 2:
				staticInit.append("DW " + shortHexString(val));
				break;
			    case 4:
				staticInit.append("DW " + 
						  shortHexString(val >> 16) + 
						  ", ");
				staticInit.append(shortHexString(val));
				break;
			    default:
				throw new InternalError();
			    }
			}
			else {
			    // Fields without a primitive initializer still need zero bytes of the same size,
			    // so later fields keep their offsets.
			    switch (fld.size()) {
			    case 1:
				staticInit.append("DB 00h");
				break;
			    case 2:
				staticInit.append("DW 0000h");
				break;
			    case 4:
				staticInit.append("DW 0000h, 0000h");
				break;
			    default:
				throw new InternalError();
			    }
			}
			staticInit.append("\t; " + fld.getName() + Msg.eol);
		    }
		}
		for (Enumeration e3 = jcc.methodElements();
		     e3.hasMoreElements();) {
		    JCMethod mth = (JCMethod)e3.nextElement();
		    // Native methods get address 0 and no ROM space; pass2 also skips them when it emits
		    // bodies.
		    if (Modifier.isNative(mth.getAttributes())) {
			mth.relocate(0);
			continue;
		    }
		    mth.relocate(relocPc);
		    relocPc += mth.size();
		}
	    }
	}
    }

    /**
     * Walks packages and classes in the same order as pass1, so the offsets shown in the comments
     * and tables match the layout. For each package it adds a package row, its applet rows, and
     * then each class's record, tables, #defines, method headers and bodies and exception entries;
     * the package's export component bytes come last.
     */
    protected void pass2(RomMask rm)
    {
	for (Enumeration e1 = rm.packageElements(); e1.hasMoreElements();) {
	    JCPackage jcp = (JCPackage)e1.nextElement();
	    ExportComponent ecomp = new ExportComponent(jcp);
	    PackageIdentifier pid = jcp.getIdentifier();

	    // Must come before indexOf is used for the applet rows.
	    packageDirectory.addPackage(pid);

	    // Generate the package table

	    byte aid[] = pid.getAid().toByteArray();
	    // Row layout: AID length, AID bytes, then major and minor version and export offset in
	    // decimal; e.g. a 5-byte AID starts "DB 5, ".
	    packages.append("DB " + aid.length + ", ");
	    for (int i = 0; i < aid.length; i++) {
		packages.append(byteHexString(aid[i]) + ", ");
	    }
	    packages.append(pid.getMajorVersion() + ", " + 
	    		    pid.getMinorVersion() + ", " +
	    		    exportComponentLength + Msg.eol);

	    // Generate applet table for this package

	    for (Enumeration e = jcp.appletElements();
		 e.hasMoreElements();) {
		AppletDeclarator appd = (AppletDeclarator)e.nextElement();
		aid = appd.getAid().toByteArray();
		int offset = appd.resolve().getRelocAddr();
		// Applet row: package index, AID length, AID bytes, then the absolute address of the
		// resolved entry (relocation offset plus romBase).
		applets.append("DB " + packageDirectory.indexOf(pid) + 
			       ", " + aid.length + ", ");
		for (int i = 0; i < aid.length; i++)
		    applets.append(byteHexString(aid[i]) + ", ");
		applets.append(shortHexString(offset + romBase) + Msg.eol);
	    }

	    // Generate the ROM area and the export components

	    for (Enumeration e2 = jcp.classElements();
		 e2.hasMoreElements();) {
		JCClass jcc = (JCClass)e2.nextElement();

		ecomp.add(jcc);
		// The comment shows the relative offset, while the #define below adds romBase and prints
		// in decimal; e.g. offset 0x40 with romBase 0 gives "#define NAME 64".
		rom.append(Msg.eol + "; class@" + 
			   shortHexString(jcc.getRelocAddr()) + ": " + 
			   Modifier.toString(jcc.getAttributes()) + " " + 
			   jcc.getName() + Msg.eol);
		String mapString = getMapEntry(jcc.getName());
		if (mapString != null) {
		    StringBuffer sb = new StringBuffer();
		    sb.append("#define " + mapString + " "); 
		    sb.append((jcc.getRelocAddr() + romBase) + "\t"); 
		    sb.append("/* " + jcc.getName() + " */");
		    defineList.append(sb.toString() + Msg.eol);
		}

		// Bit 0x80 marks an interface and 0x40 a shareable class; the low nibble holds an
		// interface count, so only 4 bits of that count survive.
		int flags = 0;

		// shareable flag
		if (jcc.isShareable())
		    flags |= 0x40;

		if (Modifier.isInterface(jcc.getAttributes())) {
		    // interface flag
		    flags |= 0x80;
		    int nifs = jcc.superInterfaceVector.size();
		    // E.g. a shareable interface with 2 superinterfaces gives 0x80|0x40|2 = 0xC2, written
		    // "0c2h", followed by a two-byte address for each superinterface.
		    rom.append("DB " + byteHexString(flags | (nifs & 0xF)) + ", ");
		    for (Enumeration e3 = jcc.superInterfaceVector.elements();
			 e3.hasMoreElements();) {
			SuperInterface ifc = (SuperInterface)e3.nextElement();
			int offset = ifc.resolve().getRelocAddr();
			rom.append("HIGH(" + shortHexString(offset + romBase) + "), ");
			rom.append("LOW(" + shortHexString(offset + romBase) + "), ");
			rom.append(Msg.eol);
			// Starts the next superinterface address on its own DB line; after the last one the
			// class record ends, because interfaces have no method tables or bodies.
			if (e3.hasMoreElements())
			    rom.append("DB ");
		    }
		    continue;
		}
		// & binds tighter than |, so this is flags | (count & 0xF), the same as the interface
		// case.
		rom.append("DB " + 
			   byteHexString(flags | 
					 jcc.interfaceVector.size() & 0xF) + ", ");

		JCClass superClass = jcc.getSuperClass();
		// 0xFFFF marks a class that has no superclass.
		if (superClass == null) {
		    rom.append(byteHexString(0xFF) + ", "); // High byte of super
		    rom.append(byteHexString(0xFF) + ", "); // Low byte of super
		}
		else {
		    int offset = superClass.getRelocAddr();
		    rom.append("HIGH(" + 
			       shortHexString(offset + romBase) + "), ");
		    rom.append("LOW(" + 
			       shortHexString(offset + romBase) + "), ");
		}
		// The instance size adds up this class and every ancestor, but only the low 8 bits are
		// emitted.
		int instanceSize = 0;
		for (JCClass cl = jcc; cl != null; cl = cl.getSuperClass()) {
		    instanceSize += cl.getInstanceSize();
		}
		rom.append(byteHexString(instanceSize) + ", ");
		rom.append(byteHexString(jcc.getFirstReferenceToken()) + 
			   ", ");
		rom.append(byteHexString(jcc.getReferenceCount()) + ", ");
		rom.append(byteHexString(jcc.publicMethodTable.getBase()) + 
			   ", ");
		rom.append(byteHexString(jcc.publicMethodTable.getCount()) + 
			   ", ");
		rom.append(byteHexString(jcc.packageMethodTable.getBase()) + 
			   ", ");
		rom.append(byteHexString(jcc.packageMethodTable.getCount()) + 
			   ", ");
		rom.append(Msg.eol);
		// Each entry in the public and package method tables is the method's absolute address, as
		// HIGH and LOW bytes.
		for (Enumeration e3 = jcc.publicMethodTable.elements();
		     e3.hasMoreElements();) {
		    JCMethod mth = (JCMethod)e3.nextElement();
		    int offset = mth.getRelocAddr();
		    rom.append("DB HIGH(" + shortHexString(offset + romBase) + "), ");
		    rom.append("LOW(" + 
			       shortHexString(offset + romBase) + 
			       "),\t\t; " + 
			       mth.getName() + Msg.eol);
		}

		for (Enumeration e3 = jcc.packageMethodTable.elements();
		     e3.hasMoreElements();) {
		    JCMethod mth = (JCMethod)e3.nextElement();
		    int offset = mth.getRelocAddr();
		    rom.append("DB HIGH(" + shortHexString(offset + romBase) + "), ");
		    rom.append("LOW(" + 
			       shortHexString(offset + romBase) + 
			       "),\t\t; " + 
			       mth.getName() + Msg.eol);
		}

		// The first two bytes of each interface table are replaced with the resolved interface's
		// absolute address, and the remaining bytes are appended as decimal numbers.
		for (Enumeration e3 = jcc.interfaceVector.elements();
		     e3.hasMoreElements();) {
		    InterfaceTable itbl = (InterfaceTable)e3.nextElement();
		    byte barray[] = itbl.toByteArray();
		    int offset = itbl.resolve().getRelocAddr();
		    rom.append("DB HIGH(" + shortHexString(offset + romBase) + "), ");
		    rom.append("LOW(" + 
			       shortHexString(offset + romBase) + "), ");
		    for (int j = 2; j < barray.length; j++) {
			rom.append(barray[j] + ", ");
		    }
		    rom.append(Msg.eol);
		}
		// Only static non-final fields get a #define, based on e2Base, because these are the ones
		// that live in the static area.
		for (Enumeration e3 = jcc.fieldElements();
		     e3.hasMoreElements();) {
		    Field f = (Field)e3.nextElement();
		    int attributes = f.getAttributes();
		    if (Modifier.isStatic(attributes) &&
			!Modifier.isFinal(attributes)) {
			mapString = getMapEntry(f.getName());
			if (mapString != null) {
			    StringBuffer sb = new StringBuffer();
			    sb.append("#define " + mapString + " "); 
			    sb.append((f.getRelocAddr() + e2Base) + "\t"); 
			    sb.append("/* " + f.getName() + " */");
			    defineList.append(sb.toString() + Msg.eol);
			}
		    }
		}

		// Native methods have no body in ROM. Every other method gets a header, and abstract
		// methods stop after the header.
		for (Enumeration e3 = jcc.methodElements();
		     e3.hasMoreElements();) {
		    JCMethod mth = (JCMethod)e3.nextElement();
		    if (Modifier.isNative(mth.getAttributes())) {
			continue;
		    }
		    mapString = getMapEntry(mth.getName());
		    if (mapString != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("#define " + mapString + " "); 
			sb.append((mth.getRelocAddr() + romBase) + "\t"); 
			sb.append("/* " + mth.getName() + " */");
			defineList.append(sb.toString() + Msg.eol);
		    }
		    rom.append(Msg.eol + "; method@" + 
			       shortHexString(mth.getRelocAddr()) + ": " + 
			       Modifier.toString(mth.getAttributes()) + " " + 
			       mth.getName() + Msg.eol);
		    byte barray[] = mth.getMethodHeader();
		    rom.append("DB ");
		    for (int i = 0; i < barray.length; i++) {
			rom.append(byteHexString(barray[i] & 0xFF) + ", ");
		    }
		    rom.append(Msg.eol);
		    if (Modifier.isAbstract(mth.getAttributes())) {
			continue;
		    }
		    // Each statement takes one line ending in ", "; a statement with no instruction adds
		    // only that separator.
		    for (Enumeration e4 = mth.statementElements();
			 e4.hasMoreElements();) {
			Statement s = (Statement)e4.nextElement();
			format(s);
			rom.append(", " + Msg.eol);
		    }
		    ExceptionTable et = mth.getExceptionTable();
		    if (et == null) continue;

		    for (Enumeration e4 = et.elements(); 
			 e4.hasMoreElements();) {
			ExceptionTableEntry ete = 
			    (ExceptionTableEntry)e4.nextElement();
			// Entry layout: start, active length, handler, catch index. Start and handler get
			// romBase added, and bit 15 of the length marks the outermost handler; e.g. length
			// 0x20 gives "8020h".
			exceptionTable.append("{ ");
			exceptionTable.append(shortHexString(ete.getStartOffset() + romBase) + ", ");
			int activeLength = ete.getActiveLength();
			if (ete.isOuterMost())
			    activeLength |= 0x8000;
			exceptionTable.append(shortHexString(activeLength) + ", ");
			exceptionTable.append(shortHexString(ete.getHandlerOffset() + romBase) + ", ");
			exceptionTable.append(shortHexString(ete.getCatchIndex()) + ", ");
			exceptionTable.append(" }," + Msg.eol);
			nExceptionEntries ++;
		    }
		}
	    }

	    // Writes 8 bytes per DB line; e.g. 10 bytes give one full line, then "DB " with the last
	    // 2.
	    byte cbytes[] = ecomp.toByteArray();
	    exportComponent.append("; " + jcp.getName() + Msg.eol + "DB ");
	    for (int i = 0; i < cbytes.length; i++) {
		exportComponent.append(byteHexString(cbytes[i]) + ", ");
		if ((i % 8) == 7) {
		    exportComponent.append(Msg.eol);
		    if (i + 1 < cbytes.length)
			exportComponent.append("DB ");
		}
	    }
	    exportComponent.append(Msg.eol);
	    exportComponentLength += cbytes.length;
	}
    }

    /**
     * Statements without an instruction produce no bytes.
     */
    protected void format(Statement instr)
    {
	if (instr.getInstruction() == null) return;
	format(instr.getInstruction());
    }

    protected void format(Instruction instr)
    {
	// The opcode is written as a symbol, e.g. mnemonic "sload" becomes "DB _SLOAD", and each
	// operand then appends its own ", " items.
	rom.append("DB _" + instr.getMnemonic().toUpperCase());
	for (Enumeration e = instr.operandElements(); e.hasMoreElements();) {
	    format((Operand)e.nextElement());
	}
    }

    /**
     * Type 8 operands become two bytes chosen by the resolved info type, and type 7 operands
     * become a one-byte field token. Other operands are literals of 1, 2 or 4 bytes, written high
     * byte first in decimal; any other size appends nothing.
     */
    protected void format(Operand oprnd)
    {
	if (oprnd.getType() == 8) {
	    Info info = oprnd.resolve();
	    switch (info.getType()) {
	    // These info types resolve to a ROM item and are written as its absolute address.
	    case 1:
	    case 4:
	    case 6:
		{
		    int offset = info.resolve().getRelocAddr();
		    rom.append(", HIGH(" + shortHexString(offset + romBase) + "), LOW(" + shortHexString(offset + romBase) + ")");
		}
		break;
	    // Writes the field token plus the parent class's instance base as two bytes; e.g. token 3
	    // with base 10 gives "00h, 0dh".
	    case 2:
		{
		    Field f = (Field)info.resolve();
		    JCClass c = f.getParentClass();
		    int instanceBase = c.getInstanceBase();
		    int fieldToken = f.getFieldIdentifier().getFieldToken() + 
			instanceBase;
		    rom.append(", " + 
			       byteHexString(fieldToken >> 8) + ", " + 
			       byteHexString(fieldToken & 0xFF));
		}
		break;
	    // Static fields are addressed from e2Base rather than romBase.
	    case 5:
		{
		    int offset = info.resolve().getRelocAddr();
		    rom.append(", HIGH(" + shortHexString(offset + e2Base) + 
			       "), LOW(" + shortHexString(offset + e2Base) + 
			       ")");
		}
		break;
	    // Writes the parameter count, then the method token.
	    case 3:
		{
		    JCMethod m = (JCMethod)info.resolve();
		    int methodToken = m.getMethodIdentifier().getMethodToken();
		    int params = m.getParams();
		    rom.append(", " + byteHexString(params) + 
			       ", " + byteHexString(methodToken));
		}
		break;
	    default:
		throw new InternalError();
	    }
	}
	else if (oprnd.getType() == 7){
	    Info info = oprnd.resolve();
	    switch (info.getType()) {
	    case 2:
		{
		    Field f = (Field)info.resolve();
		    JCClass c = f.getParentClass();
		    int instanceBase = c.getInstanceBase();
		    int fieldToken = f.getFieldIdentifier().getFieldToken() + 
			instanceBase;
		    rom.append(", " +  byteHexString(fieldToken));
		}
		break;
	    default:
		throw new InternalError();
	    }
	}
	else if (oprnd.size() == 1) {
	    rom.append(", " + oprnd.getValue());
	}
	else if (oprnd.size() == 2) {
	    // E.g. the value 0x1234 is written as "18, 52".
	    rom.append(", " + ((oprnd.getValue() >> 8) & 0xFF) + 
		       ", " + (oprnd.getValue() & 0xFF));
	}
	else if (oprnd.size() == 4) {
	    rom.append(", " + ((oprnd.getValue() >> 24) & 0xFF) + 
		       ", " + ((oprnd.getValue() >> 16) & 0xFF));
	    rom.append(", " + ((oprnd.getValue() >> 8) & 0xFF) + 
		       ", " + (oprnd.getValue() & 0xFF));
	}
    }

    /**
     * Each length symbol uses $ right after its section label, so each section must be printed
     * directly after the one before it. The package table and export component are only assembled
     * when POST_ISSUANCE_INSTALL is 1. The stream is flushed but left open.
     */
    public void write(OutputStream out)
    {
	PrintWriter pw = new PrintWriter(out);
	pw.println(preamble.toString());
	pw.println(rom.toString());
	pw.println(exceptionTable.toString());
	pw.println("EXTBL_LENGTH EQU $ - EXCEPTION_TABLE" + Msg.eol);
	pw.print(staticFields.toString());
	pw.println("DS " + relocFieldPc + Msg.eol);
	pw.println(staticInit.toString());
	pw.println("STATIC_INIT_LENGTH EQU $ - STATIC_INIT" + Msg.eol);
	pw.println(applets.toString());
	pw.println("APPLET_TBL_LENGTH EQU $ - APPLET_TABLE" + Msg.eol);
	pw.println("$IF (POST_ISSUANCE_INSTALL = 1)");
	pw.print(packages.toString());
	pw.println("PACKAGE_TBL_LENGTH EQU $ - PACKAGE_TABLE" + Msg.eol);
	pw.print(exportComponent.toString());
	pw.println("EXPORT_COMP_LENGTH EQU $ - EXPORT_COMPONENT" + Msg.eol);
	pw.println("$ENDIF\t;POST_ISSUANCE_INSTALL");
	pw.flush();
    }

    /**
     * Keeps the low 8 bits and adds a leading 0 when the hex text is a single digit or starts with
     * a letter, so the assembler reads it as a number; e.g. 5 gives "05h", 0xAB gives "0abh" and
     * 0x3C gives "3ch".
     */
    private String byteHexString(int b)
    {
	StringBuffer sb = new StringBuffer();
	sb.append(Integer.toHexString(b & 0xFF) + "h");
	if (sb.length() == 2)
	    sb.insert(0, '0');
	else {
	    switch (sb.charAt(0)) {
	    case 'a':
	    case 'b':
	    case 'c':
	    case 'd':
	    case 'e':
	    case 'f':
		sb.insert(0, '0');
	    }
	}
	return sb.toString();
    }

    /**
     * Keeps the low 16 bits and adds a 0 only when the text starts with a letter; e.g. 0xC000
     * gives "0c000h" and 5 gives "5h".
     */
    private String shortHexString(int s)
    {
	StringBuffer sb = new StringBuffer();
	sb.append(Integer.toHexString(s & 0xFFFF) + "h");
	switch (sb.charAt(0)) {
	case 'a':
	case 'b':
	case 'c':
	case 'd':
	case 'e':
	case 'f':
	    sb.insert(0, '0');
	}
	return sb.toString();
    }
}
