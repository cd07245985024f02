/*
 * Decodes the card's reply to a remote method call into either a client-side return value or a
 * thrown exception. getObject first has throwException read the leading tag byte. A normal tag
 * lets decoding go on. Exception, exception-subclass and error tags become a matching Java
 * exception through throwIt, throwSubclass and throwError, and any other tag becomes a
 * RemoteException. After a normal tag, primitives, void and four primitive array types are read
 * big-endian from the bytes after the tag, while every other return type is passed to the
 * subclass's getRemoteObject; all messages come from one shared resource bundle.
 */
package com.sun.javacard.javax.smartcard.rmiclient;

import com.sun.javacard.clientlib.CardAccessor;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.StubNotFoundException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javacard.framework.APDUException;
import javacard.framework.CardException;
import javacard.framework.CardRuntimeException;
import javacard.framework.ISOException;
import javacard.framework.PINException;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;
import javacard.framework.UserException;
import javacard.framework.service.ServiceException;
import javacard.security.CryptoException;

import lorvozo.biometry.BioException;
import lorvozo.external.ExternalException;
import lorvozo.framework.tlv.TLVException;
import lorvozo.framework.util.UtilException;

/**
 * Subclasses supply how a remote reference is rebuilt (getRemoteObject) and which reference format
 * to report (getRemoteRefFormat); parsing of tags, plain values and exceptions stays fixed in this
 * class.
 */
public abstract class CardObjectFactory {
    /**
     * Shared by all instances and loaded during class initialization, so a missing bundle makes
     * loading the class fail, and each getString call throws MissingResourceException if its key
     * is absent.
     */
    private static ResourceBundle _messages =
        PropertyResourceBundle.getBundle("com/sun/javacard/javax/smartcard/rmiclient/MessagesBundle");

    //APDU protocol contants
    private static final byte NORMAL_TAG   = (byte)0x81; //non-exception result
    /**
     * Every response starts with one of these tag bytes: after 0x82 or 0x83 come an exception type
     * byte and a two-byte reason, after 0x99 a two-byte error code, and after 0x81 the encoded
     * return value.
     */
    private static final byte EXCEPTION_TAG         = (byte)0x82; //exception class
    private static final byte EXCEPTION_SUBCLASS_TAG = (byte)0x83; //subclass
    private static final byte ERROR_TAG    = (byte)0x99; //error
    /**
     * Public format codes available to subclasses and callers; the decoding in this class never
     * reads them.
     */
    public  static final byte REF_FORMAT_NONE       = 0;
    public  static final byte REF_FORMAT_CLASS      = 1;
    public  static final byte REF_FORMAT_INTERFACES = 2;

    /**
     * Instruction byte kept for callers through setINSByte and getINSByte; it starts at 0 and the
     * decoding here does not consult it.
     */
    private byte invokeINS = 0;

    //index of supported exceptions
    private static final byte Throwable_Type = (byte)0;
    /**
     * Type codes the card sends after an exception or subclass tag, grouped by value: 0 to 12 for
     * java.lang, java.io and java.rmi types, 32 to 39 for javacard.framework, 48 for
     * javacard.security, 64 for the service package and 80 upward for the remaining packages.
     */
    private static final byte ArithmeticException_Type = (byte)1;
    private static final byte ArrayIndexOutOfBoundsException_Type = (byte)2;
    private static final byte ArrayStoreException_Type = (byte)3;
    private static final byte ClassCastException_Type = (byte)4;
    private static final byte Exception_Type = (byte)5;
    private static final byte IndexOutOfBoundsException_Type = (byte)6;
    private static final byte NegativeArraySizeException_Type = (byte)7;
    private static final byte NullPointerException_Type = (byte)8;
    private static final byte RuntimeException_Type = (byte)9;
    private static final byte SecurityException_Type = (byte)10;
    private static final byte java_io_IOException_Type = (byte)11;
    private static final byte java_rmi_RemoteException_Type = (byte)12;
    private static final byte APDUException_Type = (byte)32;
    private static final byte CardException_Type = (byte)33;
    private static final byte CardRuntimeException_Type = (byte)34;
    private static final byte ISOException_Type = (byte)35;
    private static final byte PINException_Type = (byte)36;
    private static final byte SystemException_Type = (byte)37;
    private static final byte TransactionException_Type = (byte)38;
    private static final byte UserException_Type = (byte)39;
    private static final byte CryptoException_Type = (byte)48;
    private static final byte ServiceException_Type = (byte)64;
    private static final byte BioException_Type = (byte)80;
    private static final byte ExternalException_Type = (byte)96;
    private static final byte TLVException_Type = (byte)112;
    /**
     * The cast (byte)128 wraps to -128, so the card must send 0x80 for this code, and the switch
     * cases compare against the wrapped value.
     */
    private static final byte UtilException_Type = (byte)128;


    //This method is responsible for analyzing the response from the card, and to either
    //return the correct response or throw the correct exception.
    public Object getObject(byte[] buf, int off, Class<?> returnType, CardAccessor cal)
        throws RemoteException, StubNotFoundException, Exception {

        // Throws at once for exception, subclass and error tags, so the code below runs only after
        // a normal tag; the call sits outside the try, so index errors raised during exception
        // decoding are not rewrapped here.
        throwException(buf, off);
        try {
            // Class.getName gives keywords for primitives and names starting with "[" for arrays,
            // e.g. "[B" for byte[]; char, long, float, double and every class or interface type
            // fall through to getRemoteObject.
            String tName = returnType.getName();
            if (tName.startsWith("[") || "boolean".equals(tName) || "byte".equals(tName) ||
		"short".equals(tName) || "int".equals(tName) || "void".equals(tName)) {
                return getNonRemoteObject(buf, off, returnType);
            } else {
                return getRemoteObject(buf, off, cal);
            }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            // Any read past the end of buf while decoding, e.g. a short return with only one byte
            // after the tag, is reported as a short response instead of the raw index exception.
            throw new RemoteException(_messages.getString("response.too_short"));
        }
    }

    //This method is responsible for retrieving remote references from card and returning valid
    //client-side remote reference (either stub of proxy).
    protected abstract Remote getRemoteObject(byte[] buf, int off, CardAccessor cal) throws Exception;

    //This method is responsible for returning non-remote return objects
    private Object getNonRemoteObject(byte[] buf, int off, Class<?> returnType) throws RemoteException, Exception {
        // Checks the tag again at the same offset; once it returns, the tag was normal and off++
        // moves to the first value byte.
        throwException(buf, off);
        off++;
        String tName = returnType.getName();
        if ("boolean".equals(tName)) {
            return readBooleanObject(buf, off);
        }
        if ("byte".equals(tName)) {
            return readByteObject(buf, off);
        }
        if ("short".equals(tName)) {
            return readShortObject(buf, off);
        }
        if ("int".equals(tName)) {
            return readIntegerObject(buf, off);
        }
        if ("void".equals(tName)) {
            return readVoidObject(buf, off);
        }
        if ("[Z".equals(tName)) {
            return readBooleanArray(buf, off);
        }
        if ("[B".equals(tName)) {
            return readByteArray(buf, off);
        }
        if ("[S".equals(tName))
            return readShortArray(buf, off);
        if ("[I".equals(tName))
            return readIntArray(buf, off);
        // Reached for array types other than boolean, byte, short and int, such as "[J" or any
        // object array.
        throw new RemoteException(_messages.getString("other.1"));
    }

    public void setINSByte(byte i) {
        invokeINS = i;
    }
    public byte getINSByte() {
        return invokeINS;
    }

    //Subclasses of this class must specify which format to use in the method reference APDU.
    public abstract byte getRemoteRefFormat();

    //utility methods
    private boolean readBoolean(byte[] apdu, int offset) {
        // Any nonzero byte decodes as true and only 0 as false, for single values and boolean
        // array elements alike.
        if (apdu[offset] == ((byte)0)) {
            return false;
        } else {
            return true;
        }
    }
    private byte readByte(byte[] apdu, int offset) {
        return apdu[offset]; // sign extension good
    }
    private short readShort(byte[] apdu, int offset) {
        // The high byte keeps its sign and the low byte is masked to 0 to 255, e.g. 0xFF 0x80
        // gives 0xFFFFFF80, which the cast turns into -128, and 0x01 0x02 gives 258.
        return (short) (((apdu[offset]) << 8) | (apdu[(offset+1)] & 0xff)); //kind of sign extension good.
    }
    private int readInt(byte[] apdu, int offset) {
        // Big-endian: the masks remove the sign extension of the lower three bytes so a negative
        // byte cannot set higher bits, e.g. 0x00 0x80 0x00 0x01 gives 0x00800001 and not a
        // negative value.
        return  (apdu[offset] << 24) |
            ((apdu[(offset+1)] << 16) & 0xff0000) |
            ((apdu[(offset+2)] << 8) & 0xff00) |
            (apdu[(offset+3)] & 0xff); //kind of sign extension good
    }
    private Boolean readBooleanObject(byte[] apdu, int offset) {
        boolean b = readBoolean(apdu, offset);
        return (Boolean)b; //autoboxing
    }
    private Byte readByteObject(byte[] apdu, int offset) {
        byte b = readByte(apdu, offset);
        return (Byte)b; //autoboxing
    }
    private Short readShortObject(byte[] apdu, int offset) {
        short s = readShort(apdu, offset);
        return (Short)s; //autoboxing
    }
    private Integer readIntegerObject(byte[] apdu, int offset) {
        int i = readInt(apdu, offset);
        return (Integer)i; //autoboxing
    }
    private Void readVoidObject(byte[] apdu, int offset) {
        // Consumes no bytes; a void call always yields null.
        return null;
    }

    private boolean[] readBooleanArray(byte[] apdu, int offset) {
        boolean []azResult = null;
        // A length byte of 0xFF marks a null array, so a non-null array holds at most 254
        // elements.
        if (apdu[offset] == (byte)0xff) { // null array
            return azResult;
        }
        // The length is read unsigned, e.g. 0x80 gives 128 elements, each taking one byte after
        // the length byte.
        int n = apdu[offset] & 0x00ff;
        int curr_offset = offset + 1;
        azResult = new boolean[n];
        for (int i = 0; i < n; i++) {
            azResult[i] = readBoolean(apdu, curr_offset);
            curr_offset++;
        }
        return azResult;
    }

    private byte[] readByteArray(byte[] apdu, int offset) {
        byte []abResult = null;
        if (apdu[offset] == (byte)0xff) { // null array
            return abResult;
        }
        // Same layout as boolean arrays: one length byte, then one signed byte per element.
        int n = apdu[offset] & 0x00ff; //unsigned byte
        int curr_offset = offset + 1;
        abResult = new byte[n];
        for (int i = 0; i < n; i++) {
            abResult[i] = readByte(apdu, curr_offset);
            curr_offset++;
        }
        return abResult;
    }

    private short[] readShortArray(byte[] apdu, int offset) {
        short []asResult = null;
        if (apdu[offset] == (byte)0xff) { // null array
            return asResult;
        }
        // Elements follow the length byte at two bytes each, so n elements need 1 + 2n bytes after
        // the tag.
        int n = apdu[offset] & 0x00ff;
        int curr_offset = offset + 1;
        asResult = new short[n];
        for (int i = 0; i < n; i++) {
            asResult[i] = readShort(apdu, curr_offset);
            curr_offset += 2;
        }
        return asResult;
    }

    private int[] readIntArray(byte[] apdu, int offset) {
        int []aiRestult = null;
        if (apdu[offset] == (byte)0xff) { // null array
            return aiRestult;
        }
        // Four bytes per element, e.g. length 2 reads bytes offset+1 to offset+4 and then offset+5
        // to offset+8.
        int n = apdu[offset] & 0x00ff; //unsigned byte
        int curr_offset = offset + 1;
        aiRestult = new int[n];
        for (int i = 0; i < n; i++) {
            aiRestult[i] = readInt(apdu, curr_offset);
            curr_offset += 4;
        }
        return aiRestult;
    }

    private void throwException(byte[] buffer, int offset) throws Exception {
        byte tag;
        try {
            // An empty buffer, or an offset at or past its end, is reported as a short response
            // rather than an index exception.
            tag = buffer[offset];
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new RemoteException(_messages.getString("response.too_short"));
        }
        offset++;

        // throwIt, throwSubclass and throwError end in a throw on every path, so at most one of
        // these branches runs and the last check only sees tags none of them handled.
        if (tag == EXCEPTION_TAG) {
            throwIt(buffer, offset);
        }
        if (tag == EXCEPTION_SUBCLASS_TAG) {
            throwSubclass(buffer, offset);
        }
        if (tag == ERROR_TAG) { //remote system error
            throwError(buffer, offset);
        }
        // Any tag besides the four defined ends here; returning normally means the tag was
        // NORMAL_TAG.
        if (tag != NORMAL_TAG) {
            throw new RemoteException(_messages.getString("unsupported.1"));
        }
    }

    /**
     * Throws the exact exception type the card reported. The two-byte reason is read for every
     * type, so even a Throwable report needs three bytes after the tag, but only the card-side
     * exception classes receive it; java.lang, java.io and java.rmi types get only a bundle
     * message.
     */
    private void throwIt(byte[] apdu, int offset) throws Exception {
        byte exception_type;
        short reason;
        try {
            exception_type = apdu[offset];
            reason = readShort(apdu, (offset+1));
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new RemoteException(_messages.getString("response.too_short"));
        }
        switch (exception_type) {
        case UtilException_Type:
            throw new UtilException(reason);
        case Throwable_Type:
            throw new Exception(_messages.getString("thrown.throwable"));
        case ArithmeticException_Type:
            throw new ArithmeticException(_messages.getString("thrown.exact"));
        case ArrayIndexOutOfBoundsException_Type:
            throw new ArrayIndexOutOfBoundsException(_messages.getString("thrown.exact"));
        case ArrayStoreException_Type:
            throw new ArrayStoreException(_messages.getString("thrown.exact"));
        case ClassCastException_Type:
            throw new ClassCastException(_messages.getString("thrown.exact"));
        case Exception_Type:
            throw new Exception(_messages.getString("thrown.exact"));
        case IndexOutOfBoundsException_Type:
            throw new IndexOutOfBoundsException(_messages.getString("thrown.exact"));
        case NegativeArraySizeException_Type:
            throw new NegativeArraySizeException(_messages.getString("thrown.exact"));
        case NullPointerException_Type:
            throw new NullPointerException(_messages.getString("thrown.exact"));
        case RuntimeException_Type:
            throw new RuntimeException(_messages.getString("thrown.exact"));
        case SecurityException_Type:
            throw new SecurityException(_messages.getString("thrown.exact"));
        case java_io_IOException_Type:
            throw new IOException(_messages.getString("thrown.exact"));
        case java_rmi_RemoteException_Type:
            throw new RemoteException(_messages.getString("thrown.exact"));
        case APDUException_Type:
            throw new APDUException(reason);
        case CardException_Type:
            throw new CardException(reason);
        case CardRuntimeException_Type:
            throw new CardRuntimeException(reason);
        case ISOException_Type:
            throw new ISOException(reason);
        case PINException_Type:
            throw new PINException(reason);
        case SystemException_Type:
            throw new SystemException(reason);
        case TransactionException_Type:
            throw new TransactionException(reason);
        case UserException_Type:
            throw new UserException(reason);
        case CryptoException_Type:
            throw new CryptoException(reason);
        case ServiceException_Type:
            throw new ServiceException(reason);
        case BioException_Type:
            throw new BioException(reason);
        case ExternalException_Type:
            throw new ExternalException(reason);
        case TLVException_Type:
            throw new TLVException(reason);
        default:
            // Unknown type codes, including the gaps between the groups such as 13 to 31, become a
            // RemoteException.
            throw new RemoteException(_messages.getString("thrown.unknown"));
        }
    }

    /**
     * Used when the card reports that the thrown object was a subclass of the coded type. Standard
     * Java types are thrown as that base type with a subclass message, and card-side types as the
     * matching Subclass class built from the message and the reason.
     */
    private void throwSubclass(byte[] apdu, int offset) throws Exception {
        byte exception_type = apdu[offset];
        short reason = readShort(apdu, (offset+1));

        switch (exception_type) {
        case UtilException_Type:
            throw new UtilExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case Throwable_Type:
            // Throwable is mapped to Exception here too, with its own subclass message key.
            throw new Exception(_messages.getString("thrown.throwable_subclass"));
        case ArithmeticException_Type:
            throw new ArithmeticException(_messages.getString("thrown.subclass"));
        case ArrayIndexOutOfBoundsException_Type:
            throw new ArrayIndexOutOfBoundsException(_messages.getString("thrown.subclass"));
        case ArrayStoreException_Type:
            throw new ArrayStoreException(_messages.getString("thrown.subclass"));
        case ClassCastException_Type:
            throw new ClassCastException(_messages.getString("thrown.subclass"));
        case Exception_Type:
            throw new Exception(_messages.getString("thrown.subclass"));
        case IndexOutOfBoundsException_Type:
            throw new IndexOutOfBoundsException(_messages.getString("thrown.subclass"));
        case NegativeArraySizeException_Type:
            throw new NegativeArraySizeException(_messages.getString("thrown.subclass"));
        case NullPointerException_Type:
            throw new NullPointerException(_messages.getString("thrown.subclass"));
        case RuntimeException_Type:
            throw new RuntimeException(_messages.getString("thrown.subclass"));
        case SecurityException_Type:
            throw new SecurityException(_messages.getString("thrown.subclass"));
        case java_io_IOException_Type:
            throw new IOException(_messages.getString("thrown.subclass"));
        case java_rmi_RemoteException_Type:
            throw new RemoteException(_messages.getString("thrown.subclass"));
        case APDUException_Type:
            throw new APDUExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case CardException_Type:
            throw new CardExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case CardRuntimeException_Type:
            throw new CardRuntimeExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case ISOException_Type:
            throw new ISOExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case PINException_Type:
            throw new PINExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case SystemException_Type:
            throw new SystemExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case TransactionException_Type:
            throw new TransactionExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case UserException_Type:
            throw new UserExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case CryptoException_Type:
            throw new CryptoExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case ServiceException_Type:
            throw new ServiceExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case BioException_Type:
            throw new BioExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case ExternalException_Type:
            throw new ExternalExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        case TLVException_Type:
            throw new TLVExceptionSubclass(_messages.getString("thrown.subclass"), reason);
        default:
            // An unknown subclass code has its own message key, separate from the exact-type case.
            throw new RemoteException(_messages.getString("thrown.unknown_subclass"));
        }
    }

    /**
     * After the error tag comes a signed two-byte code; each of 1 to 6 has its own bundle message,
     * and any other value, including 0 and negatives, maps to error.unsupported. Every path throws
     * RemoteException.
     */
    private void throwError(byte[] apdu, int offset) throws RemoteException {
        short error_type = readShort(apdu, offset);
        switch (error_type) {
        case 1:
            throw new RemoteException(_messages.getString("error.1"));
        case 2:
            throw new RemoteException(_messages.getString("error.2"));
        case 3:
            throw new RemoteException(_messages.getString("error.3"));
        case 4:
            throw new RemoteException(_messages.getString("error.4"));
        case 5:
            throw new RemoteException(_messages.getString("error.5"));
        case 6:
            throw new RemoteException(_messages.getString("error.6"));
        default:
            throw new RemoteException(_messages.getString("error.unsupported"));
        }
    }
}
