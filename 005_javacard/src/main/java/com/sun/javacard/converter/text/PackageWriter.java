/*
 * Renders a converted package model as indented text: a header with the converter version and a
 * timestamp, then one .package block holding the package AID and version, its imports, applets,
 * constant pool and a block for each class or interface. writePackage assigns the shared
 * PrintWriter field that every other writer method prints to, so it must run before any of them.
 * Each section writer turns its nesting level into tab indentation. Classes in this package are
 * printed in source form, while names from other packages are resolved through the constant pool
 * and followed by a describing comment from CardUtils. A failed lookup, or an instruction or type
 * kind the code does not handle, ends the output with ConverterFatalError.
 */
package com.sun.javacard.converter.text;

import com.sun.javacard.VersionInfo;
import com.sun.javacard.common.CardUtils;
import com.sun.javacard.common.ClassBytes;
import com.sun.javacard.common.NameAndType;
import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.ConstantEntry;
import com.sun.javacard.cap.ConstantPool;
import com.sun.javacard.cap.ExceptionHandler;
import com.sun.javacard.cap.ExportEntry;
import com.sun.javacard.cap.FieldInfo;
import com.sun.javacard.cap.MethodInfo;
import com.sun.javacard.cap.NamedBytes;
import com.sun.javacard.cap.PackageModel;
import com.sun.javacard.cap.ReferenceTable;
import com.sun.javacard.cap.pool.ClassRef;
import com.sun.javacard.cap.pool.InstanceFieldReference;
import com.sun.javacard.cap.pool.MemberRef;
import com.sun.javacard.cap.pool.MemberReference;
import com.sun.javacard.cap.pool.PoolEntry;
import com.sun.javacard.cap.pool.SuperMethodReference;
import com.sun.javacard.cap.pool.VirtualMethodReference;
import com.sun.javacard.cap.code.Attribute;
import com.sun.javacard.cap.code.BranchInstruction;
import com.sun.javacard.cap.code.ByteArgInstruction;
import com.sun.javacard.cap.code.ByteOperandInstruction;
import com.sun.javacard.cap.code.ClassValueInstruction;
import com.sun.javacard.cap.code.ConstantRefAttribute;
import com.sun.javacard.cap.code.FieldRefAttribute;
import com.sun.javacard.cap.code.InterfaceRefAttribute;
import com.sun.javacard.cap.code.LocalIndexInstruction;
import com.sun.javacard.cap.code.LookupSwitchInstruction;
import com.sun.javacard.cap.code.MethodRefAttribute;
import com.sun.javacard.cap.code.NoOperandInstruction;
import com.sun.javacard.cap.code.Opcodes;
import com.sun.javacard.cap.code.PairOperandInstruction;
import com.sun.javacard.cap.code.ShortOperandInstruction;
import com.sun.javacard.cap.code.TableSwitchInstruction;
import com.sun.javacard.classfile.ExportLoader;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterOptions;
import com.sun.javacard.converter.PackageInfo;
import com.sun.javacard.converter.SourceEntry;
import com.sun.javacard.converter.util.ByteUtil;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * An instance is bound to one package model at construction; only the output stream changes
 * between writePackage calls.
 */
public final class PackageWriter {

    /**
     * Model being printed; queried for its name, version, applets, pool metadata and classes.
     */
    private PackageModel pkg;
    /**
     * Constant pool taken from pkg, used to turn names from other packages into their printed form
     * and to list imported components.
     */
    private ConstantPool resolver;
    /**
     * resolveClassName asks this loader for the export class before it resolves an external class
     * name.
     */
    private ExportLoader checker;
    /**
     * Supplies the package AID printed on the .aid line.
     */
    private PackageInfo header;
    /**
     * Null until writePackage assigns it; every private writer method prints here.
     */
    private PrintWriter out;

    /**
     * Upper-case digits indexed by a value from 0 to 15, read only through hexDigit.
     */
    private static char[] hexDigits =
        {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Captures the constant pool and package info once, so later writer methods need not reach
     * back into the options.
     */
    public PackageWriter(PackageModel pkg, ConverterOptions options, ExportLoader checker) {
        this.pkg = pkg;
        this.resolver = pkg.getConstantPool();
        this.header = options.packageInfo;
        this.checker = checker;
        SourceEntry[] sources = options.sourceEntries;
    }

    /**
     * Prints the header, then the sections in the fixed order imports, applets, constant pool,
     * classes, each at level 1, and closes the block. A ConverterException from name resolution
     * propagates, and whatever was already printed stays in the stream.
     */
    public final void writePackage(PrintWriter out) throws ConverterException {
        this.out = out;

        out.println("// converted by version " + VersionInfo.format(1));
        out.println("// on " + new Date());
        out.println();

        // indent(0) yields the empty string, so the .version line starts at the same single tab as
        // the .aid line.
        String ind = indent(0);

        out.println(".package " + pkg.getPackageName() + " {");

        byte[] aid = header.aid;
        // The AID bytes are joined by ByteUtil.joinHex with ':' between them.
        out.println("\t.aid " + ByteUtil.joinHex(aid, ":") + ";");
        out.print(ind + "\t.version " + Integer.toString(pkg.getMajorVersion()));
        out.println("." + Integer.toString(pkg.getMinorVersion()) + ";");
        out.println();

        // The constant pool is printed before the classes, whose instructions print pool indices
        // as bare numbers.
        writeImports(1);
        writeApplets(1);
        writeConstantPool(1);
        writeClasses(1);

        out.println("}");

        out.flush();
    }

    /**
     * Appends one tab per level; a level of zero or less gives the empty string.
     */
    private static String indent(int level) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < level; i++)
            buf.append("\t");

        return buf.toString();
    }

    /**
     * Lists each component from the constant pool as its AID and a major.minor version, with the
     * component name as a trailing comment. For example, major 1 and minor 2 print as "1.2". No
     * block at all is printed when the pool has no components.
     */
    private void writeImports(int level) {
        ClassBytes[] imports;

        if ((imports = resolver.getComponents()).length == 0)
            return;

        String ind = indent(level);

        out.println(ind + ".imports {");

        for (int i = 0; i < imports.length; i++) {
            String aidhex = ByteUtil.joinHex(imports[i].getAid(), ":");
            String version = Integer.toString(imports[i].getMajorVersion()) + "."
                + Integer.toString(imports[i].getMinorVersion());

            out.print(ind + "\t" + aidhex + " " + version + ";");
            out.println("\t\t//" + imports[i].getName());
        }

        out.println(ind + "}");
        out.println();

        out.flush();
    }

    /**
     * Prints each applet as its AID bytes in hex followed by the source form of its name; when
     * there are none, the whole block, braces included, is skipped.
     */
    private void writeApplets(int level) {
        NamedBytes[] applets;

        if ((applets = pkg.getNamedBytes()).length == 0)
            return;

        String ind = indent(level);

        out.println(ind + ".applet {");

        for (int i = 0; i < applets.length; i++) {
            String aid = ByteUtil.joinHex(applets[i].getData(), ":");
            String name = CardUtils.toSourceName(applets[i].getName());

            out.println(ind + "\t" + aid + " " + name + ";");
        }

        out.println(ind + "}");
        out.println();

        out.flush();
    }

    /**
     * Walks the metadata entries in array order and writes a comment with each entry's position
     * before it. The instanceof tests run in order, so an entry that matches MemberReference never
     * reaches the MemberRef branch. An entry that matches none of the three prints only its
     * position comment.
     */
    private void writeConstantPool(int level) throws ConverterException {
        String ind = indent(level);
        PoolEntry[] entries;

        if ((entries = pkg.getMetadata().getEntries()).length == 0)
            return;

        out.println(ind + ".constantPool {");

        for (int i = 0; i < entries.length; i++) {
            PoolEntry entry = entries[i];

            out.println(ind + "\t// " + i);

            // A class in this package is printed in source form with nothing after the semicolon;
            // an external one is resolved through resolveClassName and followed by a CardUtils
            // description.
            if (entry instanceof ClassRef) {
                ClassRef cref = (ClassRef)entry;
                String name = cref.getClassName();

                out.print(ind + "\tclassRef " + resolveClassName(name) + ";");

                if (isThisPackage(name))
                    out.println();
                else
                    out.println(CardUtils.describe(cref));
            }
            else if (entry instanceof MemberReference) {
                // Method references: a virtual or super reference gets its own keyword, and every
                // other MemberReference is printed as a static method reference.
                MemberReference ref = (MemberReference)entry;
                String refText;
                String refCode;

                if (entry instanceof VirtualMethodReference)
                    refCode = new String("virtualMethodRef ");
                else if (entry instanceof SuperMethodReference)
                    refCode = new String("superMethodRef ");
                else
                    refCode = new String("staticMethodRef ");

                String className = ref.getClassName();
                String name = ref.getName();
                String type = ref.getDescriptor();

                // Example: for class p/C in package p, method m with descriptor (S)V prints as the
                // source name of p/C followed by "/m(S)V". For an external class, the text comes
                // from the pool's method entry plus the descriptor, and a missing entry is fatal.
                if (isThisPackage(className))
                    refText = new String(CardUtils.toSourceName(className) + "/" + name + type);
                else {
                    ConstantEntry cmptEntry;

                    if ((cmptEntry = resolver.findMethodRef(className, name, type)) == null)
                        throw new ConverterFatalError();

                    refText = cmptEntry.formatValue() + type;
                }

                out.print(ind + "\t" + refCode + refText + ";");

                if (isThisPackage(ref.getClassName()))
                    out.println();
                else
                    out.println(CardUtils.describe(ref));

                // Follows the reference with .descriptor lines, two levels deeper, for each class
                // outside this package that appears in its descriptor.
                writeDescriptors(ref.getDescriptor(), level + 2);
            }
            else if (entry instanceof MemberRef) {
                // Field references: InstanceFieldReference gets instanceFieldRef, and everything
                // else gets staticFieldRef. An external field is looked up with findClassRef by
                // class and field name only, so the descriptor plays no part in that lookup.
                MemberRef ref = (MemberRef)entry;
                String refText;
                String refCode;

                if (ref instanceof InstanceFieldReference)
                    refCode = new String("instanceFieldRef ");
                else
                    refCode = new String("staticFieldRef ");

                String className = ref.getClassName();
                String name = ref.getName();
                String type = ref.getDescriptor();

                if (isThisPackage(className))
                    refText = new String(CardUtils.toSourceName(className) + "/" + name);
                else {
                    ConstantEntry cmptEntry;

                    if ((cmptEntry = resolver.findClassRef(className, name)) == null)
                        throw new ConverterFatalError();

                    refText = cmptEntry.formatValue();
                }

                // The type comes before the reference text, for example "short p/C/f" for an
                // internal field.
                String typeName = descriptorToTypeName(ref.getDescriptor());

                out.print(ind + "\t" + refCode + typeName + " " + refText + ";");

                if (isThisPackage(ref.getClassName()))
                    out.println();
                else
                    out.println(CardUtils.describe(ref));
            }
        }

        out.println(ind + "}");
        out.println();

        out.flush();
    }

    /**
     * Sends each class, in model order, to the interface writer or the class writer according to
     * isInterface.
     */
    private void writeClasses(int level) throws ConverterException {
        ClassInfo[] classes;

        if ((classes = pkg.getClasses()).length == 0)
            return;

        for (int i = 0; i < classes.length; i++) {
            ClassInfo clazz;

            if ((clazz = classes[i]).isInterface())
                writeInterface(clazz, level);
            else
                writeClass(clazz, level);
        }
    }

    /**
     * An annotation type is emitted only as a commented-out line and returns before any member is
     * written. Otherwise the INTERFACE bit is cleared, because Modifier.toString would print
     * "interface" among the modifiers and it would repeat the .interface keyword.
     */
    private void writeInterface(ClassInfo clazz, int level) throws ConverterException {
        String ind = indent(level);

        if (clazz.isAnnotation()) {
            out.println(ind + "// .annotation " + CardUtils.toSourceName(clazz.getClassName()));
            out.println();
            out.flush();
            return;
        }

        String accessString = Modifier.toString(clazz.getAccessFlags() & ~Modifier.INTERFACE);
        // The index token follows the name only when the interface is public.
        String indexString = publicIndexSuffix(clazz.getAccessFlags(), clazz.getIndex());

        out.println(ind + ".interface " + accessString + " "
            + CardUtils.toSourceName(clazz.getClassName()) + indexString + " {");
        out.println();

        if (clazz.isShareable()) {
            out.println(ind + "\t.shareable;");
            out.println();
        }

        if (clazz.isRemoteClass()) {
            out.println(ind + "\t.remote;");
            out.println();
        }

        // Interfaces get super-interfaces, fields and methods, but no method tables and no
        // implemented-interface tables.
        writeSuperInterfaces(clazz, level+1);
        writeFields(clazz, level+1);
        writeMethods(clazz, level+1);

        out.println(ind + "}");
        out.println();

        out.flush();
    }

    /**
     * Prints the class header with an extends clause when there is a superclass name, resolving an
     * external superclass and describing it after the brace. The body then follows in a fixed
     * order: fields, method tables, implemented interfaces, remote interfaces for remote classes,
     * and methods.
     */
    private void writeClass(ClassInfo clazz, int level) throws ConverterException {
        String accessString = Modifier.toString(clazz.getAccessFlags());
        String indexString = publicIndexSuffix(clazz.getAccessFlags(), clazz.getIndex());
        String ind = indent(level);

        out.print(ind + ".class " + accessString + " "
            + CardUtils.toSourceName(clazz.getClassName()) + indexString + " ");

        String superName;

        // A null superclass name gives a header with no extends clause.
        if ((superName = clazz.getSuperClassName()) != null) {
            String superString = resolveClassName(superName);

            out.print("extends " + superString + " {");

            if (isThisPackage(superName))
                out.println();
            else
                out.println(CardUtils.describeName("extends " + superName));
        }
        else
            out.println("{");

        out.println();

        if (clazz.isShareable()) {
            out.println(ind + "\t.shareable;");
            out.println();
        }

        if (clazz.isRemoteClass()) {
            out.println(ind + "\t.remote;");
            out.println();
        }

        writeFields(clazz, level + 1);
        writeMethodTables(clazz, level + 1);
        writeImplementedInterfaces(clazz, level + 1);

        if (clazz.isRemoteClass() && !clazz.isInterface())
            writeImplementedRemoteInterfaces(clazz, level+1);

        writeMethods(clazz, level + 1);

        out.println(ind + "}");
        out.println();

        out.flush();
    }

    /**
     * Lists each name from getReferencedNames, resolved like any class name, with a description
     * for those outside this package; no names, no block.
     */
    private void writeSuperInterfaces(ClassInfo clazz, int level) throws ConverterException {
        String ind = indent(level);
        String[] supers;

        if ((supers = clazz.getReferencedNames()).length == 0)
            return;

        out.println(ind + ".superInterfaces {");

        for (int i = 0; i < supers.length; i++) {
            String superName = supers[i];
            String superString = resolveClassName(superName);

            out.print(ind + "\t" + superString + ";");

            if (isThisPackage(superName))
                out.println();
            else
                out.println(CardUtils.describeName(superName));
        }

        out.println(ind + "}");
        out.println();

        out.flush();
    }

    /**
     * Writes one .interface block per export entry, listing only the indices, each followed by the
     * description of its name-and-type pair. pairs and entryIndices are read in parallel by
     * position, so the index array must be at least as long as the pair array. This method does
     * not flush; writeClass flushes at its end.
     */
    private void writeImplementedInterfaces(ClassInfo clazz, int level) throws ConverterException {
        ExportEntry[] entries;

        if ((entries = clazz.getExports()).length == 0)
            return;

        String ind = indent(level);

        out.println(ind + ".implementedInterfaceInfoTable { ");

        for (int i = 0; i < entries.length; i++) {
            ExportEntry entry = entries[i];
            String interfaceName;

            interfaceName = resolveClassName(entry.getClassName());

            out.print(ind + "\t.interface " + interfaceName + " { ");

            if (isThisPackage(entry.getClassName()))
                out.println();
            else
                out.println(CardUtils.describeName(entry.getClassName()));

            NameAndType[] pairs = entry.getEntries();
            int[] entryIndices = entry.getIndices();

            for (int j = 0; j < pairs.length; j++) {
                out.print(ind + "\t\t" + entryIndices[j] + ";");
                out.println(CardUtils.describe(pairs[j]));
            }

            out.println(ind + "\t}");
            out.println();
        }

        out.println(ind + "}");
        out.println();
    }

    /**
     * Like the implemented-interface table but built from getExtraExports. Null slots are skipped,
     * and each line prints the member name and descriptor before its index.
     */
    private void writeImplementedRemoteInterfaces(ClassInfo clazz, int level)
        throws ConverterException {

        ExportEntry[] entries;

        if ((entries = clazz.getExtraExports()).length == 0)
            return;

        String ind = indent(level);

        out.println(ind + ".implementedRemoteInterfaceInfoTable { ");

        for (int i = 0; i < entries.length; i++) {
            ExportEntry entry;

            if ((entry=entries[i]) == null)
                continue;

            String interfaceName;

            interfaceName = resolveClassName(entry.getClassName());

            out.print(ind + "\t.interface " + interfaceName + " { ");

            if (isThisPackage(entry.getClassName()))
                out.println();
            else
                out.println(CardUtils.describeName(entry.getClassName()));

            NameAndType[] pairs = entry.getEntries();
            int[] entryIndices = entry.getIndices();

            for (int j = 0; j < pairs.length; j++) {
                out.print(ind + "\t\t" + pairs[j].getName() + pairs[j].getDescriptor()
                    + " " + entryIndices[j] + ";");
                out.println(CardUtils.describe(pairs[j]));
            }

            out.println(ind + "\t}");
            out.println();
        }

        out.println(ind + "}");
        out.println();
    }

    /**
     * Prints one line per field: modifiers, type, escaped name, an optional index token, an
     * optional initializer and the raw descriptor as a comment. When the class has no fields, no
     * block is printed.
     */
    private void writeFields(ClassInfo clazz, int level) {
        String ind = indent(level);

        FieldInfo[] fields;

        if ((fields = clazz.getFields()).length == 0)
            return;

        out.println(ind + ".fields {");

        for (int i = 0; i < fields.length; i++) {
            FieldInfo field = fields[i];

            int access = field.getAccessFlags();

            String accessString = Modifier.toString(access);
            String descriptor = field.getDescriptor();
            // getValue supplies the number printed as the field's index token.
            int index = field.getValue();
            String indexString;

            // Index rules, traced case by case: an instance field always gets one; a static field
            // that is neither public nor protected gets none; a public or protected static
            // non-final field gets one; and a public or protected static final field gets one only
            // for array or reference descriptors. So "public static final short X" prints no
            // index, while "public static short X" with value 3 prints " 3".
            if (Modifier.isStatic(access))
                if (Modifier.isPublic(access) || Modifier.isProtected(access))
                    if (Modifier.isFinal(access))
                        if (descriptor.startsWith("[") || descriptor.startsWith("L"))
                            indexString = new String(" " + Integer.toString(index));
                        else
                            indexString = new String("");
                    else
                        indexString = new String(" " + Integer.toString(index));
                else
                    indexString = new String("");
            else
                indexString = new String(" " + Integer.toString(index));

            String typeName = descriptorToTypeName(field.getDescriptor());

            out.print(ind + "\t" + accessString + " " + typeName + " " + escapeUnicode(field.getName())
                + indexString);

            int[] values;

            // When there are initial values, an Object-typed field takes its element type from
            // getArrayType, and only a code greater than zero prints a typed array initializer.
            // When there are none, a field that is both static and final prints " = 0 ".
            if ((values = field.getInitialValues()) != null) {

                if (field.getDescriptor().equals("Ljava/lang/Object;")) {

                    int arrayType = field.getArrayType();
                    String arrayTypeName = null;

                    // newarray element type codes
                    switch (arrayType) {
                    // Example: code 9 with values 1 and 2 prints " = short[] {1,2}".
                    case 4:
                            arrayTypeName = "boolean[]";
                            break;
                    case 8:
                            arrayTypeName = "byte[]";
                            break;
                    case 9:
                            arrayTypeName = "short[]";
                            break;
                    case 10:
                            arrayTypeName = "int[]";
                            break;
                    }

                    if (arrayType > 0) {
                        out.print(" = " + arrayTypeName + " {");

                        if (values.length > 0) {
                            out.print(values[0]);
                            for (int j = 1; j < values.length; j++)
                                out.print("," + values[j]);
                        }

                        out.print("}");
                    }
                } else {

                    // An array descriptor prints its values in braces, and an empty array prints "
                    // = {}". A scalar prints " = v" only when exactly one value is present; any
                    // other count prints no initializer.
                    String sig = field.getDescriptor();

                    if (sig.startsWith("[")) {
                        if (values.length == 0) {
                            out.print(" = {}");
                        } else {
                            out.print(" = {");
                            out.print(values[0]);
                            for (int j = 1; j < values.length; j++)
                                out.print("," + values[j]);
                            out.print("}");
                        }
                    } else if (values.length == 1)
                        out.print(" = " + values[0]);
                }
            } else
                if (field.isStatic() && field.isFinal())
                    out.print(" = 0 ");

            out.println(";" + "\t\t// " + field.getDescriptor());
        }

        out.println(ind + "}");
        out.println();

        out.flush();
    }

    /**
     * The public table header uses the count from getClassRefs, and the package table uses the
     * count from getMethodRefs. Each count is printed as given, whatever the number of names
     * listed below it. Only the public entries pass through escapeUnicode.
     */
    private void writeMethodTables(ClassInfo clazz, int level) {
        String ind = indent(level);

        NameAndType[] names;
        ReferenceTable refs;

        refs = clazz.getClassRefs();
        names = refs.getRefs();
        String indexString = Integer.toString(refs.getCount());

        out.println(ind + ".publicMethodTable " + indexString + " {");
        for (int i = 0; i < names.length; i++)
            out.println(escapeUnicode(ind + "\t"
                + names[i].getName() + names[i].getDescriptor() + ";"));
        out.println(ind + "}");
        out.println();

        refs = clazz.getMethodRefs();
        names = refs.getRefs();
        indexString = Integer.toString(refs.getCount());

        out.println(ind + ".packageMethodTable " + indexString + " {");
        for (int i = 0; i < names.length; i++)
            out.println(ind + "\t"
                + names[i].getName() + names[i].getDescriptor() + ";");
        out.println(ind + "}");
        out.println();

        out.flush();
    }

    /**
     * An interface takes its method list from its class refs instead of getMethods. Each method
     * prints its modifiers, with " .remote " added for a remote method, its escaped name and
     * descriptor, and an optional index token.
     */
    private void writeMethods(ClassInfo clazz, int level) throws ConverterException {
        String ind = indent(level);
        String accessString;
        String indexString;

        NameAndType[] methods = clazz.getMethods();

        if (clazz.isInterface())
            methods = clazz.getClassRefs().getRefs();

        if (methods.length == 0)
                return;

        for (int i = 0; i < methods.length; i++) {
            NameAndType mthd = methods[i];

            int access = mthd.getAccessFlags();

            accessString = Modifier.toString(access);

            if (mthd.isRemoteMethod())
                accessString = accessString + " .remote ";

            int index = mthd.getIndex();
            String methodName = mthd.getName();
            int methodAccess = mthd.getAccessFlags();

            // Index rules: a constructor or static method gets an index only when public or
            // protected; any other method gets one unless it is private. For example, a
            // package-private static method prints none, while a package-private instance method
            // prints one.
            if (methodName.equals("<init>"))
                if (Modifier.isPublic(methodAccess) || Modifier.isProtected(methodAccess))
                    indexString = new String(" " + Integer.toString(index));
                else
                    indexString = new String("");
            else
                if (Modifier.isStatic(methodAccess))
                    if (Modifier.isPublic(methodAccess) || Modifier.isProtected(methodAccess))
                        indexString = new String(" " + Integer.toString(index));
                    else
                        indexString = new String("");
                else
                    if (Modifier.isPrivate(methodAccess))
                        indexString = new String("");
                    else
                        indexString = new String(" " + Integer.toString(index));

            out.println(escapeUnicode(ind + ".method " + accessString + " "
                    + mthd.getName() + mthd.getDescriptor()
                    + indexString + " {"));

            // Only methods with a body print .stack, .locals, descriptors, code and exception
            // table. The cast assumes that any entry which is neither native nor abstract is a
            // MethodInfo, and any other type fails here with ClassCastException.
            if (! Modifier.isNative(access) && ! Modifier.isAbstract(access)) {
                MethodInfo method = (MethodInfo)mthd;
                // getNameIndex and getTokenIndex supply the .stack and .locals numbers, printed
                // unchanged.
                out.println(ind + "\t.stack " + Integer.toString(method.getNameIndex()) + ";");
                out.println(ind + "\t.locals " + Integer.toString(method.getTokenIndex()) + ";");
                out.println();

                writeDescriptors(method.getDescriptor(), level + 1);
                writeInstructions(method, level + 1);
                writeExceptionTable(method, level + 1);
            } else
                writeDescriptors(mthd.getDescriptor(), level + 1);

            out.println(ind + "}");
            out.println();
        }

        out.flush();
    }

    /**
     * Collects the package name, via classNameOf, of each class named in the split descriptor and
     * of the descriptor's owner, keeping only those outside this package. The array is sized
     * names.length+1 so it fits every name plus the owner. Duplicates are not removed, so a class
     * named twice prints twice. When nothing is collected, neither lines nor the blank line are
     * printed.
     */
    private void writeDescriptors(String desc, int level) {
        String[] names = CardUtils.splitDescriptors(desc);
        String[] pkgs = new String[names.length+1];
        String ownerPackage;
        int ptr = 0;

        // collect referenced classes that live outside this package
        for (int i = 0; i < names.length; i++)
            if ((ownerPackage=CardUtils.classNameOf(names[i])) != null && ! isThisPackage(ownerPackage))
                pkgs[ptr++] = ownerPackage;

        String className = CardUtils.ownerOf(desc);

        if ((ownerPackage=CardUtils.classNameOf(className)) != null && ! isThisPackage(ownerPackage))
            pkgs[ptr++] = ownerPackage;

        if (ptr == 0)
            return;

        String ind = indent(level);

        for (int i = 0; i < ptr; i++) {
            // Each collected name is printed with the formatted value of its findPackage entry
            // from the constant pool.
            ConstantEntry pkg = resolver.findPackage(pkgs[i]);
            out.println(ind + ".descriptor\tL" + pkgs[i] + ";\t" + pkg.formatValue() + ";");
        }

        out.println();
    }

    /**
     * Walks the method's code as a linked list from getCode through getNext, printing one line per
     * instruction with an optional label. The instanceof chain is tested in order, so the first
     * matching kind decides the operand format, and an instruction that matches none is fatal.
     */
    private void writeInstructions(MethodInfo method, int level) {
        String labelString;
        String ind = indent(level);

        for (Attribute instr = method.getCode();
                instr != null; instr = instr.getNext()) {

            // a label of -1 means the instruction is not a branch target
            if (instr.getLabel() == -1)
                labelString = new String("\t\t");
            else
                labelString = new String("\tL" + instr.getLabel() + ":\t");

            String opName = Opcodes.opcodeName(instr.getOpcode());
            // The preamble ends with a space before operands; the no-operand form builds its line
            // without it, so the semicolon follows the name directly.
            String preamble = ind + labelString + opName + " ";

            if (instr instanceof NoOperandInstruction)
                out.println(ind + labelString + opName + ";");
            else if (instr instanceof BranchInstruction) {
                BranchInstruction bi = (BranchInstruction)instr;

                out.println(preamble + "L" + bi.getTarget() + ";");
            } else if (instr instanceof ShortOperandInstruction)
                out.println(preamble + ((ShortOperandInstruction)instr).getValue() + ";");
            else if (instr instanceof ByteArgInstruction)
                out.println(preamble + ((ByteArgInstruction)instr).getValue() + ";");
            else if (instr instanceof FieldRefAttribute) {
                // Printed as the first value, the class pool index and the second value, then the
                // class description.
                FieldRefAttribute fa = (FieldRefAttribute)instr;
                ClassRef cls = fa.getClassRef();
                int index = fa.getFirstValue();
                int number = fa.getSecondValue();

                out.println(preamble + index + " " + cls.getIndex()
                    + " " + number + ";" + CardUtils.describe(cls));
            } else if (instr instanceof ClassValueInstruction) {
                ClassValueInstruction cvi = (ClassValueInstruction)instr;
                ClassRef cls;

                // With no class ref, 0 stands in the class-index position and describe is called
                // with a null class.
                if ((cls=cvi.getClassRef()) == null)
                    out.println(preamble + cvi.getValue() + " 0" + ";" + CardUtils.describe(cvi.getValue(), cls));
                else
                    out.println(preamble + cvi.getValue() + " " + cls.getIndex()
                        + ";" + CardUtils.describe(cvi.getValue(), cls));
            } else if (instr instanceof ConstantRefAttribute) {
                ConstantRefAttribute cra = (ConstantRefAttribute)instr;
                ClassRef cls = cra.getClassRef();

                out.println(preamble + cls.getIndex() + ";" + CardUtils.describe(cls));
            } else if (instr instanceof MethodRefAttribute) {
                MemberRef mref = ((MethodRefAttribute)instr).getMemberRef();

                out.println(preamble + mref.getIndex() + ";" + CardUtils.describe(mref));
            } else if (instr instanceof LocalIndexInstruction)
                out.println(preamble + ((LocalIndexInstruction)instr).getValue() + ";");
            else if (instr instanceof LookupSwitchInstruction) {
                // Printed as the default label, the pair count, then each match value with its
                // label. matches and targets are read in parallel, and the loop length comes from
                // matches.
                LookupSwitchInstruction swi = (LookupSwitchInstruction)instr;
                int[] values = swi.getMatches();
                int[] targets = swi.getTargets();

                out.print(preamble + "L" + swi.getDefaultTarget() + " " + swi.getPairCount());
                for (int i = 0; i < values.length; i++)
                    out.print(" " + values[i] + " L" + targets[i]);
                out.println(";");
            } else if (instr instanceof InterfaceRefAttribute) {
                MemberReference mref = ((InterfaceRefAttribute)instr).getMemberReference();

                out.println(preamble + mref.getIndex() + ";" + CardUtils.describe(mref));
            } else if (instr instanceof ByteOperandInstruction)
                out.println(preamble + ((ByteOperandInstruction)instr).getValue() + ";");
            else if (instr instanceof TableSwitchInstruction) {
                // Printed as the default label, the low and high bounds, then one label per target
                // in table order.
                TableSwitchInstruction swi = (TableSwitchInstruction)instr;
                int targets[] = swi.getTargets();

                out.print(preamble + "L" + swi.getDefaultTarget() + " ");
                out.print(swi.getLowValue() + " " + swi.getHighValue());
                for (int i = 0; i < targets.length; i++)
                    out.print(" L" + targets[i]);
                out.println(";");
            } else if (instr instanceof PairOperandInstruction) {
                PairOperandInstruction ai = (PairOperandInstruction)instr;

                out.println(preamble + ai.getFirstValue() + " " + ai.getSecondValue() + ";");
            } else
                throw new ConverterFatalError();
        }
    }

    /**
     * Prints each handler as start, end and handler labels, which match the L-prefixed labels on
     * the instruction lines, followed by the catch type's pool index. getCatchType must be
     * non-null for every handler. When there are no handlers, the block is skipped.
     */
    private void writeExceptionTable(MethodInfo method, int level) {
        ExceptionHandler[] table;

        if ((table = method.getHandlers()).length == 0)
            return;

        String ind = indent(level);

        out.println(ind + ".exceptionTable {");
        out.println(ind + "\t// start_block end_block handler_block catch_type_index");
        for (int i = 0; i < table.length; i++) {
            int start = table[i].getStartBlock();
            int end = table[i].getEndBlock();
            int handler = table[i].getHandlerBlock();
            int catchType = table[i].getCatchType().getIndex();

            out.println(ind + "\t"
                + "L" + start + " L" + end + " L" + handler
                + " " + catchType + ";");
        }
        out.println(ind + "}");
    }

    /**
     * A name in this package is returned in source form with no lookups. Otherwise the checker is
     * asked for the export class, which can throw ConverterException, and the pool's package entry
     * supplies the formatted text; a missing entry is fatal.
     */
    private String resolveClassName(String fullName) throws ConverterException {
        ConstantEntry nameEntry;

        if (isThisPackage(fullName))
            return CardUtils.toSourceName(fullName);

        checker.findExportClass(fullName);

        if ((nameEntry = resolver.findPackage(fullName)) == null)
            throw new ConverterFatalError();

        return nameEntry.formatValue();
    }

    /**
     * Only the public bit counts here, so a protected class or interface prints no index, unlike
     * protected fields and methods.
     */
    private static String publicIndexSuffix(int access, int index) {
        if (Modifier.isPublic(access))
            return new String(" " + Integer.toString(index));
        else
            return new String("");
    }

    /**
     * Compares CardUtils.packageOf of the name with the model's package name using equals on the
     * model's name, so a null result from packageOf yields false and the name is treated as
     * external.
     */
    private boolean isThisPackage(String fullName) {
        String packageName = CardUtils.packageOf(fullName);

        return pkg.getPackageName().equals(packageName);
    }

    /**
     * The switch on CardUtils.typeCode picks the printed type. Under case 10, the four primitive
     * array descriptors map straight to names; any other descriptor loses one leading '['
     * (remembered as a "[]" suffix) and then its first and last characters. Example: "[Lp/C;"
     * becomes prefix "[]" and klass "Lp/C;", then "p/C", and prints as the source name of p/C plus
     * "[]" when p is this package.
     */
    private String descriptorToTypeName(String desc) {
        switch (CardUtils.typeCode(desc)) {
        case 10:
            String klass = desc;
            String prefix = "";

            if (desc.equals("[B"))
                return "byte[]";
            else if(desc.equals("[Z"))
                return "boolean[]";
            else if(desc.equals("[S"))
                return "short[]";
            else if(desc.equals("[I"))
                return "int[]";
            else {
                if (desc.startsWith("[")) {
                    prefix = "[]";
                    klass = desc.substring(1);
                }

                // strip the leading 'L' and trailing ';'
                klass = klass.substring(1, klass.length()-1);

                String name;

                if (isThisPackage(klass))
                    name = CardUtils.toSourceName(klass);
                else {
                    ConstantEntry pkg;

                    if ((pkg = resolver.findPackage(klass)) == null)
                        throw new ConverterFatalError();

                    name = pkg.formatValue();
                }

                return (prefix.length() > 0) ? (name + prefix) : (name);
            }
        // Under this code, "Z" prints as boolean and every other descriptor prints as byte.
        case 1:
            if(desc.equals("Z"))
                return "boolean";
            else
                return "byte";
        case 2:
            return "short";
        case 3:
            return "int";
        // Any code other than 1, 2, 3 or 10 is fatal.
        default:
            throw new ConverterFatalError();
        }
    }

    // replaces every non-ASCII character with a \\uXXXX escape
    private static String escapeUnicode(String st) {
        StringBuffer buf = new StringBuffer("");

        for (int i = 0; i < st.length(); i++) {
            if (st.charAt(i) < 0x80)
                buf.append(st.charAt(i));
            else {
                buf.append('\\');
                buf.append('u');
                buf.append(hexDigit((st.charAt(i) >> 12) & 0x0f));
                buf.append(hexDigit((st.charAt(i) >> 8) & 0x0f));
                buf.append(hexDigit((st.charAt(i) >> 4) & 0x0f));
                buf.append(hexDigit(st.charAt(i) & 0x0f));
            }
        }

        return buf.toString();
    }

    /**
     * Masking again keeps any int inside the table's range 0 to 15.
     */
    private static char hexDigit(int d) {
        return hexDigits[d & 0x0f];
    }
}
