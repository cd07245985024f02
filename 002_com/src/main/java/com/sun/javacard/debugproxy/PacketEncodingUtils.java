/*
 * Helpers for JavaCard debug packets: decoding a packed method ID and resolving it the way a
 * virtual call would against a run-time class, testing access flags, and reading or writing
 * length-prefixed arrays. resolveMethod looks the class and method up in a VMClassPool, then for
 * non-static, non-private methods searches the run-time class's superclass chain for the first
 * method with the same name and raw signature. The one-byte array writers reject lengths or
 * elements that do not fit in a byte.
 */
package com.sun.javacard.debugproxy;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketEncodingUtils {

    public static MethodDebugInfo resolveMethod(VMClassPool pool, int id,
                ClassDebugInfo instanceCl) {
        // method MUST be resolved against real type, since method itself
        // can contain reference to method's caller.

        int clID = id >>> 8;
        // Class ID is the bits above the low 8 and method index the low 8; id 0x1203 gives class
        // 0x12 and index 3, so at most 256 methods per class are addressable.
        int index = id & 0xFF;

        ClassDebugInfo cl = pool.getClassByID(clID);
        if (cl == null) {
            throw new IllegalArgumentException("Can not find "
                    + "class for method ID: 0x"
                    + Integer.toHexString(id));
        }
        MethodDebugInfo meth = cl.getMethodInfoByIndex(index);

        int modifiers = meth.getAccessFlags();
        // static and private methods does not need resolve
        if (isStatic(modifiers) || isPrivate(modifiers)) {
            return meth;
        }

        // 1. we should check if we need to perform "package-dance"
        if (isPackageVisible(modifiers)) {
            // For a package-visible method the search starts at the first ancestor of instanceCl
            // in the declaring class's package, so a same-named method in a subclass from another
            // package is skipped.
            String packName = getPackName(cl.getClassName());
            instanceCl = findFirstFromSamePackage(packName, pool, instanceCl);
        }

        // Searches from instanceCl upward, so a subclass override with the same name and raw
        // signature wins over meth itself.
        return resolve(pool, instanceCl, meth.getName(), meth.getSignatureRaw());
    }


    /**
     * Bit tests use the standard class-file access flags: public 0x0001, private 0x0002, protected
     * 0x0004, static 0x0008.
     */
    public static boolean isStatic(int accessFlags) {
        return (accessFlags & 0x0008) != 0;
    }

    public static boolean isPublic(int accessFlags) {
        return (accessFlags & 0x0001) != 0;
    }

    public static boolean isProtected(int accessFlags) {
        return (accessFlags & 0x0004) != 0;
    }

    public static boolean isPrivate(int accessFlags) {
        return (accessFlags & 0x0002) != 0;
    }

    public static boolean isPackageVisible(int accessFlags) {
        // True only when none of the public, private and protected bits is set.
        return (accessFlags & 0x0007) == 0;
    }

    public static int[] readIntArray(DataInputStream in) throws IOException {
        // Reads a 4-byte count followed by that many 4-byte ints; a negative count throws
        // NegativeArraySizeException.
        int[] retVal = new int[in.readInt()];

        for (int i = 0; i < retVal.length; i++) {
            retVal[i] = in.readInt();
        }

        return retVal;
    }


    public static byte[] readJCBytetArray(DataInputStream in) throws IOException {
        // Length is one unsigned byte, so 0 to 255 bytes follow.
        byte[] retVal = new byte[in.readUnsignedByte()];
        in.readFully(retVal);
        return retVal;
    }

    public static void writeJCBytetArray(DataOutputStream out, byte[] data) throws IOException {
        // Only the low 8 bits of the length are written, so the check must pass first; 300 bytes
        // would otherwise go out with length 44.
        checkThatU1(data.length);
        out.write(data.length);
        out.write(data);
    }


    public static void writeJCInttArray(DataOutputStream out, int[] data) throws IOException {
        checkThatU1(data.length);
        out.write(data.length);

        for (int current : data) {
            // Each element also goes out as a single byte; -1 passes the check and is written as
            // 0xFF.
            checkThatU1(current);
            out.write(current);
        }
    }

    private static void checkThatU1(int val) {
        // Accepts -256 to 255: the upper 24 bits must be all zeros or all ones, so 0x80 passes and
        // 0x100 throws IllegalArgumentException.
        int masked = val & 0xFFFFFF00;
        if ((masked == 0) || (masked == 0xFFFFFF00)) {
            return;
        }
        throw new IllegalArgumentException();
    }


    private static String getPackName(String clName) {
        // "a.b.C" gives "a.b"; a name with no dot gives "".
        int pos = clName.lastIndexOf('.');
        return pos < 0 ? "" : clName.substring(0, pos);
    }



    private static MethodDebugInfo resolve(VMClassPool pool, ClassDebugInfo cl,
                String name, String signature) {
        ClassDebugInfo c;

        // Walks the superclass chain through the pool until a method matches or the pool yields
        // null, then throws.
        while (cl != null) {
            for (MethodDebugInfo methL  : cl.getAllMethodInfo()) {
                if (methL.getName().equals(name) &&
                    methL.getSignatureRaw().equals(signature)) {
                    return methL;
                }
            }

            c = cl;
            cl = pool.getClassBySignature(
                VMClassPool.getJNISignature(c.getSuperClass()));
        }

        throw new IllegalArgumentException("Can not resolve method");
    }


    private static ClassDebugInfo  findFirstFromSamePackage(String packName,
                VMClassPool pool, ClassDebugInfo instanceCl) {

        // Compares package names as strings, so classes in a.b and a.b.c count as different
        // packages.
        while (!packName.equals(getPackName(instanceCl.getClassName()))) {
            instanceCl = pool.getClassBySignature(
                VMClassPool.getJNISignature(instanceCl.getSuperClass()));

            // if instanceCl == null -> this should never happen,
            // because run-time object *HAS* at least one super-class
            // which is from the same package where method is declared.
        }
        return instanceCl;
    }
}
