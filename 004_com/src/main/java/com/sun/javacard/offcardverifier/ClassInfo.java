package com.sun.javacard.offcardverifier;

import java.io.UnsupportedEncodingException;

/**
 * This class represents a class_info_entry item in the Class component.
 * <pre>
 * class_info {
 *   u1 flags,interface_count;
 *   u2 superclass_ref;
 *   u1 declared_instance_size;
 *   u1 first_reference_token;
 *   u1 reference_count;
 *   u1 public_method_table_base;
 *   u1 public_method_table_count;
 *   u1 package_method_table_base;
 *   u1 package_method_table_count;
 *   u2 public_method_table[public_method_table_count];
 *   u2 package_method_table[package_method_table_count];
 *   interface_info implemented_interfaces[interface_count];
 * }
 * </pre>
 */
public class ClassInfo extends Safeptr {

    /**
     * Create a class_info_entry at the position of the given pointer.
     *
     * @param x Safeptr object
     */
    ClassInfo(Safeptr x) {
        super(x);
    }

    /**
     * The flags member of the class_info structure.
     */
    public int flags() {
        // The high nibble of byte 0 holds the flags; the low nibble holds interface_count, so both
        // values fit in 0..15.
        return u1(0) >> 4;
    }

    /**
     * The interface_count member of the class_info structure.
     * That is: the number of implemented interfaces.
     */
    public int interfaceCount() {
        return u1(0) & 15;
    }

    /**
     * The superinterface_ref member of the class_info structure.
     *
     * @param n 0-based index of the interface
     */
    public int superinterface(int n) {
        // In the interface layout, the u2 superinterface refs start right after byte 0, two bytes
        // each: index 2 sits at offset 5.
        return u2(1 + n * 2);
    }

    int interfaceNamelength() {
        // The name length byte follows the superinterface refs: with 3 interfaces it is at offset
        // 1 + 3*2 = 7.
        int nameOffset = interfaceCount() * 2 + 1;
        return u1(nameOffset);
    }

    public Safeptr interfaceName() {
        Safeptr name = offset(interfaceCount() * 2 + 2);
        return name;
    }

    /**
     * The superclass_ref member of the class_info structure.
     */
    public int superclass() {
        return u2(1);
    }

    /**
     * The declared_instance_size member of the class_info structure.
     */
    public int declaredInstanceSize() {
        return u1(3);
    }

    /**
     * The first_reference_token member of the class_info structure.
     */
    public int firstReferenceIndex() {
        return u1(4);
    }

    /**
     * The reference_count member of the class_info structure.
     */
    public int referenceCount() {
        return u1(5);
    }

    /**
     * The public_method_table_base member of the class_info structure.
     */
    public int publicMethodBase() {
        return u1(6);
    }

    /**
     * The public_method_table_count member of the class_info structure.
     */
    public int publicMethodCount() {
        return u1(7);
    }

    /**
     * The package_method_table_base member of the class_info structure.
     */
    public int packageMethodBase() {
        return u1(8);
    }

    /**
     * The package_method_table_count member of the class_info structure.
     */
    public int packageMethodCount() {
        return u1(9);
    }

    /**
     * The offset to public_method_table member of a class in the Class
     * component.
     *
     * @return offset to public_method_table.
     */
    public Safeptr publicVtable() {
        return offset(10);
    }

    /**
     * The offset to package_method_table member of a class in the Class
     * component.
     *
     * @return offset to package_method_table.
     */
    public Safeptr packageVtable() {
        // The public table entries are 3 bytes wide in extended CAP files (block index plus u2
        // offset) and 2 bytes otherwise, so 4 public methods push this table to offset 22 or 18.
        return offset(10 + publicMethodCount() * (Cap.extended ? 3 : 2));
    }

    /**
     * The public_method entry in the public_method_table in a class_info
     * structure.
     *
     * @param n Method number (0-based)
     */
    public int publicMethod(int n) {
        if(Cap.extended) {
            // 0xffff in the offset field marks an empty slot and is reported as -1 whatever the
            // block byte says.
            if(u2(11 + n * 3) == 0xffff) {
                return -1;
            } else {
                // In an extended file the method offset is relative to its method block, so the
                // block's start offset is added to get an offset in the method component.
                return
                    Cap.methodComp.blockOffset(u1(10 + n * 3))
                    + u2(11 + n * 3);
            }
        } else {
            if(u2(10 + n * 2) == 0xffff) {
                return -1;
            } else {
                return u2(10 + n * 2);
            }
        }
    }

    /**
     * The package method entry in the package_method_table in a
     * class_info structure.
     *
     * @param n method number (0-based)
     */
    public int packageMethod(int n) {
        if(Cap.extended) {
            // The package entries follow the public entries in one array, so the index is shifted
            // by publicMethodCount before scaling by the entry width.
            if(u2(11 + (n + publicMethodCount()) * 3) == 0xffff) {
                return -1;
            } else {
                return
                    Cap.methodComp.blockOffset(
                        u1(10 + (n + publicMethodCount()) * 3))
                    + u2(11 + (n + publicMethodCount()) * 3);
            }
        } else {
            if(u2(10 + (n + publicMethodCount()) * 2) == 0xffff) {
                return -1;
            } else {
                return u2(10 + (n + publicMethodCount()) * 2);
            }
        }
    }

    /**
     * The public_method_entry in the public_method_table in a
     * class_info structure.
     *
     * @param t Token, that is, the method number (0-based)
     *          from the point of view of the constant_pool.
     */
    public int publicMethodToken(int t) {
        // Tokens below publicMethodBase give a negative index; they belong to the superclass, and
        // this table does not hold them.
        return publicMethod(t - publicMethodBase());
    }

    /**
     * The package_method_entry in the package_method_table in a
     * class_info structure.
     *
     * @param t Token, that is, the method number (0-based)
     *          from the point of view of the constant_pool.
     */
    public int packageMethodToken(int t) {
        // Package method tokens carry their top bit set; masking with 127 clears it before the
        // base is subtracted.
        return packageMethod((t & 127) - packageMethodBase());
    }

    public ImplementedInterface firstImplementedInterface() {
        // Implemented interfaces start right after both method tables, whose sizes depend on the
        // entry width used by this CAP format.
        return new ImplementedInterface(offset(10
                + publicMethodCount() * (Cap.extended ? 3 : 2)
                + packageMethodCount() * (Cap.extended ? 3 : 2)));
    }

    //Check that a method with a given offset appears
    //in the public portion of this class_info structure
    public boolean publicMethodWithOffsetExists(int offset) {
        int count = this.publicMethodCount();
        // A slot holding -1 never equals a real offset, so empty slots never match.
        for (int i = 0; i < count; i++) {
            int methodOffset = this.publicMethod(i);
            if (methodOffset == offset) {
                return true;
            }
        }
        return false;
    }

    //Check that a method with a given offset appears
    //in the package portion of this class_info structure
    public boolean packageMethodWithOffsetExists(int offset) {
        int count = this.packageMethodCount();
        for (int i = 0; i < count; i++) {
            int methodOffset = this.packageMethod(i);
            if (methodOffset == offset) {
                return true;
            }
        }
        return false;
    }

    public static String getStringFromBytes(int strLength, Safeptr p) {
        byte[] data = new byte[strLength];
        for (int i = 0; i < strLength; i++) {
            data[i] = (byte) p.u1(i);
        }
        String result = null;
        try {
            // Bytes are decoded as UTF-8; the UnsupportedEncodingException is rethrown as an Error
            // because the JVM is required to support UTF-8.
            result = new String(data, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new Error(e.getMessage());
        }
        return result;
    }

    public ClassPVMTMappingTable getClassPVMTMappingTable() {
        ImplementedInterface fii = this.firstImplementedInterface();
        // next() is stepped interfaceCount times so fii lands on the first byte after the last
        // implemented_interface entry.
        for (int j = this.interfaceCount(); j > 0; j--) {
            fii.next();
        }
        int implInterfacesEnd = fii.ofs;
        int remoteDataLength = 0;
        // Remote classes carry remote data between the interfaces and the mapping table
        if ((this.flags() & 2) != 0) {
            RemoteInfo remoteInfo = new RemoteInfo(this.offset(implInterfacesEnd - this.ofs));
            remoteDataLength = remoteInfo.getRemoteDataLength();
        }
        // The table has one byte per public virtual method, both inherited (below the base) and
        // declared here.
        int totalPublicVirtualMethodCount = this.publicMethodBase() + this.publicMethodCount();
        // Offsets passed to offset() are relative to this structure, hence the subtraction of
        // this.ofs from the absolute end.
        return new ClassPVMTMappingTable(this.offset(implInterfacesEnd - this.ofs + remoteDataLength), totalPublicVirtualMethodCount, this);
    }
}
