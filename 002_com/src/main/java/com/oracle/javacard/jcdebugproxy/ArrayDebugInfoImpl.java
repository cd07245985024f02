package com.oracle.javacard.jcdebugproxy;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.FieldDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

/**
 * An array type: one of the primitive arrays the pool starts with (a fixed id and a name such as
 * "byte[]"), or the array of a class read from a CAP file, whose id is formed within the class's
 * package like the class ids. Arrays have no fields, methods or interfaces.
 */
public class ArrayDebugInfoImpl implements ClassDebugInfo {

    private static final long serialVersionUID = 42L;
    private final ClassFileTokens.ClassDebugInfoImpl element;
    private final String name;
    int classId;
    private short packageId;

    public ArrayDebugInfoImpl(int id, String name) {
        this.classId = id;
        this.name = name;
        this.element = null;
    }

    public ArrayDebugInfoImpl(ClassFileTokens.ClassDebugInfoImpl element) {
        this.element = element;
        this.name = null;
    }

    @Override
    public int getClassID() {
        if (element == null) {
            return classId;
        }
        return 0x00ffffff & ((packageId << 16) | classId | 0x8000);
    }

    @Override
    public byte getJDWPTypeTag() {
        return ClassFileTokens.ARRAY_TYPE;
    }

    @Override
    public String getClassName() {
        return element == null ? name : element.getClassName() + "[]";
    }

    @Override
    public String getClassSignature() {
        return element == null ? VMClassPool.getJNISignature(name) : "[" + element.getClassSignature();
    }

    @Override
    public int getRawAccessFlags() {
        return Modifier.PUBLIC | Modifier.FINAL;
    }

    @Override
    public String getSourceFileName() {
        return null;
    }

    @Override
    public int getClassStatus() {
        return 0;
    }

    @Override
    public String getSuperClass() {
        return "java.lang.Object";
    }

    @Override
    public void setPackageID(short id) {
        packageId = id;
    }

    @Override
    public short getPackageID() {
        return packageId;
    }

    @Override
    public int getLocation() {
        return 0;
    }

    @Override
    public List<FieldDebugInfo> getAllFieldInfo() {
        return Collections.emptyList();
    }

    @Override
    public List<MethodDebugInfo> getAllMethodInfo() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getAllInterfaces() {
        return Collections.emptyList();
    }

    @Override
    public MethodDebugInfo getMethodInfoByIndex(int methodIndex) {
        return null;
    }

    @Override
    public FieldDebugInfo getFieldInfoByIndex(long fieldIndex) {
        return null;
    }

    @Override
    public String toString() {
        return getClassName();
    }
}
