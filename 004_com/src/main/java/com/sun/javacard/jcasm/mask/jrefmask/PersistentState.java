/*
 * Builds the persistent-memory image of a ROM mask from the mask's packages in two passes and
 * writes the resulting tables to a stream. The constructor reads ROMSIZE and NOEXPORTCOMPONENT
 * from the mapping table. formatPS then creates the symbol table and runs pass1, which relocates
 * classes, methods and E2-resident static fields and assigns native tokens. pass2 runs only if no
 * errors have been counted; it copies class and method bytes to ROM, writes static field images to
 * E2 through outputE2, and appends export components after the exception tables. write emits every
 * table in a fixed order and needs formatPS to have run first, because maskSymbols is only created
 * in initializeSymbolTable.
 */
package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.FieldDescriptor;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;
import com.sun.javacard.jcasm.StaticFieldInitializer;
import com.sun.javacard.jcasm.cap.ExportComponent;
import com.sun.javacard.jcasm.mask.PackageDirectory;
import com.sun.javacard.jcasm.mask.RomMask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

class PersistentState {  
    CardMemory cardMemoryInfo;
    ObjectTable objectInfo;
    TransactionBuffer transactionBufferInfo;
    AppletTable maskAppletInfo;
    ExceptionInfo maskExceptionInfo;
    SymbolTable maskSymbols;  // symbol table for Mask
    /**
     * Static, so it is shared by all instances; pass1 resets it to 0 and increments it once per
     * native method, numbering tokens 0, 1, 2 and so on in package, class, method enumeration
     * order.
     */
    static short nativeToken;
    /**
     * Package names from NOEXPORTCOMPONENT whose classes are kept out of their export component in
     * pass2; the component itself is still created and written.
     */
    Vector<String> suppressionVector;
    /**
     * One ExportComponent per package in pass2 order; formatExportOutput appends them to ROM in
     * this order.
     */
    Vector<ExportComponent> exportVector;
    protected PackageDirectory packageDirectory; 
   
    /**
     * Each initialized static array in E2 starts with this many header bytes: a leading byte, the
     * package index byte, the two-byte array class address and the two-byte element count, all
     * filled in by outputE2; pass1 reserves the same size so addresses line up.
     */
    private static final int ARRAY_HEADER_SIZE = 6;
    private Properties mappingTable;

    /**
     * ROMSIZE is parsed with Integer.decode, so hex ("0x4000", "#4000"), octal ("040000") and
     * decimal forms are accepted. A malformed value logs jref.3, increments Globals.errors and
     * leaves the size at 0, and the raised count later stops formatPS from running pass2.
     */
    public PersistentState(Properties mappingTable) {
       int constROMSize = 0;
       objectInfo = new ObjectTable();
       transactionBufferInfo = new TransactionBuffer();
       maskAppletInfo = new AppletTable();
       maskExceptionInfo = new ExceptionInfo();
       packageDirectory = new PackageDirectory();
       suppressionVector = new Vector<String>();
       exportVector = new Vector<ExportComponent>();
       this.mappingTable = mappingTable;
       try {
            String romSize = (String) this.mappingTable.get("ROMSIZE");
            if (romSize != null) {  
                // leave as 0 if not defined in the mapping table 
                constROMSize = Integer.decode(romSize);
            }
       } catch (NumberFormatException e) {
           Msg.warn("jref.3", null);
           Globals.errors++;
       }
       cardMemoryInfo = new CardMemory(constROMSize);
       // The NoExportComponent table stores packages that are not included 
       // in the exported APIs.
       // Convert the String in NoExportComponent into a vector - suppressionVector.  
       // Then the PersistentState can use this Vector to suppress creation of ExportComponent. 
       String noExportPackages = (String) mappingTable.get("NOEXPORTCOMPONENT");
       if (noExportPackages != null) {
           // Entries are comma separated and trimmed, so "a.b, c.d" yields "a.b" and "c.d";
           // StringTokenizer skips empty tokens between consecutive commas.
           StringTokenizer st = new StringTokenizer(noExportPackages, ",");
           while (st.hasMoreTokens()) {
               suppressionVector.addElement(st.nextToken().trim());
           }
       }
    }

    /**
     * The symbol table must exist before pass1 records addresses into it, and pass2 is skipped
     * whenever any error has been counted so far, including a bad ROMSIZE in the constructor.
     */
    void formatPS(RomMask mask) {
       initializeSymbolTable(mask);
       pass1(mask);
       if (Globals.errors == 0) {
           //  pass2 builds the ROM and E2 images
           pass2 (mask);
       }
    }

    void initializeSymbolTable(RomMask mask) {
       // The mask's symbol count only sets the initial hashtable capacity.
       maskSymbols = new SymbolTable(mask.getSymbolCount());
    }

    // pass1 relocates classes, methods and static fields, reserves E2 space
    // for static array data, assigns native tokens and records every
    // address in the mask symbol table

    void pass1(RomMask mask) {
        // Running ROM offset. Each class is relocated to the current value and then its methods
        // follow; e.g. a class of size 10 at 0 with one method of size 20 puts the method at 10
        // and the next class at 30.
        int tos = 0;
        // E2 addresses start at the card memory's E2 base and grow by each resident static field's
        // size plus any reserved array block.
        int firstAvailableE2Addr = cardMemoryInfo.getE2Base();
        nativeToken = 0;
        for (Enumeration e = mask.packageElements(); e.hasMoreElements(); ) {
            JCPackage jcp = (JCPackage)e.nextElement();
            for ( Enumeration f = jcp.classElements(); f.hasMoreElements(); ) { 
                JCClass jcc = (JCClass)f.nextElement();
                //compute interface addresses same as classes
                jcc.relocate(tos);
                // Symbol values are four-digit hex strings of the low 16 bits, produced by
                // toHexString; an alias from the mapping table adds a second entry with the same
                // address.
                maskSymbols.addField("CLASS:"+jcc.getName(), 
                (toHexString((short)jcc.getRelocAddr())));
                String translatedString = (String)mappingTable.get(jcc.getName());
                if (translatedString != null) {
                    maskSymbols.addField("CLASS:"+translatedString, 
                    (toHexString((short)jcc.getRelocAddr())));
                }
                // Classes and methods are laid out in the same package, class, method order in
                // which pass2 writes them.
                tos += jcc.size(); 
 
                // no need to check instance fields for interfaces
                if (Modifier.isInterface(jcc.getAttributes()))
                    continue;
                for (Enumeration g = jcc.fieldElements(); g.hasMoreElements(); ) {
                    Field field = (Field)g.nextElement();
                    if (! Modifier.isStatic(field.getAttributes()))
                        continue;	// only static fields go to E2
                    FieldDescriptor fd = field.getDescriptor();
                    // Static final primitive fields get no E2 slot. outputE2 applies the same
                    // filter, so the bytes it appends line up with the addresses assigned here.
                    if (Modifier.isFinal(field.getAttributes()) &&
                            fd.isPrimitive())
                        continue;	// not to be placed in E2 base image
                    // For an initialized array field, outputE2 writes a reference at this slot and
                    // puts the array block right after it, which is why the reserved block below
                    // is added directly after the slot size.
                    field.relocate(firstAvailableE2Addr);
                    firstAvailableE2Addr += field.size(); 
                    maskSymbols.addField("FIELD:"+field.getName(), 
                    toHexString((short)field.getRelocAddr()));
                    String str = (String)mappingTable.get(field.getName());
                    if (str != null) {
                        maskSymbols.addField("FIELD:"+str, 
                                       toHexString((short)field.getRelocAddr()));
                    }
 
                    // See if there is reserved space in E2 Base image for 
                    // array data
                    StaticFieldInitializer sfi = field.getFieldInitializer();
                    if (sfi== null) 
                        continue;
                    if (sfi.isPrimitive()) { 
                        continue;
                    }
                    // Array initializers are accepted only in packages that have applets;
                    // otherwise mlink.17 is reported and no array space is reserved for the field.
                    if (jcp.appletCount() == 0) {
                        Msg.error("mlink.17", new Object[] {
                                                           field.getName(), jcp.getName() });
                        continue;
                    }
                    String desc = fd.getDescriptorString();
                    int []array = sfi.getArrayData();
                    // Reserved size is the header plus the element bytes; e.g. a short array of 5
                    // elements adds 6 + 5*2 = 16 bytes. Boolean arrays use one byte per element
                    // like byte arrays, and any other descriptor raises InternalError.
                    if (desc.equals("[B") || desc.equals("[Z"))
                        firstAvailableE2Addr += ARRAY_HEADER_SIZE + array.length;
                    else if (desc.equals("[S"))
                        firstAvailableE2Addr += ARRAY_HEADER_SIZE + array.length*2;
                    else if (desc.equals("[I"))
                        firstAvailableE2Addr += ARRAY_HEADER_SIZE + array.length*4;
                    else
                        throw new InternalError();
                }
             
                for (Enumeration g = jcc.methodElements(); g.hasMoreElements(); ) {
                    JCMethod m = (JCMethod)g.nextElement();
            
                    m.relocate (tos);
                    tos = tos + m.size();
            
                    // Assign nativeToken to methods 
                    if (Modifier.isNative(m.getAttributes())) {
                        // A native method takes two more ROM bytes than m.size() reports, which
                        // shifts every later class and method.
                        tos += 2;        // two extra bytes for a native method
                        m.getMethodIdentifier();
                        m.setNativeToken(nativeToken);
                        String hexNativetoken = toHexString(nativeToken);
                        // Native token entries map the token's hex string to "METHOD:" plus the
                        // name, the reverse of the address entries; an alias is stored under the
                        // bare method name.
                        maskSymbols.addField(hexNativetoken, "METHOD:"+m.getName());

                        // look for alias 
                        String str = (String)mappingTable.get(m.getName());
                        if (str != null) {
                            maskSymbols.addField(m.getName(), str);
                        }
                        nativeToken++;
                    }
                    // Every method, native or not, also gets a METHOD: entry with its ROM address,
                    // plus one under its alias if the mapping table has one.
                    maskSymbols.addField("METHOD:"+m.getName(), 
                                         toHexString((short)m.getRelocAddr()));
                    // look for alias 
                    String str = (String)mappingTable.get(m.getName());
                    if (str != null) {
                        maskSymbols.addField("METHOD:"+str, 
                                          toHexString((short)m.getRelocAddr()));
                    }
                }
            }
        }
    }
   
    /**
     * Pads to four lowercase hex digits using the unsigned 16-bit value; e.g. (short)0x2A gives
     * "002a" and (short)-1 gives "ffff".
     */
    String toHexString(short val) {
        int tempval = val & 0xFFFF;
        if(tempval > 0xFFF) {
            return Integer.toHexString(tempval);
        }
        else if(tempval > 0xFF) {
            return "0" + Integer.toHexString(tempval);
        }
        else if(tempval > 0xF) {
            return "00" + Integer.toHexString(tempval);
        }
        else {
            return "000" + Integer.toHexString(tempval);
        }
    }

    // pass2 writes classes, methods, static field data and export
    // components into the ROM/E2 image
    void pass2(RomMask mask) {
       // Counts packages in enumeration order and is incremented by the loop header for every
       // package; it is passed as the package's index when its applet table bytes are built.
       int package_addr = 0;
       for (Enumeration e = mask.packageElements(); e.hasMoreElements(); package_addr++){ 
            JCPackage jcp = (JCPackage)e.nextElement();
            PackageIdentifier pid = jcp.getIdentifier(); 
            // The package must be in the directory before outputE2 runs, because outputE2 looks up
            // its index via packageDirectory.indexOf(pid) for array headers.
            packageDirectory.addPackage(pid);
            boolean isPackageSuppressed = suppressionVector.contains(jcp.getName());
            // An export component is created for every package; suppression only keeps the
            // package's classes out of it.
            ExportComponent expComp = new ExportComponent(jcp);

            for (Enumeration f = jcp.classElements(); f.hasMoreElements(); ) {

                JCClass jcc = (JCClass)f.nextElement();

                // copy class file into rom
                // fixup class header for number of instance vars 
                // for interfaces the size is already set correctly
                byte[] data = jcc.toByteArray();
                if (! Modifier.isInterface(jcc.getAttributes())) {
                    // Header byte 3 is set to the sum of getInstanceSize over the class and all
                    // its superclasses, e.g. 3 own plus 2 inherited gives 5; the total is kept in
                    // one byte, so it is modulo 256.
                    byte instanceSize = 0;
                    for (JCClass cc = jcc; cc != null; cc = cc.getSuperClass())
                        instanceSize += (byte)cc.getInstanceSize();
                    data[3] = instanceSize;
                }
                cardMemoryInfo.addToRom(data);
                // resolve addresses for the static fields
                outputE2(pid, jcc, mask);

                // copy each method's code array into memory
                for (Enumeration g = jcc.methodElements(); g.hasMoreElements(); ) {
                    JCMethod m = (JCMethod)g.nextElement();
                    // Method code follows its class in ROM in pass1's relocation order; exception
                    // tables are collected separately and added to ROM only after all packages.
                    byte[] mdata = new MethodFormatter(m).toByteArray();
                    cardMemoryInfo.addToRom(mdata);
                    if (m.getExceptionTable() != null) {
                        byte[] excT = m.getExceptionTable().toByteArray();
                        maskExceptionInfo.addmethodExceptionInfo(excT);
                    }
                }
            
                if (! isPackageSuppressed) {
                    expComp.add(jcc);
                }
            }
            exportVector.add(expComp);
            if (jcp.appletCount() > 0) {
                // Applet install addresses are resolved against the mask's method symbol table
                // before the applet table bytes are built.
                jcp.resolveAppletInstallAddrs(mask.getMethodSymbolTable());
                maskAppletInfo.addAppletData(jcp.getAppletTableByteArray((byte)package_addr));
            }
       }

       // Exception tables go after all class and method code; export components then follow in
       // formatExportOutput.
       maskExceptionInfo.addExcTableToROM(cardMemoryInfo);

       formatExportOutput();
    }   // pass2

    /**
     * Walks the class's fields and, for each E2-resident static field, writes a primitive
     * initializer as a big-endian value of the field's size. An array initializer becomes a
     * two-byte reference followed by the header and element data, and a field without an
     * initializer becomes zero bytes. Sizes other than 1, 2 or 4 raise InternalError.
     */
    void outputE2(PackageIdentifier pid, JCClass jcc, RomMask mask) {
    
        /* write the initial E2 image of each static field in field order */
        for (Enumeration f = jcc.fieldElements(); f.hasMoreElements(); ) {
            Field field = (Field)f.nextElement();
            if (! Modifier.isStatic(field.getAttributes()))
                continue;
            FieldDescriptor fd = field.getDescriptor();
            if (Modifier.isFinal(field.getAttributes()) &&
                    fd.isPrimitive())
                continue;	// not to be placed in E2 base image
            StaticFieldInitializer sfi = field.getFieldInitializer();
            if (sfi != null && sfi.isPrimitive()) {
                // e.g. a 2-byte field initialized to 0x1234 yields bytes 12 34; higher bits of v
                // are dropped for narrower fields.
                int v = sfi.getPrimitiveData();
                byte[] data;
                switch (field.size()) {
                case 4:
                    data = new byte[4];
                    data[0] = (byte)(v>>24);
                    data[1] = (byte)(v>>16);
                    data[2] = (byte)(v>>8);
                    data[3] = (byte)(v>>0);
                    break;
                case 2:
                    data = new byte[2];
                    data[0] = (byte)(v>>8);
                    data[1] = (byte)(v>>0);
                    break;
                case 1:
                    data = new byte[1];
                    data[0] = (byte)(v>>0);
                    break;
                default: throw new InternalError();
                }
                cardMemoryInfo.addToE2(data);
                continue;
            }
            if (sfi != null && !sfi.isPrimitive()) {
                // output an array
                byte[] data;
                int array_class_addr;
                // first output the address of the arraydata block
                data = new byte[2];
                // The reference is the field's own address plus 2, the first byte of the array
                // block appended right after it; a field at 0x0100 stores 01 02 and its block
                // starts at 0x0102.
                int tmp_adr = field.getRelocAddr();
                tmp_adr = tmp_adr + 2;
                data[0] = (byte)(tmp_adr >> 8);
                data[1] = (byte)tmp_adr;
                cardMemoryInfo.addToE2(data);
                com.sun.javacard.jcasm.SymbolTable cst = mask.getClassSymbolTable();
                String arrayDescriptor = fd.getDescriptorString();
                int []array = sfi.getArrayData();
                // Each element type gets its own fixed leading byte, and element data starts after
                // the header. The array class address is taken from the mask's class symbol table
                // entry for the descriptor.
                if (arrayDescriptor.equals("[B")) {
                    data = new byte[array.length+ARRAY_HEADER_SIZE];
                    data[0] = (byte)0x80; // hack.
                    array_class_addr = ((JCClass)cst.get("[B")).getRelocAddr();
                    for (int i = 0; i < array.length; i++) {
                        data[ARRAY_HEADER_SIZE+i] = (byte)array[i];
                    }
                }
                else if (arrayDescriptor.equals("[Z")) {
                    data = new byte[array.length+ARRAY_HEADER_SIZE];
                    data[0]= (byte)0x60; // hack
                    array_class_addr = ((JCClass)cst.get("[Z")).getRelocAddr();
                    for (int i = 0; i < array.length; i++) {
                        data[ARRAY_HEADER_SIZE+i] = (byte)array[i];
                    }
                }
                else if (arrayDescriptor.equals("[S")) {
                    data = new byte[array.length*2+ARRAY_HEADER_SIZE];
                    data[0] = (byte)0xA0; // hack.
                    array_class_addr = ((JCClass)cst.get("[S")).getRelocAddr();
                    int j;
                    for (int i = 0; i < array.length; i++) {
                            j = i*2 + ARRAY_HEADER_SIZE;
                        // Shorts and ints are stored big-endian, e.g. short 0x0102 becomes 01 02
                        // at the element's offset.
                        data[j] = (byte)(array[i]>>8);
                        data[j+1] = (byte)array[i];
                    }
                }
                else if (arrayDescriptor.equals("[I")) {
                    data = new byte[array.length*4+ARRAY_HEADER_SIZE];
                    data[0] = (byte)0xC0; // hack.
                    array_class_addr = ((JCClass)cst.get("[I")).getRelocAddr();
                    int j;
                    for (int i = 0; i < array.length; i++) {
                            j = i*4 + ARRAY_HEADER_SIZE;
                        data[j] = (byte)(array[i]>>24);
                        data[j+1] = (byte)(array[i]>>16);
                        data[j+2] = (byte)(array[i]>>8);
                        data[j+3] = (byte)array[i];
                    }
                }
                else throw new InternalError();
                // The package directory index goes in the high nibble (index 3 gives 0x30),
                // followed by the array class address and the element count, both big-endian.
                data[1] = (byte)(packageDirectory.indexOf(pid)<<4);  // package index in the high nibble
                data[2] = (byte)(array_class_addr>>8);     // address of the array class
                data[3] = (byte)array_class_addr;
                data[4] = (byte)(array.length>>8);   // number of elements
                data[5] = (byte)(array.length);
                cardMemoryInfo.addToE2(data);
                // The array block's address, field address plus 2, is registered in the object
                // table.
                objectInfo.addObjectAddresses((short)((short)field.getRelocAddr()+2));
            } 
            else {
                // Fields without an initializer still get zero bytes of their full size, so that
                // later fields stay at the addresses pass1 assigned.
                byte[] data;
                switch (field.size()) {
                case 4:
                    data = new byte[4];
                    data[0] = 0;
                    data[1] = 0;
                    data[2] = 0;
                    data[3] = 0;
                    break;
                case 2:
                    data = new byte[2];
                    data[0] = 0;
                    data[1] = 0;
                    break;
                case 1:
                    data = new byte[1];
                    data[0] = 0;
                    break;
                default: throw new InternalError();
                }
                cardMemoryInfo.addToE2(data);
            }
        }
    }

    void formatExportOutput() {
       for (int arrayCount = 0; arrayCount < exportVector.size(); arrayCount++) {
            ExportComponent exp =  exportVector.elementAt(arrayCount);
            JCPackage pack = exp.getParentPackage();
            // The next free ROM address is stored in the package identifier before the component
            // bytes are appended, so the identifier records where its export data starts.
            short exportCompAddr = cardMemoryInfo.getNextRomAddr();
            PackageIdentifier pid = pack.getIdentifier();
            pid.setECA(exportCompAddr);
            byte[] data = exp.toByteArray();
            cardMemoryInfo.addToRom(data);
        }
    }

    /**
     * Tables go out in a fixed order: card memory, object table, transaction buffer, package
     * directory bytes, applet table, exception info and symbol table.
     */
    void write(DataOutputStream dos) throws IOException {
        // write out all the table info
        cardMemoryInfo.write(dos);
        objectInfo.write(dos);
        transactionBufferInfo.write(dos);
        // dump package directory info 
        byte[] data = packageDirectory.toByteArray();
        dos.write(data);
        
        maskAppletInfo.write(dos);
        maskExceptionInfo.write(dos);
        maskSymbols.write(dos);
     }

  }
