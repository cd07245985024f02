/*
 * Serves as the client-side reference to an object on a Java Card reached over RMI, turning each
 * call into one command APDU and decoding the card's reply. invoke hashes refKey, the method name
 * and a descriptor into a 16-bit method ID. It sizes the body with computeLc, fills it with
 * writeParams, sends it through the CardAccessor and passes the response to parseAPDU. computeLc
 * and writeParams walk the parameters with the same type rules and must stay in step, because one
 * sizes the array and the other fills it. The stub-style RemoteRef calls and serialization are
 * refused.
 */
package com.sun.javacard.rmiclientlib;

import com.sun.javacard.clientlib.CardAccessor;
import com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class JCRemoteRefImpl implements RemoteRef, InvocationHandler {


    private static ResourceBundle _messages =
            PropertyResourceBundle.getBundle("com/sun/javacard/rmiclientlib/MessagesBundle");

    /**
     * CLA byte of every command; RMI_VERSION fills P1 and P2.
     */
    private static final byte RMI_CLA = (byte)0x80;
    private static final short RMI_VERSION = (short)0x0202;

    /**
     * Card-side identifier of the remote object, sent in every command body and compared by
     * remoteEquals.
     */
    private short objID;
    /**
     * Prepended to the method name and descriptor before hashing, so the method ID depends on this
     * key as well.
     */
    private String refKey;
    private CardAccessor ca;
    /**
     * Supplies the INS byte and decodes return values.
     */
    private CardObjectFactory factory;

    public JCRemoteRefImpl(short objID,
            String refKey,
            CardAccessor ca,
            CardObjectFactory factory) {


        this.objID = objID;
        this.refKey = refKey;
        this.ca = ca;
        this.factory = factory;
    }


    /**
     * Class-name based serialization of this reference is not supported.
     */
    public String getRefClass(ObjectOutput out) {

        throw new UnsupportedOperationException();
    }

    public Object invoke(Remote obj,
            Method method,
            Object[] params,
            long opnum)
    throws IOException, RemoteException, Exception {

        String methodName = method.getName();
        String methodDescriptor = getDescriptor(method);

        short methodHash = computeShortHash(refKey + methodName + methodDescriptor);

        // Lc is sent as one unsigned byte, so the body must not exceed 255 bytes.
        int Lc = computeLc(method, params);
        // Five header bytes (CLA, INS, P1, P2, Lc), then Lc body bytes, then one Le byte. Example:
        // a method taking a short and a 3-byte array has Lc = 4 + 2 + (1 + 3) = 10, so the array
        // holds 16 bytes with Le at index 15.
        byte[] apdu = new byte[Lc + 6];

        apdu[0] = RMI_CLA;
        apdu[1] = factory.getINSByte();
        writeShort(RMI_VERSION, apdu, 2);
        apdu[4] = (byte)Lc;
        // The body opens with the object ID and the method hash, which are the four bytes
        // computeLc starts its count with.
        writeShort(objID, apdu, 5);
        writeShort(methodHash, apdu, 7);
        writeParams(method, params, apdu, 9);
        apdu[Lc + 5] = 0x7F; // Le

        // The reply comes back from the CardAccessor and is checked and decoded by parseAPDU.
        byte [] response = ca.exchangeAPDU(apdu);

        return parseAPDU(response, method);
    }

    /**
     * A constant code agrees with remoteEquals, since equal references then always get equal
     * codes.
     */
    public int remoteHashCode() {

        return 0;
    }

    public String remoteToString() {

        // For example, object ID 5 gives "Card_object_5".
        return "Card_object_" + objID;
    }

    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {

        throw new UnsupportedOperationException();
    }

    public void writeExternal(ObjectOutput out) throws IOException {

        throw new UnsupportedOperationException();
    }

    /**
     * newCall, invoke(RemoteCall) and done are refused with the bundle's "deprecated.1" message;
     * calls have to go through the invoke overloads that take a Method.
     */
    public RemoteCall newCall (RemoteObject obj,
            Operation[] op,
            int opnum,
            long hash)
    throws RemoteException {

        throw new RemoteException(_messages.getString("deprecated.1"));
    }

    public  void invoke (RemoteCall call)
    throws Exception {

        throw new RemoteException(_messages.getString("deprecated.1"));
    }

    public  boolean remoteEquals (RemoteRef ref) {

        try {
            // References are equal only when they share the same CardAccessor instance and the
            // same object ID; refKey and factory are not compared. A null or other RemoteRef type
            // makes the cast or field access throw, which is caught and gives false.
            if (ca != ((JCRemoteRefImpl)ref).ca || objID != ((JCRemoteRefImpl)ref).objID) {

                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public  void done (RemoteCall call)
    throws RemoteException {

        throw new RemoteException(_messages.getString("deprecated.1"));
    }

    /**
     * Builds the method descriptor that goes into the method hash.
     * Non-primitive parameter types are appended by their plain class name.
     */
    private String getDescriptor(Method m) {

        Class paramType[] = m.getParameterTypes();
        Class returnType = m.getReturnType();

        StringBuffer buf = new StringBuffer("(");
        for (int i = 0; i < paramType.length; i++) {
            String className = paramType[i].getName();

            if ("boolean".equals(className)) {
                buf.append("Z");
            }
            else if ("byte".equals(className)) {
                buf.append("B");
            }
            else if ("short".equals(className)) {
                buf.append("S");
            }
            else if ("int".equals(className)) {
                buf.append("I");
            }
            else {
                // Non-primitive names come from Class.getName, so a byte[] parameter appears as
                // "[B". For example, int m(short, byte[]) gives "(S[B)I".
                buf.append(className);
            }
        }
        buf.append(")");

        String returnClassName = returnType.getName();

        if ("boolean".equals(returnClassName)) {
            buf.append("Z");
        }
        else if ("byte".equals(returnClassName)) {
            buf.append("B");
        }
        else if ("short".equals(returnClassName)) {
            buf.append("S");
        }
        else if ("int".equals(returnClassName)) {
            buf.append("I");
        }
        else if ("void".equals(returnClassName)) {
            buf.append("V");
        }
        else if ("[Z".equals(returnClassName)) {
            buf.append("[Z");
        }
        else if ("[B".equals(returnClassName)) {
            buf.append("[B");
        }
        else if ("[S".equals(returnClassName)) {
            buf.append("[S");
        }
        else if ("[I".equals(returnClassName)) {
            buf.append("[I");
        }
        else {
            // Other return types take the JVM form, for example String becomes
            // "Ljava/lang/String;".
            buf.append("L");
            buf.append(returnClassName.replace('.', '/'));
            buf.append(";");
        }

        return buf.toString();
    }

    private static final short computeShortHash(String str) {

        final int h;

        try {
            // "SHA" names SHA-1 in the standard providers.
            MessageDigest md = MessageDigest.getInstance("SHA");
            byte[] hash = md.digest(str.getBytes("UTF-8"));
            if (hash.length >= 2) {
                // The first two digest bytes are read big-endian. & binds before |, and the final
                // cast keeps the low 16 bits, so bytes 0xF0 0xAB give 0xF0AB despite sign
                // extension.
                h = (hash[0] << 8) | hash[1] & 0xff;
            }
            else {
                h = -1;
            }
        }
        catch (IOException ex) {
            // Reached only if UTF-8 encoding fails; the hash is then -1.
            return -1;
        }
        catch (NoSuchAlgorithmException ex) {
            throw new SecurityException(ex.getMessage());
        }

        return (short) h;
    }

    private static int computeLc(Method m,
            Object[] params) {

        // Starts at four for the object ID and the method hash.
        int count = 4;

        Class paramType[] = m.getParameterTypes();

        for (int i = 0; i < m.getParameterTypes().length; i++) {

            String className = paramType[i].getName();

            if ("boolean".equals(className)) {
                count++;
            }
            else if ("byte".equals(className)) {
                count++;
            }
            else if ("short".equals(className)) {
                count += 2;
            }
            else if ("int".equals(className)) {
                count += 4;
            }
            else if (params[i] == null) {
                // null marker
                count++;
            }
            else if ("[Z".equals(className)) {
                // Each primitive array takes one length byte plus its elements at 1, 1, 2 or 4
                // bytes each. Non-null references of any other type add nothing.
                count++;
                count += ((boolean[])params[i]).length;
            }
            else if ("[B".equals(className)) {
                count++;
                count += ((byte[])params[i]).length;
            }
            else if ("[S".equals(className)) {
                count++;
                count += ((short[])params[i]).length * 2;
            }
            else if ("[I".equals(className)) {
                count++;
                count += ((int[])params[i]).length * 4;
            }
        }

        return count;
    }

    private static void writeBoolean(boolean param, byte[] dst, int offset) {

        if (param) {
            dst[offset] = (byte)0x01;
        }
        else {
            dst[offset] = (byte)0x00;
        }
    }

    private static void writeByte(byte param, byte[] dst,int offset) {

        dst[offset] = param;
    }

    /**
     * Big-endian: the high byte goes first.
     */
    private static void writeShort(short param, byte[] dst, int offset) {

        dst[offset] = (byte)(param >> 8);
        dst[(short)(offset + 1)] = (byte)(param );
    }

    /**
     * Big-endian, so 0x01020304 is written as 01 02 03 04.
     */
    private static void writeInt(int param, byte[] dst, int offset) {

        dst[offset] = (byte)(param >> 24);
        dst[(short)(offset + 1)] = (byte)(param >> 16);
        dst[(short)(offset + 2)] = (byte)(param >> 8);
        dst[(short)(offset + 3)] = (byte)(param);
    }

    /**
     * Writes each parameter in the order and with the sizes that computeLc counts. Reflection
     * passes primitives boxed, so each value is unboxed through its wrapper type.
     */
    private static void writeParams(Method m,
            Object[] params,
            byte[] dst,
            int offset) {

        Class paramType[] = m.getParameterTypes();

        for (int i = 0; i < m.getParameterTypes().length; i++) {

            String className = paramType[i].getName();
            if ("boolean".equals(className)) {
                writeBoolean(
                        ((Boolean)params[i]).booleanValue(),
                        dst,
                        offset++);
            }
            else if ("byte".equals(className)) {
                writeByte(
                        ((Byte)params[i]).byteValue(),
                        dst,
                        offset++);
            }
            else if ("short".equals(className)) {
                writeShort(
                        ((Short)params[i]).shortValue(),
                        dst,
                        offset);
                offset += 2;
            }
            else if ("int".equals(className)) {
                writeInt(
                        ((Integer)params[i]).intValue(),
                        dst,
                        offset);
                offset += 4;
            }
            else if (params[i] == null) {
                // null marker
                dst[offset++] = (byte)0xFF;
            }
            else if ("[Z".equals(className)) {
                boolean[] source = ((boolean[])params[i]);
                int paramLen = source.length;
                // The element count goes in one byte ahead of the elements, matching the extra
                // byte computeLc counts.
                dst[offset++] = (byte)paramLen;
                for (int j=0; j<paramLen; j++) {
                    writeBoolean(source[j], dst, offset++);
                }
            }
            else if ("[B".equals(className)) {
                byte[] source = ((byte[])params[i]);
                int paramLen = source.length;
                dst[offset++] = (byte)paramLen;
                for (int j=0; j<paramLen; j++) {
                    writeByte(source[j], dst, offset++);
                }
            }
            else if ("[S".equals(className)) {
                short[] source = ((short[])params[i]);
                int paramLen = source.length;
                dst[offset++] = (byte)paramLen;
                for (int j=0; j<paramLen; j++) {
                    writeShort(source[j], dst, offset);
                    offset += 2;
                }
            }
            else if ("[I".equals(className)) {
                int[] source = ((int[])params[i]);
                int paramLen = source.length;
                dst[offset++] = (byte)paramLen;
                for (int j=0; j<paramLen; j++) {
                    writeInt(source[j], dst, offset);
                    offset += 4;
                }
            }
        }
    }

    private Object parseAPDU(
            byte[] apdu,
            Method m
            ) throws Exception {

        // The status word is read from the first two bytes of the response, high byte first.
        int SW = (((int)apdu[0] & 0xFF) << 8 ) | ((int)apdu[1] &0xFF);
        // Any status other than 0x9000 becomes a RemoteException with the bundle's "fail.1" text
        // followed by the status in hex.
        if (SW != 0x9000) {
            RemoteException RE =  new RemoteException(
                    _messages.getString("fail.1") +
                    Integer.toHexString(SW & 0xFFFF));
            throw RE;
        }

        // Decoding of the return value starts right after the status word and is driven by the
        // method's return type.
        return factory.getObject(
                apdu, 2, m.getReturnType(),
                ca);
    }

    /**
     * Proxy entry point. The other invoke never reads its obj or opnum arguments, so null and 0
     * are passed.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws
            IOException, RemoteException, Throwable {
        return invoke(null, method, args, 0l);
    }
}
