/*
 * Turns a parsed package into a CAP file and runs the conversion steps around it. convertProgram
 * drives the flow: it opens the package's table file, has TableEntry parse it into a CapPackage,
 * calls linkProgram to resolve symbolic references, then calls writeCap to build every component
 * and hand them to CapWriter2, and finally may verify the written file against export files. Each
 * stage after parsing runs only while the shared static CardUtils.errorCount is zero. Any counted
 * error deletes the CAP file and ends in a CapException. The built components stay in the writer's
 * CapComponents so that error reports can describe them.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.common.CardUtils;
import com.sun.javacard.classfile.ExportLoader;
import com.sun.javacard.converter.Converter;
import com.sun.javacard.converter.ConverterOptions;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.ClassIdentifier;
import com.sun.javacard.jcasm.ClassInfo;
import com.sun.javacard.jcasm.ClassName;
import com.sun.javacard.jcasm.ClassReference;
import com.sun.javacard.jcasm.ConstantInfo;
import com.sun.javacard.jcasm.DirectMethodRefInfo;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.MemberInfo;
import com.sun.javacard.jcasm.MergeableTable;
import com.sun.javacard.jcasm.MethodInfo;
import com.sun.javacard.jcasm.PackageEntry;
import com.sun.javacard.jcasm.ParseException;
import com.sun.javacard.jcasm.TableEntry;
import com.sun.javacard.jcasm.TypeReference;
import com.sun.javacard.offcardverifier.ChainedVerifierException;
import com.sun.javacard.offcardverifier.DetailedVerifierException;
import com.sun.javacard.offcardverifier.Verifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** This class contains logic to write an object representation
    of a package as a CAP file.  */
public class CapWriter {

    /**
     * The writer starts with an empty CapComponents, whose fields are filled only by writeCap.
     */
    CapWriter (CapPackage program) {
        this.program = program;
        components = new CapComponents();
    }

    private CapPackage program;

    /*
     * A set of objects representing the various components.  This is
     * per-program.
     */
    CapComponents components;

    /*
     * Generate the CAP file for this writer's package into
     * mainCapFile.
     */
    final void writeCap (File mainCapFile)
        throws IOException
    {
        CapWriter capwriter = this;
        /*
         * Build each component.
         */
        // Mark the package finished when debug info is being generated.
        if (CardUtils.debugInfo != null) {
            capwriter.program.markFinished();
        }
        CapComponents c = capwriter.components;
        CapPackage p;

        // components.program must be set before any component is printed, since
        // CapComponents.toString reads the package name from it.
        c.program = capwriter.program;

        p = c.program;
        // Every class is added to the method component before finish is called; the same
        // add-everything-then-finalize order repeats below with computeLayout and assignOffsets.
        c.methods = new MethodComponent (p);
        for (Enumeration e = p.enumerateClasses(); e.hasMoreElements(); ) {
            ClassInfo cl = (ClassInfo) e.nextElement();
            c.methods.addClass (cl);
        }
        c.methods.finish();

        p = c.program;
        c.staticFields = new StaticFieldComponent (p);
        for (Enumeration e = p.enumerateClasses(); e.hasMoreElements(); ) {
            ClassInfo cl = (ClassInfo) e.nextElement();
            c.staticFields.addClass (cl);
        }
        c.staticFields.computeLayout();

        p = c.program;
        c.classes = new ClassComponent (p);
        for (Enumeration e = p.enumerateClasses(); e.hasMoreElements(); ) {
            ClassInfo cl = (ClassInfo) e.nextElement();
            c.classes.addClass (cl);
        }
        c.classes.assignOffsets();
        p = c.program;
        c.imports = new ImportComponent (p);
        // Imports come from the package's own import list, not from its classes.
        for (Enumeration e = p.enumerateImports(); e.hasMoreElements(); ) {
            ClassName cl = (ClassName) e.nextElement();
            c.imports.addImport (cl);
        }

        // If the program has no fixups, then there is no applet component.
        p = c.program;
        c.applet = p.getFixupCount() == 0 ? null : new AppletComponent (p);
        // Each fixup becomes one applet entry. Every later use of c.applet checks for null,
        // because a package without fixups has no applet component.
        if (c.applet != null) {
            for (Enumeration e = p.enumerateFixups(); e.hasMoreElements(); ) {
                PackageEntry pe = (PackageEntry) e.nextElement();
                c.applet.addApplet (pe);
            }
        }
        
        p = c.program;
        c.constantPool = new ConstantPoolComponent (p);
        // The constant pool is filled from the ConstantInfo entries that enumerateFields yields,
        // in that enumeration order.
        for (Enumeration e = p.enumerateFields (); e.hasMoreElements(); ) {
            ConstantInfo ci = (ConstantInfo) e.nextElement();
            c.constantPool.addEntry (ci);
        }

        p = c.program;
        // Every class is offered to the export component; getCount below then decides whether the
        // component is kept at all.
        c.exports = new ExportComponent (p);
        for (Enumeration e = p.enumerateClasses(); e.hasMoreElements(); ) {
            ClassInfo ci = (ClassInfo) e.nextElement();
            c.exports.addClass (ci);
        }

        // Only keep the export component when it has at least one entry.
        c.exports = c.exports.getCount() > 0 ? c.exports : null;
        
        p = c.program;
        c.refLocations = new ReferenceLocationComponent (p);
        // These are two separate passes: countByteOffsets runs for every class before
        // computeIndexOffsets runs for any, so the second pass can rely on the first having
        // finished for all classes.
        for (Enumeration e = p.enumerateClasses(); e.hasMoreElements(); ) {
            ClassInfo ci = (ClassInfo) e.nextElement();
            c.refLocations.countByteOffsets (ci);
        }
        for (Enumeration e = p.enumerateClasses(); e.hasMoreElements(); ) {
            ClassInfo ci = (ClassInfo) e.nextElement();
            c.refLocations.computeIndexOffsets (ci);
        }
        p = c.program;
        c.descriptor = new DescriptorComponent (p);
        for (Enumeration e = p.enumerateClasses(); e.hasMoreElements(); ) {
            ClassInfo ci = (ClassInfo) e.nextElement();
            c.descriptor.addClass (ci);
        }

        // Header flags are built bit by bit: 1 when the package is flagged, 2 when an export
        // component exists at format level 4 or above, and 4 when there are fixups. For example, a
        // flagged package with fixups and no export component gives 1 | 4 = 5. The export test
        // needs c.exports already settled, so the header is built after it.
        int flags = 0;
        p = c.program;
        CapComponents c1 = c;
        if (p.isFlagged ()) {
            flags |= 1;
        }
        if (c1.exports != null && c1.exports.getFormatLevel() >= 4) {
            flags |= 2;
        }
        if (p.getFixupCount() > 0) {
            flags |= 4;
        }
        c.header = new HeaderComponent (p,
                                        p.getVersion().getMajor(),
                                        p.getVersion().getMinor(),
                                        p.getVersion().getPatch(),
                                        flags);
        // The directory is built last because it takes every other component, including the header
        // and the static debug info.
        c.directory = new DirectoryComponent (c.program,
                                              c.header,
                                              c.applet,
                                              c.imports,
                                              c.constantPool,
                                              c.classes,
                                              c.methods,
                                              c.staticFields,
                                              c.refLocations,
                                              c.exports,
                                              c.descriptor,
                                              CardUtils.debugInfo);

        // Dump the selected components when requested.
        String prefix;
        
        // Dumping runs only when no errors have been counted and printDebugFiles is set. Each bit
        // of debugFlags selects one component, from 0x1 for the header up to 0x800 for the debug
        // info. For example, debugFlags 0x41 prints Header.cap and Method.cap. The applet and
        // export dumps are skipped when those components are absent.
        if (CardUtils.errorCount == 0 && CardUtils.printDebugFiles) {
            prefix = "// " + c.program.getName() + "/javacard/";

            if ((CardUtils.debugFlags & 0x1) != 0) {
                System.out.println (prefix + "Header.cap" +
                                    Formatter.separator + c.header);
            }
            if ((CardUtils.debugFlags & 0x2) != 0) {
                System.out.println (prefix + "Directory.cap" +
                                    Formatter.separator +
                                    c.directory);
            }
            if ((CardUtils.debugFlags & 0x4) != 0) {
                if (c.applet != null) {
                    System.out.println (prefix + "Applet.cap" +
                                        Formatter.separator +
                                        c.applet);
                }
            }
            if ((CardUtils.debugFlags & 0x8) != 0) {
                System.out.println (prefix + "Import.cap" + Formatter.separator +
                                    c.imports);
            }
            if ((CardUtils.debugFlags & 0x10) != 0) {
                System.out.println (prefix + "ConstantPool.cap" +
                                    Formatter.separator +
                                    c.constantPool);
            }
            if ((CardUtils.debugFlags & 0x20) != 0) {
                System.out.println (prefix + "Class.cap" + Formatter.separator +
                                    c.classes);
            }
            if ((CardUtils.debugFlags & 0x40) != 0) {
                System.out.println (prefix + "Method.cap" + Formatter.separator +
                                    c.methods);
            }
            if ((CardUtils.debugFlags & 0x80) != 0) {
                System.out.println (prefix + "StaticField.cap" +
                                    Formatter.separator +
                                    c.staticFields);
            }
            if ((CardUtils.debugFlags & 0x100) != 0) {
                System.out.println (prefix + "RefLocation.cap" +
                                    Formatter.separator + c.refLocations);
            }
            if ((CardUtils.debugFlags & 0x200) != 0) {
                if (c.exports != null) {
                    System.out.println (prefix + "Export.cap" +
                                        Formatter.separator + c.exports);
                }
            }
            if ((CardUtils.debugFlags & 0x400) !=0) {
                System.out.println (prefix + "Descriptor.cap" +
                                    Formatter.separator + c.descriptor);
            }
            if ((CardUtils.debugFlags & 0x800) != 0) {
                System.out.println (prefix + "Debug.cap" +
                                    Formatter.separator + CardUtils.debugInfo);
            }
        }
        
        /*
         * Lay out the components and write the CAP file.
         */
        CapWriter2 capwriter2 = new CapWriter2 (mainCapFile,
                                                    c.program.getName());
        // CapWriter2 performs the layout and file output; the applet and exports arguments are
        // null when the package has no such component.
        capwriter2.writeCap (c.header,
                             c.directory,
                             c.applet,
                             c.imports,
                             c.constantPool,
                             c.classes,
                             c.methods,
                             c.staticFields,
                             c.refLocations,
                             c.exports,
                             c.descriptor,
                             CardUtils.debugInfo);

    }


    // This is called after parsing to connect all of
    // the symbolic references.
    static void linkProgram (CapPackage program) {
        // Class lookups below use program.classLookup, keyed either by a String name or by a
        // ClassIdentifier.
        Hashtable classes = program.classLookup;
        // These are program-wide tables of every class's method and field labels, and every later
        // label lookup uses them instead of the per-class tables.
        MergeableTable methods = new MergeableTable();
        MergeableTable fields = new MergeableTable();
        Enumeration e;

        // First we merge all the method and field labels.
        for (e = program.enumerateClasses(); e.hasMoreElements(); ) {
            ClassInfo c = (ClassInfo) e.nextElement();
            methods.mergeFrom (c.methodTable);
            fields.mergeFrom (c.fieldTable);
        }

        // If any error has been counted by this point, including during the merge, no linking is
        // done.
        if (CardUtils.errorCount != 0) {
            return;
        }

        // Connect superclasses and issue errors regarding
        // native methods.
        for (e = program.enumerateClasses(); e.hasMoreElements(); ) {
            ClassInfo c = (ClassInfo) e.nextElement();
            // A superclass is looked up by name when one is given, otherwise by class identifier.
            // When neither finds a class of this package, the class keeps no resolved superclass
            // and no error is raised here.
            String supername = c.getSuperName();
            ClassIdentifier supername2 = c.getSuperIdentifier();
            if (supername != null) {
                ClassInfo superclass = (ClassInfo) classes.get (supername);
                if (superclass != null) {
                    c.setSuperClass (superclass);
                }
            } else {
                if (supername2 != null) {
                    ClassInfo superclass =
                        (ClassInfo) classes.get (supername2);
                    if (superclass != null) {
                        c.setSuperClass (superclass);
                    }
                }
            }
            // Each native method is reported with message cap.1, but linking continues.
            for (Enumeration i = c.getMethods(); i.hasMoreElements(); ) {
                MethodInfo m = (MethodInfo) i.nextElement();
                int flags = m.getModifiers();
                if (Modifier.isNative (flags)) {
                    Formatter.reportMessage ("cap.1",
                               new Object[] {m.getName()});
                }
            }
        }

        // Connect the fixup entries to their methods.
        for (e = program.enumerateFixups(); e.hasMoreElements(); ) {
            PackageEntry pe = (PackageEntry) e.nextElement();
            // The fixup's label is read with getVersion and must name a method in the merged
            // method table. A missing label reports mlink.13 and a non-static method reports
            // mlink.14; in both cases the entry stays unresolved.
            String label = pe.getVersion();

            MethodInfo m = (MethodInfo) methods.get (label);

            if (m == null) {
                Formatter.reportMessage ("mlink.13",
                           new Object[] {label, pe.toString()});
                continue;
            }

            if (!Modifier.isStatic (m.getModifiers ())) {
                Formatter.reportMessage ("mlink.14",
                           new Object[] {label});
                continue;
            }
            pe.setResolved (m);
        }

        // Connect superinterfaces.
        for (e = program.enumerateClasses(); e.hasMoreElements(); ) {
            ClassInfo c = (ClassInfo) e.nextElement();
            int cflags = c.getModifiers();
            // Interfaces only get their superinterface references resolved, by name first and by
            // identifier otherwise. References that match nothing stay unresolved.
            if (Modifier.isInterface (cflags)) {
                // Connect superinterfaces.
                Enumeration supers = c.interfaces.elements();
                while (supers.hasMoreElements()) {
                    ClassReference intf =
                        (ClassReference) supers.nextElement();
                    String intfname = intf.getClassName();
                    ClassIdentifier intfname2 = intf.getClassId();
                    if (intfname != null) {
                        ClassInfo intfc = (ClassInfo) classes.get (intfname);
                        if (intfc != null) {
                            intf.setResolved (intfc);
                        }
                    } else {
                        if (intfname2 != null) {
                            ClassInfo intfc = (ClassInfo) classes.get
                                (intfname2);
                            if (intfc != null) {
                                intf.setResolved (intfc);
                            }
                        }

                    }
                }
            } else {
                // For other classes, both of the class's indexes are merged into the program-wide
                // method table. The owner types of the class's field and method references are
                // then resolved by name or identifier, the same way as superclasses.
                c.methodIndex.mergeInto (methods, true);
                c.fieldIndex.mergeInto (methods, true);
                Enumeration fieldIterator;
                for (fieldIterator = c.fieldRefs.elements();
                     fieldIterator.hasMoreElements(); ) {
                    TypeReference tr =
                        (TypeReference) fieldIterator.nextElement();
                    String typename = tr.getName();
                    ClassIdentifier typename2 = tr.getOwner();
                    if (typename != null) {
                        ClassInfo cl = (ClassInfo) classes.get (typename);
                        if (cl != null) {
                            tr.setResolved (cl);
                        }
                    } else {
                        if (typename2 != null) {
                            ClassInfo cl =
                                (ClassInfo) classes.get (typename2);
                            if (cl != null) {
                                tr.setResolved (cl);
                            }
                        }

                    }
                }
                // Method references are walked only when the class reports having any.
                if (c.hasMethodRefs()) {
                    for (fieldIterator = c.methodRefs.elements();
                         fieldIterator.hasMoreElements(); ) {
                        TypeReference tr = (TypeReference) fieldIterator.
                            nextElement();
                        String typename = tr.getName();
                        ClassIdentifier typename2 =
                            tr.getOwner();
                        if (typename != null) {
                            ClassInfo cl = (ClassInfo) classes.get (typename);
                            if (cl != null) {
                                tr.setResolved (cl);
                            }
                        } else {
                            if (typename2 != null) {
                                ClassInfo cl = (ClassInfo) classes.get (typename2);
                                if (cl != null) {
                                    tr.setResolved (cl);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Connect constant references from the constant pool.
        NOFIELDRESOLUTION_1:
        for (e = program.enumerateFields(); e.hasMoreElements(); ) {
            ConstantInfo ci = (ConstantInfo) e.nextElement();
            // Only symbolic entries need a target. The tag decides which table the label is looked
            // up in and which modifier rules the target must meet.
            if (!ci.isSymbolic()) {
                /* Nothing to resolve.  */
            } else {
                int tag = ci.tag;
                switch (tag) {
                // Tag 1 resolves a label to a class of this package; the result is stored even
                // when the lookup finds nothing.
                case 1:
                    // This must be a class.
                    String label = ci.getLabel();
                    ClassInfo cs = (ClassInfo) classes.get (label);
                    ci.setResolved (cs);
                    break;
                case 2:
                    // Tag 2 resolves a field and reports mlink.32 when it is static, with slashes
                    // turned into dots for display, so a/b/C becomes a.b.C.
                    MemberInfo field = (MemberInfo) fields.get (ci.getLabel());
                    ci.setResolved (field);
                    if (Modifier.isStatic (field.getModifiers ())) {
                        Formatter.reportMessage
                            ("mlink.32",
                             new Object[] {field.getName().replace ('/', '.'),
                                               ci.getLabel().replace ('/', '.')});
                        break;
                    }
                    break;

                case 3:
                    // Tag 3 resolves a method. It reports mlink.47 when the method has no info
                    // attached and mlink.33 when the method is static.
                    MethodInfo m = (MethodInfo) methods.get (ci.getLabel());
                    ci.setResolved (m);

                    if (ci.isSymbolic() && m.getInfo() == null) {
                        Formatter.reportMessage ("mlink.47",
                                                 new Object[] {m.getName()});
                    }

                    if (Modifier.isStatic (m.getModifiers ())) {
                        Formatter.reportMessage ("mlink.33",
                                                 new Object[] {m.getName(),
                                                                    ci.getLabel()});
                    }
                    break;
                case 4:
                    // Tag 4 first tries the merged method table. When the method is found there, a
                    // private target reports mlink.44 and a static one reports mlink.34.
                    m = (MethodInfo) methods.get (ci.getLabel());
                    if (m != null) {
                        ci.setResolved (m);
                        if (Modifier.isPrivate (m.getModifiers())) {
                            Formatter.reportMessage ("mlink.44",
                                new Object[] {ci.toString(), m.getName(),
                                                  new Integer (0)});
                        }

                        if (Modifier.isStatic (m.getModifiers ())) {
                            Formatter.reportMessage ("mlink.34",
                                                     new Object[] {m.getName(),
                                                                        ci.getLabel()});
                        }
                    } else {
                        // Look the method up in its class by name.
                        String label2 = ci.getLabel();
                        // The class name is the label up to the last '/' before '('. For example,
                        // for a/b/C/m(I)V the part before '(' is a/b/C/m, the class is a/b/C, and
                        // the method key is m(I)V.
                        String classname = label2.substring (0,
                                                             label2.indexOf ('('));
                        classname = classname.substring (0,
                                                 classname.lastIndexOf ('/'));
                        ClassInfo targetClass =
                            (ClassInfo) classes.get (classname);
                        // An unknown class reports cap.3 and moves on to the next constant-pool
                        // entry.
                        if (targetClass == null) {
                            Formatter.reportMessage ("cap.3",
                                                     new Object[] {label2, program.getName()});
                            continue NOFIELDRESOLUTION_1;
                        }
                        String method  = label2.substring (classname.length() + 1);
                        // The target index is the key's position in methodIndex's key enumeration,
                        // counted from 0, so a match on the third key gives index 2. A match sets
                        // the target and skips to the next entry.
                        int targetIndex = 0;
                        for (Enumeration keys = targetClass.methodIndex.keys();
                             keys.hasMoreElements();) {
                            String key = (String) keys.nextElement();
                            if (key.equals (method)) {
                                ((DirectMethodRefInfo) ci).
                                    setTarget (targetClass, targetIndex);
                                continue NOFIELDRESOLUTION_1;
                            }
                            targetIndex++;
                        }
                        // Otherwise look in the second index, numbered from 0x80.
                        targetIndex = 0x80;
                        // Positions in fieldIndex are counted from 0x80, so its second key gives
                        // 0x81. No match in either index reports cap.3.
                        for (Enumeration keys = targetClass.fieldIndex.keys();
                             keys.hasMoreElements(); ) {
                            String key = (String) keys.nextElement();
                            if (key.equals (method)) {
                                ((DirectMethodRefInfo) ci).
                                    setTarget (targetClass, targetIndex);
                                continue NOFIELDRESOLUTION_1;
                            }
                            targetIndex++;
                        }
                        Formatter.reportMessage ("cap.3",
                                                 new Object[] {label2, program.getName()});
                    }
                    break;
                case 5:
                    // Tag 5 resolves a field that must be static; an instance field reports
                    // mlink.35 but stays resolved.
                    field = (MemberInfo) fields.get (ci.getLabel());

                    ci.setResolved (field);
                    if (!Modifier.isStatic (field.getModifiers ())) {
                        Formatter.reportMessage ("mlink.35",
                                                 new Object[] {field.getName(),
                                                                    ci.getLabel()});

                    }
                    break;
                case 6:
                    // Must be static, private or a constructor.
                    m = (MethodInfo) methods.get (ci.getLabel());
                    ci.setResolved (m);
                    // The constructor test looks for "/<init>(" in the method's name. A method
                    // that is not static, not private and not a constructor reports mlink.36.
                    if (!Modifier.isStatic (m.getModifiers()) &&
                        !Modifier.isPrivate (m.getModifiers()) &&
                        m.getName().indexOf ("/<init>(") == -1) {
                        Formatter.reportMessage ("mlink.36",
                                                 new Object[] {m.getName(),
                                                                    ci.getLabel()});
                        return;
                    }
                    break;
                default:
                    // Any tag outside 1 to 6 is raised as an InternalError rather than reported as
                    // a user message.
                    throw new InternalError();
                }
            }
        }
    }

    /**
     * Runs the whole conversion for options.packageInfo.packageName: it reads the table file,
     * links the result, writes the CAP file into the Java Card output directory and may verify it.
     * It returns normally only when CardUtils.errorCount is still zero at the end. Otherwise it
     * deletes the CAP file and throws CapException without declaring it.
     */
    public static void convertProgram (
                                       ConverterOptions options,
                                       Converter converter
                                       ) {

        CardUtils.phase = 1;

        File mainCapFile;
        File mainTableFile;
        File outdir = options.getJavacardDir();

        String capfile;

        // Both file names are derived from the package name and placed in the output directory;
        // the CAP file uses the package's base name plus .cap.
        String tablefile = CardUtils.getTableFileName (options.packageInfo.packageName);
        
        mainTableFile = new File (outdir, tablefile);

        String pkgname = options.packageInfo.packageName;
        capfile = new String (CardUtils.
                                getPackageBaseName (pkgname) +
                                ".cap");
        mainCapFile = new File (outdir, capfile);

        CapPackage program = null;

        try {

            // A missing table file is reported with main.16 and ends the conversion at once
            // through an undeclared CapException.
            BufferedInputStream in = new BufferedInputStream
                (new FileInputStream (mainTableFile));
            // The parser keeps its input in static state.
            new TableEntry (in);
            TableEntry.sourcePath = mainTableFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Formatter.reportMessage ("main.16",
                                     new Object[] {mainTableFile.getName()});
            outdir.getAbsolutePath();
            throw throwUnchecked (new CapException());
        }

        boolean failed = false;
        try {
            // A parse failure is printed and counted instead of thrown. The errorCount checks
            // below then skip linking and writing, and the final check throws CapException.
            program = TableEntry.read();
        } catch (ParseException pe) {
            System.err.println (pe);
            CardUtils.errorCount++;
        }
        
        // The writer is created only after a successful parse, since program stays null otherwise.
        CapWriter capwriter = null;
        if (CardUtils.errorCount == 0) {
            capwriter = new CapWriter (program);
        }
        if (CardUtils.errorCount == 0) {
            linkProgram (program);
        }
        if (CardUtils.errorCount == 0) {
            try {
                capwriter.writeCap (mainCapFile);
                // In strict mode no export loading or verification is done; only a debug message
                // is logged.
                if (!options.strictMode) {
                    // Load the package's export file if requested.
                    if (options.checkExportFiles) {
                        ExportLoader loader = converter.getClassLoader();
                        loader.loadExportFile
                            (options.packageInfo.packageName);
                    }
                    // Verify the CAP file against its corresponding
                    // export file.
                    File exportfile = new File (outdir,
                                                    CardUtils.getExportFileName
                                                    (options.packageInfo.packageName));
                    // Verification needs the package's export file in the output directory and no
                    // errors so far. After java/lang is loaded, the verifier is given the loader's
                    // export files plus that file.
                    if (exportfile.exists() && CardUtils.errorCount == 0) {
                        String programName = program.getName();
                        if (converter != null) {
                            ExportLoader exportLoader = converter.getClassLoader();
                            exportLoader.loadPackage ("java/lang");
                            Vector exportFiles = exportLoader.getExportFiles();
                            exportFiles.addElement (exportfile);
                            FileInputStream capStream = new FileInputStream (mainCapFile);
                            // The CAP stream is closed even when verifyCap throws.
                            try {
                                Verifier.verifyCap (capStream, programName, exportFiles);
                            } finally {
                                capStream.close();
                            }
                        } else {
                            Log.printMessage ("converter.10");
                        }
                    }
                } else {
                    Log.printDebug ("converter.11");
                }
            } catch (Exception e) {
                // Any exception from writing, loading or verifying is counted as an error. The two
                // detailed verifier exception kinds get a report built from the kept components
                // and the export loader; other exceptions are printed as plain text.
                CardUtils.errorCount++;
                CapComponents components = capwriter.components;
                ExportLoader loader = converter.getClassLoader();
                ErrorReport detailedError = null;
                /*
                 Format the Error Dump
                */
                if(e instanceof ChainedVerifierException){
                    ChainedVerifierException chainEx =
                        (ChainedVerifierException)e;
                    detailedError = new ComponentDescriber
                        (chainEx,
                        components, loader);
                }else if(e instanceof DetailedVerifierException){
                    DetailedVerifierException detailEx =
                        (DetailedVerifierException)e;
                    
                    detailedError = new DetailedErrorReport
                        (detailEx,
                         components, loader, converter);
                    
                }
                if(detailedError!=null){
                    System.err.println(detailedError);
                }else{
                    
                    // Replace the verifier's class prefix in the message
                    // with the localized error text.
                    int i = e.toString().indexOf ("com.sun.javacard.offcardverifier.VerifierError:");
                    // For example, if e.toString() contains
                    // com.sun.javacard.offcardverifier.VerifierError: bad code, the printed text
                    // is the localized ver.err message followed by " bad code", and any text
                    // before the prefix is dropped.
                    String displayErrorMessage = "";
                    if (i != -1) {
                        displayErrorMessage = Formatter.getMessage("ver.err") + e.toString().substring (i+"com.sun.javacard.offcardverifier.VerifierError:".length());

                    } else {
                        displayErrorMessage = e.toString();
                    }
                    System.err.println(displayErrorMessage);
                }
                // failed records that the error came from this stage, which selects error.3
                // instead of error.4 when not in strict mode.
                failed = true;
            }
        }
        if (CardUtils.errorCount != 0) {
            // Remove the CAP file after any error.
            mainCapFile.delete();

            Log.printNewLine();
            outdir.getAbsolutePath();

            if (failed && !options.strictMode) {
                Log.printLocalized ("error.3");
            } else {
                Log.printLocalized ("error.4");
            }
            // The final CapException goes through throwUnchecked, so callers receive it without a
            // declared checked exception.
            throw throwUnchecked (new CapException());
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked (Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the checked CapException passes
        // the compiler without a throws clause but is still thrown at runtime. The
        // RuntimeException return type only lets callers write throw throwUnchecked(...), so the
        // compiler knows the call does not return.
        throw (T) thrown;
    }

}
