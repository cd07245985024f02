/*
 * Models one class entry of an export file. It is filled in one of two ways. The full constructor
 * derives access flags and registers the class, super and interface names in the shared constant
 * pool. Alternatively, read loads the stored pool indexes and link then turns them back into names
 * once the pool entries are resolved. write emits exactly the layout read consumes, print renders
 * the same data as indented text, and the lookup methods and resolveSuperName work on the name
 * arrays that the constructor or link fills.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.model.CardUtils;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;

/**
 * Class information.
 */
public final class ClassInfo extends CardUtils {
    
    /**
     * Pool index of this class's own class reference; the constructor gets it from addClassRef,
     * which returns the existing index when the name is already in the pool.
     */
    private int nameIndex;
    /**
     * Parallel to superNames: entry i is the pool index of the class reference for superNames[i].
     */
    private int[] superIndexes;
    private String[] superNames;
    /**
     * Parallel to interfaceNames in the same way as superIndexes is to superNames.
     */
    private int[] interfaceIndexes;
    private String[] interfaceNames;
    private FieldInfo[] fields;
    private MethodInfo[] methods;
    /**
     * Passed to every FieldInfo and MethodInfo created in read, so all indexes inside this entry
     * refer to one pool.
     */
    private ConstantPool pool;
    
    /** Constructs an empty object that can be used to read a component. */
    public ClassInfo(ConstantPool pool) {
        this.pool = pool;
    }
    
    /** Constructs a class info object */
    public ClassInfo(CardUtils cardUtils, boolean shareable,
            String[] superNames, String[] interfaceNames, ConstantPool pool,
            FieldInfo[] fields, MethodInfo[] methods) {
        super(cardUtils);
        
        // The synchronized bit is cleared first, and only then are the shareable and remote bits
        // ORed in.
        accessFlags &= ~Modifier.SYNCHRONIZED;
        // 0x800 marks a shareable class, 0x1000 a remote one
        if (shareable)  accessFlags |= 0x800;
        if (cardUtils.isRemote())
            accessFlags |= 0x1000;
        // An interface always gets the abstract bit here; link applies the same rule, with a
        // warning, to entries that were read from a stream.
        if (Modifier.isInterface(accessFlags))
            accessFlags |= Modifier.ABSTRACT;
        
        this.pool = pool;
        // className is inherited; each addClassRef call for a name not yet in the pool appends a
        // new entry, so the pool grows with every unseen name.
        this.nameIndex = pool.addClassRef(className);
        
        this.superNames = superNames;
        this.superIndexes = new int[superNames.length];
        for (int i = 0; i < superNames.length; i++)
            this.superIndexes[i] = pool.addClassRef(superNames[i]);
        
        this.interfaceNames = interfaceNames;
        this.interfaceIndexes = new int[interfaceNames.length];
        for (int i = 0; i < interfaceNames.length; i++)
            this.interfaceIndexes[i] = pool.addClassRef(interfaceNames[i]);
        
        this.fields = fields;
        this.methods = methods;
    }
    
    /** Reads the class info from a binary input stream */
    public final void read(DataInputStream stream) throws IOException {
        // The order here must match write exactly: token byte, flags short, name index, supers,
        // interfaces, fields, methods.
        token = stream.readUnsignedByte();
        // readShort sign-extends, so a flag word with bit 15 set becomes negative; writeShort
        // keeps the low 16 bits, so the bits survive a round trip and the 0x800 and 0x1000 tests
        // are unaffected.
        accessFlags = stream.readShort();
        nameIndex = stream.readUnsignedShort();
        
        superIndexes = new int[stream.readUnsignedShort()];
        for (int i = 0; i < superIndexes.length; i++)
            superIndexes[i] = stream.readUnsignedShort();
        
        // The interface count is one unsigned byte (0 to 255), while every other count here is two
        // bytes.
        interfaceIndexes = new int[stream.readUnsignedByte()];
        for (int i = 0; i < interfaceIndexes.length; i++)
            interfaceIndexes[i] = stream.readUnsignedShort();
        
        fields = new FieldInfo[stream.readUnsignedShort()];
        for (int i = 0; i < fields.length; i++) {
            // Each field and method is built on the same pool and reads its own bytes straight
            // after the previous one, so the stream must already sit at its start.
            fields[i] = new FieldInfo(pool);
            fields[i].read(stream);
        }
        
        methods = new MethodInfo[stream.readUnsignedShort()];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = new MethodInfo(pool);
            methods[i].read(stream);
        }
    }
    
    /**
     * Must run after the pool entries have been resolved, because getName returns the name that
     * ClassRefConstant.resolve sets; an index that is not a class reference makes getClassRef
     * throw ExportFormatException.
     */
    public final void link() {
        className = pool.getClassRef(nameIndex).getName();
        
        superNames = new String[superIndexes.length];
        for (int i = 0; i < superIndexes.length; i++)
            superNames[i] = pool.getClassRef(superIndexes[i]).getName();
        
        interfaceNames = new String[interfaceIndexes.length];
        for (int i = 0; i < interfaceIndexes.length; i++)
            interfaceNames[i] = pool.getClassRef(interfaceIndexes[i]).getName();
        
        for (int i = 0; i < fields.length; i++)
            fields[i].link();
        
        for (int i = 0; i < methods.length; i++)
            methods[i].link();
        
        // A read interface lacking the abstract bit is reported with its name in dotted form
        // (a/b/C prints as a.b.C), then the bit is set so a later write carries it.
        if (isInterface() && !isAbstract()) {
            Log.reportWarning("flags.1",
                    new Object[] {getClassName().replace('/', '.')});
            setAbstract(true);
        }
    }
    
    /** Prints the class info to a text stream */
    public final void print(PrintWriter p, int indent) {
        StringBuffer blk = new StringBuffer();
        for (int i = 0; i < 2; i++)
            blk.append("\t");
        String pad = blk.toString();
        p.println(pad + "class_info {\t\t// " + className);
        p.println(pad + "\ttoken\t" + token);
        
        // These two bits are taken out before Modifier.toString, which would otherwise render
        // 0x800 as the standard strictfp modifier, and are printed by name instead.
        boolean shareable =
                (accessFlags & 0x800) != 0;
        boolean remote =
                (accessFlags & 0x1000) != 0;
        int cleanAccessFlags = accessFlags;
        cleanAccessFlags &= ~0x800;
        cleanAccessFlags &= ~0x1000;
        
        p.print(pad + "\taccess_flags\t" +
                Modifier.toString(cleanAccessFlags));
        if (shareable)
            p.print(" shareable");
        if (remote)
            p.println(" remote");
        else
            p.println();
        // The lines below use superNames and interfaceNames, so after read, link must be called
        // before print.
        p.println(pad + "\tname_index\t" + nameIndex + "\t\t// " + className);
        
        p.println(pad + "\texport_supers_count\t" + superIndexes.length);
        p.println(pad + "\tsupers {");
        for (int i = 0; i < superIndexes.length; i++)
            p.println(pad + "\t\tconstant_pool_index\t" + superIndexes[i]
                    + "\t\t// " + superNames[i]);
        p.println(pad + "\t}");
        
        p.println(pad + "\texport_interfaces_count\t" +
                interfaceIndexes.length);
        p.println(pad + "\tinterfaces {");
        for (int i = 0; i < interfaceIndexes.length; i++)
            p.println(pad + "\t\tconstant_pool_index\t" + interfaceIndexes[i]
                    + "\t\t// " + interfaceNames[i]);
        p.println(pad + "\t}");
        
        p.println(pad + "\texport_fields_count\t" + fields.length);
        p.println(pad + "\tfields {");
        for (int i = 0; i < fields.length; i++)
            fields[i].print(p, 3);
        p.println(pad + "\t}");
        
        p.println(pad + "\texport_methods_count\t" + methods.length);
        p.println(pad + "\tmethods {");
        for (int i = 0; i < methods.length; i++)
            methods[i].print(p, 4);
        p.println(pad + "\t}");
        p.println(pad + "}");
    }
    
    /** Writes the class info to an output stream */
    public final void write(DataOutputStream stream) throws IOException {
        stream.writeByte(token);
        stream.writeShort(accessFlags);
        stream.writeShort(nameIndex);
        
        stream.writeShort(superIndexes.length);
        for (int i = 0; i < superIndexes.length; i++)
            stream.writeShort(superIndexes[i]);
        
        // One byte, matching the single-byte count that read expects.
        stream.writeByte(interfaceIndexes.length);
        for (int i = 0; i < interfaceIndexes.length; i++)
            stream.writeShort(interfaceIndexes[i]);
        
        stream.writeShort(fields.length);
        for (int i = 0; i < fields.length; i++)
            fields[i].write(stream);
        
        stream.writeShort(methods.length);
        for (int i = 0; i < methods.length; i++)
            methods[i].write(stream);
        
        // Flushes so the whole entry reaches the underlying stream before the method returns.
        stream.flush();
    }
    
    /**
     * Returns the internal array itself, so changes made by the caller alter this entry.
     */
    public final String[] getSuperNames() {
        return superNames;
    }
    
    public final String[] getInterfaceNames() {
        return interfaceNames;
    }
    
    /**
     * Linear search that returns the first method whose name and descriptor both match, or null
     * when none does.
     */
    public final MethodInfo findMethod(String name, String descriptor) {
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getName().equals(name) &&
                    methods[i].getDescriptor().equals(descriptor))
                return methods[i];
        return null;
    }
    
    /**
     * Compares pool indexes rather than strings, returning the first match or null.
     */
    public final MethodInfo findMethodByNameIndex(int nameIndex) {
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getNameIndex() == nameIndex)
                return methods[i];
        return null;
    }
    
    public final MethodInfo[] getMethods() {
        return methods;
    }
    
    public final FieldInfo findField(String name, String descriptor) {
        for (int i = 0; i < fields.length; i++)
            if (fields[i].getName().equals(name) &&
                    fields[i].getDescriptor().equals(descriptor))
                return fields[i];
        return null;
    }
    
    public final FieldInfo[] getFields() {
        return fields;
    }
    
    /** Overrides the isRemote() method in CardUtils to get the remote flag
     * from the Access Flags in the component.
     */
    @Override
    public final boolean isRemote() {
        // Reads the remote bit from this entry's stored flags instead of the CardUtils setting.
        if ((accessFlags & 0x1000) != 0) return true;
        else return false;
    }
    
    /** Retrieve the direct super class from an export set */
    public final String resolveSuperName(ExportLoader loader)
            throws ConverterException {
        String superName;
        
        // A name cached by an earlier call is returned without loading any export class; a single
        // listed super is taken as the direct one and cached.
        if ((superName = super.getSuperName()) != null) {
            return superName;
        } else if (superNames.length == 1) {
            super.setSuperName(superNames[0]);
            return superNames[0];
        }
        
        int[] superCount = new int[superNames.length];
        ClassInfo clazz;
        int j = -1;
        
        // The direct superclass lists the most supers, so j ends at the largest count; a missing
        // export class makes clazz null and throws.
        for (int i = 0; i < superCount.length; i++) {
            clazz = loader.findExportClass(superNames[i]);
            superCount[i] = clazz.superIndexes.length;
            // Strict greater-than keeps the earlier index on a tie. Example: supers
            // [java/lang/Object, A, B] where B extends A give counts 0, 1, 2, so j ends at 2 and B
            // is cached and returned.
            if (j < 0 || superCount[i] > superCount[j]) {
                j = i;
            }
        }
        
        // j stays -1 only when superNames is empty, in which case null is returned and nothing is
        // cached.
        if (j >= 0) {
            super.setSuperName(superNames[j]);
            return superNames[j];
        } else {
            return null;
        }
    }
    
}
