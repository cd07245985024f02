package com.sun.javacard.exportfile;

import com.sun.javacard.basicstructure.ClassDefinition;
import com.sun.javacard.converter.util.Notifier;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;

/**
 * This encapsulates the export file representation of members of Class Section
 * inCap Cap file
 *
 */
public class EfClass extends ClassDefinition {
    /**
     * Export-file class flags that sit above the standard Java modifier bits.
     */
    public static final short ACC_SHAREABLE = 0x0800;
    public static final short ACC_REMOTE = 0x1000;

    // token is inherited from ClassDefinition
    // flags is inherited from ClassDefinition
    private int name_index;

    private int[] super_class_indexes;
    private String[] super_class_names;

    private int[] interface_indexes;
    private String[] interface_names;

    private EfField[] fields;
    private EfMethod[] methods;

    private EfConstantPool constant_pool;
    
    /**
     * Constructor with an existing constant_pool as param
     * used in parsing exp, binary cap, ef_file 
     * @param constant_pool An existing constant_pool to put a reference of in 
     */
    public EfClass(EfConstantPool constant_pool) {
        // Used before parse(). Fields and methods created during parsing share this same pool.
        this.constant_pool = constant_pool;
    }

    /**
     * Constructor Used to form export file from an inmemory representation of Cap
     * file
     *
     * @param constant_pool An existing constant_pool to put a reference of in 
     */
    public EfClass(ClassDefinition classDefn, boolean shareable,
            String[] super_class_names, String[] interface_names,
            EfConstantPool constant_pool, EfField[] fields, EfMethod[] methods) {
        super(classDefn);
        // 0x0020 is ACC_SUPER, which this representation does not carry.
        access_flags &= ~0x0020; // Turn off the ACC_SUPER flag
        this.access_flags = shareable ? (short) (this.access_flags | ACC_SHAREABLE) : this.access_flags;
        this.access_flags = classDefn.isRemote() ? (short) (this.access_flags | ACC_REMOTE) : this.access_flags;
    	// Every interface is also marked abstract.
    	this.access_flags |= Modifier.isInterface(this.access_flags) ? (short) (Modifier.ABSTRACT) : 0;
        this.constant_pool = constant_pool;
        // Adds the class name to the pool, or reuses an existing entry, and keeps its index.
        name_index = constant_pool.addConstantClassRef(super.class_name);

        this.super_class_names = super_class_names;
        // The index arrays parallel the name arrays, so position i in one always matches position
        // i in the other.
        super_class_indexes = new int[super_class_names.length];
        for (int i = 0; i < super_class_names.length; ++i) {
            super_class_indexes[i] = constant_pool.addConstantClassRef(super_class_names[i]);
        }

        this.interface_names = interface_names;
        interface_indexes = new int[interface_names.length];
        for (int i = 0; i < interface_names.length; ++i) {
            interface_indexes[i] = constant_pool.addConstantClassRef(interface_names[i]);
        }

        this.fields = fields;
        this.methods = methods;
    }

    /**
     * To check whether the type is shareable
     */
    public boolean isShareableType() {
        return (access_flags & ACC_SHAREABLE) != 0;
    }

    /**
     * from binary exp or cap, populate this object Only underlying indexes are
     * parsed out actual infomation needs to be resolved by calling resolve()
     */
    public void parse(DataInputStream dataInputStream) throws java.io.IOException {
        // The read order here must stay identical to the write order in toBinary.
        token = dataInputStream.readUnsignedByte();

        // Flags are read signed, so ACC_SHAREABLE and ACC_REMOTE stay in their bit positions.
        access_flags = dataInputStream.readShort();
        
        name_index = dataInputStream.readUnsignedShort();

        super_class_indexes = new int[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < super_class_indexes.length; ++i) {
            super_class_indexes[i] = dataInputStream.readUnsignedShort();
        }

        // The interface count is a single byte, unlike the two-byte counts around it; the limit is
        // 255 interfaces.
        interface_indexes = new int[dataInputStream.readUnsignedByte()];
        for (int i = 0; i < interface_indexes.length; ++i) {
            interface_indexes[i] = dataInputStream.readUnsignedShort();
        }

        // parse fields
        fields = new EfField[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < fields.length; ++i) {
            // Each member gets this class's pool so it can resolve its own indexes later.
            fields[i] = new EfField(constant_pool);
            fields[i].parse(dataInputStream);
        }

        // parse methods
        methods = new EfMethod[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < methods.length; ++i) {
            methods[i] = new EfMethod(constant_pool);
            methods[i].parse(dataInputStream);
        }
    }

    /**
     * Called after parsing from a binary exp or binary cap file, to resolve
     * references and get information from constant_pool
     *
     */
    public void resolve() {
        // Requires parse() to have run and every referenced pool entry to be resolvable as a class
        // reference.
        this.class_name = constant_pool.getConstantClassRef(name_index).getClassName();

        this.super_class_names = new String[super_class_indexes.length];
        for (int i = 0; i < super_class_indexes.length; ++i) {
            super_class_names[i] = constant_pool.getConstantClassRef(super_class_indexes[i]).getClassName();
        }

        this.interface_names = new String[interface_indexes.length];

        for (int i = 0; i < interface_indexes.length; ++i) {
            interface_names[i] = constant_pool.getConstantClassRef(interface_indexes[i]).getClassName();
        }

        for (EfField field : fields) {
            field.resolve();
        }

        for (EfMethod method : methods) {
            method.resolve();
        }
        // An interface without the abstract flag is repaired here after a warning, matching the
        // rule the constructor enforces.
        if(isInterfaceType() && ! isAbstract()){
            Notifier.warning("flags.1", new Object[]{getClassName().replace('/', '.')});
            setAbstract(true);
        }
    }

    /**
     * write the infomation encapsulated by this object to an text file, based on
     * information already parsed
     *
     */
    public void toText(PrintWriter printWriter, int indentLevel) throws java.io.IOException {
        StringBuffer sb = new StringBuffer();
        int i;

        for (i = 0; i < indentLevel; ++i) {
            sb.append("\t");
        }
        String indent = sb.toString();

        printWriter.println(indent + "class_info {" + "\t\t// " + class_name);
        printWriter.println(indent + "\ttoken\t" + token);
        // print the access_flags in java format, namely,
        // public/protected/final/class/interface,etc.
        boolean shareable = (access_flags & ACC_SHAREABLE) != 0;
        boolean remote = (access_flags & ACC_REMOTE) != 0;
        // Removes the export-only bits so Modifier.toString prints only Java modifiers.
        int flags = access_flags & ( ~ACC_SHAREABLE) & (~ACC_REMOTE);
        printWriter.print(indent + "\taccess_flags\t" + Modifier.toString(flags));
        if (shareable) {
            printWriter.print(" shareable");
        }
        if (remote) {
            // The line ends after "remote" or, without it, on the next call, so shareable and
            // remote share one line.
            printWriter.println(" remote");
        } else {
            printWriter.println();
        }
        // print name_index and its real string value
        printWriter.println(indent + "\tname_index\t" + name_index + "\t\t// " + class_name);

        printWriter.println(indent + "\texport_supers_count\t" + super_class_indexes.length);
        printWriter.println(indent + "\tsupers {");
        for (i = 0; i < super_class_indexes.length; ++i) {
            printWriter.println(indent + "\t\tconstant_pool_index\t" + super_class_indexes[i] + "\t\t// " + super_class_names[i]);
        }
        printWriter.println(indent + "\t}");

        printWriter.println(indent + "\texport_interfaces_count\t" + interface_indexes.length);
        printWriter.println(indent + "\tinterfaces {");
        for (i = 0; i < interface_indexes.length; ++i) {
            printWriter.println(indent + "\t\tconstant_pool_index\t" + interface_indexes[i] + "\t\t// " + interface_names[i]);
        }
        printWriter.println(indent + "\t}");

        printWriter.println(indent + "\texport_fields_count\t" + fields.length);
        printWriter.println(indent + "\tfields {");
        for (EfField field : fields) {
            field.toText(printWriter, indentLevel + 1);
        }
        printWriter.println(indent + "\t}");

        printWriter.println(indent + "\texport_methods_count\t" + methods.length);
        printWriter.println(indent + "\tmethods {");
        for (EfMethod method : methods) {
            // Methods are indented two levels deeper, while fields are indented one level deeper.
            method.toText(printWriter, indentLevel + 2);
        }
        printWriter.println(indent + "\t}");

        printWriter.println(indent + "}");

    }

    /**
     * write the infomation encapsulated by this object to an binary cap file
     *
     */
    public void toBinary(DataOutputStream dataOutputStream) throws java.io.IOException {
        // token
        dataOutputStream.writeByte(token);

        // access flags
        dataOutputStream.writeShort(access_flags);

        // name index
        dataOutputStream.writeShort(name_index);

        // super class_indexes
        dataOutputStream.writeShort(super_class_indexes.length);
        for (int superClassIndex : super_class_indexes) {
            dataOutputStream.writeShort(superClassIndex);
        }

        // interface indexes
        dataOutputStream.writeByte(interface_indexes.length);
        for (int interfaceIndex : interface_indexes) {
            dataOutputStream.writeShort(interfaceIndex);
        }

        // fields
        dataOutputStream.writeShort(this.fields.length);
        for (EfField field : fields) {
            field.toBinary(dataOutputStream);
        }

        // methods
        dataOutputStream.writeShort(this.methods.length);
        for (EfMethod method : methods) {
            method.toBinary(dataOutputStream);
        }

        // Flushes the stream after the class and all of its members have been written.
        dataOutputStream.flush();
    }

    public int getNameIndex() {
        return name_index;
    }

    /**
     * Returns the internal array itself, in the same order as getSuperClassNames.
     */
    public int[] getSuperClasses() {
        return super_class_indexes;
    }

    /**
     * return an array of The fully qualified class names of super_class_indexes
     * the serequence is same as super_class_indexes
     */
    public String[] getSuperClassNames() {
        return super_class_names;
    }

    public int[] getInterfaces() {
        return interface_indexes;
    }

    /**
     * return an array of The fully qualified class names of interface_indexes
     * the serequence is same as interface_indexes
     */
    public String[] getInterfaceNames() {
        return interface_names;
    }

    /**
     * Returns the class method matching a given name and signature Returns null
     * if it does not exist
     */
    public EfMethod getMethod(String name, String signature) {
        // Both the name and the descriptor must match, so overloads are told apart. The first
        // match wins.
        for (EfMethod method : methods) {
            if (method.getMethodName().equals(name) && method.getMethodDescriptor().equals(signature)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns the class method matching a given method token Returns null if it
     * does not exist.
     */
    public EfMethod getMethod(int methodToken) {
        // Returns the first method with this token, or null if none matches.
        for (EfMethod method : methods) {
            if (method.getMethodToken() == methodToken) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns the list of class methods as an array
     */
    public EfMethod[] getMethods() {
        return methods;
    }

    /**
     * Returns the class field matching a given name and signature Returns null
     * if it does not exist
     */
    public EfField getField(String name, String signature) {
        for (EfField field : fields) {
            if (field.getFieldName().equals(name) && field.getFieldDescriptor().equals(signature)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the list of class fields as an array
     */
    public EfField[] getFields() {
        return fields;
    }

    /**
     * returns true if the exp file of the class has at least one field entry of
     * type api reference
     */
    public boolean hasReferenceAPIField() {
        // With no fields the loop would also return false; this check just exits early.
        if (getFields().length == 0) {
            return false;
        } else {
            for (int i = 0; i < getFields().length; i++) {
                if (getFields()[i].isReferenceType()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For debug prints the array of fields
     */
    public void printFields() {
        EfField field;
        String str = "";
        System.out.println("\n Fields of " + getClassName() + " (in exp file)");
        for (int j = 0; j < fields.length; j++) {
            field = fields[j];
            str = "" + j + " " + field.getFieldToken() + " "
                    + (field.isPublic() ? "public" : "") + " "
                    + (field.isProtected() ? "protected" : "") + " "
                    + (field.isStatic() ? "static" : "") + " "
                    + (field.isFinal() ? "final" : "") + " "
                    + field.getFieldDescriptor() + " " + field.getFieldName();
            System.out.println(str);
        }

    }

    /**
     * For debug: prints the array of methods
     */
    public void printMethods() {
        EfMethod method;
        String str = "";
        System.out.println("\n Methods of " + getClassName() + " (in exp file)");
        for (int j = 0; j < methods.length; j++) {
            method = methods[j];
            str = "" + j + " " + method.getMethodToken() + " "
                    + (method.isPublic() ? "public" : "") + " "
                    + (method.isProtected() ? "protected" : "") + " "
                    + (method.isStatic() ? "static" : "") + " "
                    + (method.isFinal() ? "final" : "") + " "
                    + (method.isAbstract() ? "abstract" : "") + " "
                    + method.getMethodDescriptor() + " " + method.getMethodName();
            System.out.println(str);
        }

    }

    /**
     * returns true if the class is remote
     *
     */
    @Override
    public boolean isRemote() {
        return (access_flags & ACC_REMOTE) != 0;
    }

    /**
     * Get the super class entry for this class from an existing class file
     * representation the super class entry in class file representation does not
     * contain actual infomation, but it is needed by the converter
     */
    public String getSuperClassName(ExportFileManager exportFileManager) throws Exception {
        // A cached answer is returned without any lookup in exportFileManager.
        String superClassName = super.getSuperClassName();

        if (superClassName != null) {
            return superClassName;
        }

        // A single super is taken as the direct one and is cached.
        if (super_class_names.length == 1) {
            super.setSuperClassName(super_class_names[0]);
            return super_class_names[0];
        }

        int[] lengths = new int[this.super_class_names.length];

        int pos = -1;

        int max = -1;

        // the direct super class is the one with the most super classes of its own
        for (int i = 0; i < lengths.length; i++) {
            // Each super must be loadable through exportFileManager. The deepest one is the direct
            // super: if B extends A, B lists 1 super and A lists 0, so B is chosen. On ties the
            // first one listed wins.
            lengths[i] = exportFileManager.getClass(this.super_class_names[i]).getSuperClasses().length;
            if (lengths[i] > max) {
                max = lengths[i];
                pos = i;
            }
        }

        // pos stays -1 only when super_class_names is empty, and then null is returned.
        if (pos >= 0) {
            super.setSuperClassName(super_class_names[pos]);
            return super_class_names[pos];
        }

        return null;
    }
}
