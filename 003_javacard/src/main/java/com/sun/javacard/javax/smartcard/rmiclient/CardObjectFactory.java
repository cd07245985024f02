package com.sun.javacard.javax.smartcard.rmiclient;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.StubNotFoundException;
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

/**
 * The <code>CardObjectFactory</code> class is the base of the 
 * factory that creates Remote and Non-Remote objects from card responses,
 * and rethrows exceptions and errors reported by the card.
 */
public abstract class CardObjectFactory
{
	/**
	 * Descriptive error messages that would be suitable for display in
	 * localized constructions.
	 */
	private static ResourceBundle _messages = 
		ResourceBundle.getBundle("com/sun/javacard/javax/smartcard/rmiclient/MessagesBundle");

	/** 
	 * Normal object tag.
	 */
	private static final byte NORMAL_TAG = (byte)0x81;

	/**
	 * Exception tag, followed by Throwable_Type [, reason]
	 */
	private static final byte EXCEPTION_TAG = (byte)0x82;

	/**
	 * Exception subclass tag, followed by Throwable_Type and reason
	 */
	private static final byte EXCEPTION_SUBCLASS_TAG = (byte)0x83;

	/**
	 * Error tag, followed by a short error type
	 */
	private static final byte ERROR_TAG = (byte)0x99;

	public static final byte REF_FORMAT_NONE = (byte)0x00;
	public static final byte REF_FORMAT_CLASS = (byte)0x01;
	public static final byte REF_FORMAT_INTERFACES = (byte)0x02;
	/**
	 * Zero until setINSByte is called; this class only stores it.
	 */
	private byte invokeINS = 0;

	/**
	 * The accessor used to talk to the card.
	 */
	protected CardAccessor cardAccessor = null;

	/**
	 * These codes must match the type byte the card sends after an exception tag; the values are
	 * not contiguous across groups.
	 */
	private static final byte Throwable_Type			= (byte)0;
	private static final byte ArithmeticException_Type		= (byte)1;
	private static final byte ArrayIndexOutOfBoundsException_Type	= (byte)2;
	private static final byte ArrayStoreException_Type		= (byte)3;
	private static final byte ClassCastException_Type		= (byte)4;
	private static final byte Exception_Type			= (byte)5;
	private static final byte IndexOutOfBoundsException_Type	= (byte)6;
	private static final byte NegativeArraySizeException_Type	= (byte)7;
	private static final byte NullPointerException_Type		= (byte)8;
	private static final byte RuntimeException_Type			= (byte)9;
	private static final byte SecurityException_Type		= (byte)10;
	private static final byte java_io_IOException_Type		= (byte)11;
	private static final byte java_rmi_RemoteException_Type		= (byte)12;
	private static final byte APDUException_Type			= (byte)32;
	private static final byte CardException_Type			= (byte)33;
	private static final byte CardRuntimeException_Type		= (byte)34;
	private static final byte ISOException_Type			= (byte)35;
	private static final byte PINException_Type			= (byte)36;
	private static final byte SystemException_Type			= (byte)37;
	private static final byte TransactionException_Type		= (byte)38;
	private static final byte UserException_Type			= (byte)39;
	private static final byte CryptoException_Type			= (byte)48;
	private static final byte ServiceException_Type			= (byte)64;

	public CardObjectFactory(CardAccessor accessor)
	{
		cardAccessor = accessor;
	}

	/**
	 * Reads an object of the given type from the response, or throws
	 * the exception the response reports.
	 */
	public Object getObject(byte[] buffer, int tagOffset, Class type)
		throws RemoteException, StubNotFoundException, Exception 
	{
		// Any exception, error, or unknown tag is thrown before decoding, so decoding only runs on
		// NORMAL_TAG.
		throwException(buffer, tagOffset);

		try {
			String tName = type.getName();
			// Arrays and the listed primitive names are decoded inline; every other type is
			// treated as a remote reference.
			if (tName.startsWith("[") ||
			    ("boolean".equals(tName)) ||
			    ("byte".equals(tName)) ||
			    ("short".equals(tName)) ||
			    ("int".equals(tName)) ||
			    ("void".equals(tName))) {
				return getNonRemoteObject(buffer, tagOffset, type);
			}
			return getRemoteObject(buffer, tagOffset);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// Reads past the end of the response become a RemoteException; getNonRemoteObject
			// rechecks the tag, which is redundant but harmless.
			throw new RemoteException(_messages.getString("response.too_short"));
		}
	}

	/*
	 * Read a Remote Object data from the passed byte array.
	 */
	protected abstract Remote getRemoteObject(byte[] data, int offset)
		throws Exception;

	/**
	 * Read a non-Remote object.
	 */
	private Object getNonRemoteObject(byte[] data, int offset, Class type)
		throws RemoteException, Exception 
	{
		throwException(data, offset);
		// Values start one byte after the tag.
		int dataOffset = offset + 1; //skipping the tag

		String tName = type.getName();
		if ("boolean".equals(tName)) {
			return readBooleanObject(data, dataOffset);
		}
		else if ("byte".equals(tName)) {
			return readByteObject(data, dataOffset);
		}
		else if ("short".equals(tName)) {
			return readShortObject(data,  dataOffset);
		}
		else if ("int".equals(tName)) {
			return readIntegerObject(data, dataOffset);
		}
		else if ("void".equals(tName)) {
			return readVoidObject(data, dataOffset);
		}
		else if ("[Z".equals(tName)) {
			return readBooleanArray( data, dataOffset);
		}
		else if ("[B".equals(tName)) {
			return readByteArray( data, dataOffset);
		}
		else if ("[S".equals(tName)) {
			return readShortArray( data, dataOffset);
		}
		else if ("[I".equals(tName)) {
			return readIntArray( data, dataOffset);
		}
		// An array type other than boolean, byte, short or int arrays ends up here.
		throw new RemoteException(_messages.getString("other.1"));
	}

	/**
	 * Set the INS byte for the specific <code>CardService</code> implementation
	 * used by this <code>CardObjectFactory</code>.
	 * 
	 * @param ins optional instruction byte for this card service implementation
	 */
	public void setINSByte(byte ins) {
		invokeINS = ins;
	}

	/**
	 * Return the INS byte set for this factory
	 * 
	 * @return the INS byte set for this factory
	 */
	public byte getINSByte() {
		return invokeINS;
	}

	/**
	 * Determines the reference format used in this <code>CardObjectFactory</code>.
	 *
	 * @return the REF_FORMAT_XXX type of reference to use
	 */
	public abstract byte getRemoteRefFormat();

	/**
	 * Read a boolean from an array offset.
	 */
	private boolean readBoolean(byte[] apdu, int offset)
	{
		// Any nonzero byte reads as true.
		if (apdu[offset] == 0x00) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Read a byte (or unsigned byte) from an array offset.
	 */
	private byte readByte(byte[] apdu, int offset)
	{
		return apdu[offset];
	}

	/**
	 * Read a short from an array offset.
	 */
	private short readShort(byte[] apdu, int offset)
	{
		// Big-endian: bytes 0x12 0x34 give 0x1234. The high byte keeps its sign, so 0xFF 0xFE
		// gives -2.
		return (short)((apdu[offset] << 8) | (apdu[offset + 1] & 0xff)); 
	}

	/**
	 * Read an integer from an array offset.
	 */
	private int readInt(byte[] apdu, int offset)
	{
		// Big-endian with the lower bytes masked; bytes 0x00 0x00 0x01 0x00 give 256.
		int anInt =  (apdu[offset] << 24) 
				| ((apdu[offset+1] << 16) & 0x00ff0000)
				| ((apdu[offset+2] << 8) & 0x0000ff00) 
				| (apdu[offset+3] & 0x000000ff);
		return anInt;
	}

	/**
	 * Read Boolean values from the first byte.
	 *
	 * It is understood that subsequent bytes may contain more trailing 
	 * elements, but these are ignored.
	 *
	 * @return Object
	 */
	private Boolean readBooleanObject(byte[] apdu, int offset)	
	{
		boolean b = readBoolean(apdu, offset);
		return new Boolean(b);
	}

	/**
	 * Get Byte value from first byte.
	 *
	 * It is understood that subsequent bytes may contain more trailing 
	 * elements, but these are ignored.
	 *
	 * @return Object
	 */
	private Byte readByteObject(byte[] apdu, int offset)
	{
		byte b = readByte(apdu, offset);
		return new Byte(b);
	}

	/**
	 * Read a Short value from the first 2 bytes.
	 *
	 * It is understood that subsequent bytes may contain more trailing 
	 * elements, but these are ignored.
	 *
	 * @return Object
	 */
	private Short readShortObject(byte[] apdu, int offset)
	{
		short s = readShort(apdu, offset);
		return new Short(s);
	}

	/**
	 * Read an Integer value from the first 4 bytes.
	 *
	 * It is understood that subsequent bytes may contain more trailing 
	 * elements, but these are ignored.
	 *
	 * @return Object
	 */
	private Integer readIntegerObject(byte[] apdu, int offset)
	{
		int i = readInt(apdu, offset);
		return new Integer(i);
	}

	/**
	 * Read an Void value, which will return a null.
	 *
	 * It is understood that subsequent bytes may contain more trailing 
	 * elements, but these are ignored.
	 *
	 * @return Object
	 */
	private Void readVoidObject(byte[] apdu, int offset)
	{
		return null;
	}

	/**
	 * Return a boolean array.
	 */
	private boolean[] readBooleanArray(byte[] apdu, int offset)
	{
		// A length byte of 0xFF means a null array, so real arrays hold at most 254 elements.
		if ((byte)0xff == apdu[offset]) {
			return null;
		} else {
			// A length byte such as 0x03 means three one-byte elements follow.
			int n = apdu[offset] & 0xFF; 
			int curr_offset = offset + 1;
			boolean[] res = new boolean[n];
			for (int i = 0; i < n; i++) {
				res[i] = readBoolean(apdu, curr_offset);
				curr_offset ++;
			}
			return res;
		} 
	}

	/**
	 * Return a byte array.
	 */
	private byte[] readByteArray(byte[] apdu, int offset)
	{
		if ((byte)0xff == apdu[offset]) {
			return null;
		} else {
			int n = apdu[offset] & 0xFF; 
			int curr_offset = offset + 1;
			byte[] res = new byte[n];
			for (int i = 0; i < n; i++) {
				res[i] = readByte(apdu, curr_offset);
				curr_offset++;
			}
			return res;
		} 
	}

	/**
	 * Return a short array.
	 */
	private short[] readShortArray(byte[] apdu, int offset)
	{
		if ((byte)0xff == apdu[offset]) {
			return null;
		} else {
			// Each element takes 2 bytes, so n elements need 1 + 2n bytes after the tag.
			int n = apdu[offset] & 0xFF; 
			int curr_offset = offset + 1;
			short[] res = new short[n];
			for (int i = 0; i < n; i++) {
				res[i] = readShort(apdu, curr_offset);
				curr_offset += 2;
			}
			return res;
		} 
	}

	/**
	 * Return an int array.
	 */
	private int[] readIntArray(byte[] apdu, int offset)
	{
		if ((byte)0xff == apdu[offset]) {
			return null;
		} else {
			// Each element takes 4 bytes, so n elements need 1 + 4n bytes after the tag.
			int n = apdu[offset] & 0xFF; 
			int curr_offset = offset + 1;
			int[] res = new int[n];
			for (int i = 0; i < n; i++) {
				res[i] = readInt(apdu, curr_offset);
				curr_offset += 4;
			}
			return res;
		} 
	}

	/*
	 *
	 * Check for exceptions and throw them.
	 *
	 */
	private void throwException(byte[] buffer, int tagOffset)
		throws Exception
	{
		byte tag;
		int dataOffset;
		try {
			tag = buffer[tagOffset]; 
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// An empty buffer or an offset past the end is reported as a too-short response.
			throw new RemoteException(_messages.getString("response.too_short")); 
		}
		dataOffset = tagOffset + 1;
		if (tag == EXCEPTION_TAG) {
			throwIt(buffer, dataOffset);
		}
		else if (tag == EXCEPTION_SUBCLASS_TAG) {
			throwSubclass(buffer, dataOffset);
		}
		else if (tag == ERROR_TAG) {
			throwError(buffer, dataOffset);
		}
		else if (tag == NORMAL_TAG) {
			return;
		}
		else {
			// A tag other than the four known ones is rejected rather than decoded.
			throw new RemoteException(_messages.getString("unsupported.1"));
		}
	}

	/*
	 * Give type offset, throw corresponding exception.
	 */
	private void throwIt(byte[] apdu, int offset)
		throws Exception
	{
		byte type;
		short reason;

		try {
			type = apdu[offset]; 
			// The reason is read even for Java exception types that do not use it, so the response
			// must carry all three bytes.
			reason = readShort(apdu, offset + 1);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			throw new RemoteException(_messages.getString("response.too_short"));
		}

		// The Java types get only a localized message; the card framework types get the card's
		// reason code.
		switch (type) 
		{
			case Throwable_Type :
				throw new Exception(_messages.getString("thrown.throwable")); 
			case ArithmeticException_Type :
				throw new ArithmeticException(_messages.getString("thrown.exact")); 
			case ArrayIndexOutOfBoundsException_Type :
				throw new ArrayIndexOutOfBoundsException(_messages.getString("thrown.exact"));
			case ArrayStoreException_Type :
				throw new ArrayStoreException(_messages.getString("thrown.exact"));
			case ClassCastException_Type :
				throw new ClassCastException(_messages.getString("thrown.exact"));
			case Exception_Type : 
				throw new Exception(_messages.getString("thrown.exact")); 
			case IndexOutOfBoundsException_Type :
				throw new IndexOutOfBoundsException(_messages.getString("thrown.exact"));
			case  NegativeArraySizeException_Type :
				throw new NegativeArraySizeException(_messages.getString("thrown.exact"));
			case NullPointerException_Type :
				throw new NullPointerException(_messages.getString("thrown.exact"));
			case RuntimeException_Type :
				throw new RuntimeException(_messages.getString("thrown.exact"));
			case SecurityException_Type :
				throw new SecurityException(_messages.getString("thrown.exact"));
			case java_io_IOException_Type :
				throw new IOException(_messages.getString("thrown.exact"));
			case java_rmi_RemoteException_Type : 
				throw new RemoteException(_messages.getString("thrown.exact"));
			case APDUException_Type :
				throw new APDUException(reason);
			case CardException_Type :
				throw new CardException(reason);
			case CardRuntimeException_Type :
				throw new CardRuntimeException(reason);
			case ISOException_Type :
				throw new ISOException(reason);
			case PINException_Type :
				throw new PINException(reason);
			case SystemException_Type :
				throw new SystemException(reason);
			case TransactionException_Type :
				throw new TransactionException(reason);	
			case UserException_Type :
				throw new UserException(reason);
			case CryptoException_Type :
				throw new CryptoException(reason);
			case ServiceException_Type :
				throw new ServiceException(reason);
			default:
				throw new RemoteException(_messages.getString("thrown.unknown"));
		}
	}

	/*
	 * Give tag type and  offset for subclass of exception, throw object
	 */
	private void throwSubclass(byte[] apdu, int offset)
		throws Exception
	{
		// Unlike throwIt, a truncated buffer here throws a raw ArrayIndexOutOfBoundsException
		// instead of a RemoteException.
		byte type = apdu[offset];
		short reason = readShort(apdu, offset + 1);

		// Framework types map to the local subclasses, which carry the subclass message; Java
		// types only change their message text.
		switch (type) 
		{
			case Throwable_Type :
				throw new Exception(_messages.getString("thrown.throwable_subclass"));
			case ArithmeticException_Type :
				throw new ArithmeticException(_messages.getString("thrown.subclass")); 
			case ArrayIndexOutOfBoundsException_Type :
				throw new ArrayIndexOutOfBoundsException(_messages.getString("thrown.subclass"));
			case ArrayStoreException_Type :
				throw new ArrayStoreException(_messages.getString("thrown.subclass"));
			case ClassCastException_Type :
				throw new ClassCastException(_messages.getString("thrown.subclass"));
			case Exception_Type : 
				throw new Exception(_messages.getString("thrown.subclass")); 
			case IndexOutOfBoundsException_Type :
				throw new IndexOutOfBoundsException(_messages.getString("thrown.subclass"));
			case  NegativeArraySizeException_Type :
				throw new NegativeArraySizeException(_messages.getString("thrown.subclass"));
			case NullPointerException_Type :
				throw new NullPointerException(_messages.getString("thrown.subclass"));
			case RuntimeException_Type :
				throw new RuntimeException(_messages.getString("thrown.subclass"));
			case SecurityException_Type :
				throw new SecurityException(_messages.getString("thrown.subclass"));
			case java_io_IOException_Type :
				throw new IOException(_messages.getString("thrown.subclass"));
			case java_rmi_RemoteException_Type : 
				throw new RemoteException(_messages.getString("thrown.subclass"));
			case APDUException_Type :
				throw new APDUExceptionSubclass(_messages.getString("thrown.subclass"), reason);
			case CardException_Type :
				throw new CardExceptionSubclass(_messages.getString("thrown.subclass"), reason);
			case CardRuntimeException_Type :
				throw new CardRuntimeExceptionSubclass(_messages.getString("thrown.subclass"), reason);
			case ISOException_Type :
				throw new ISOExceptionSubclass(_messages.getString("thrown.subclass"), reason);
			case PINException_Type :
				throw new PINExceptionSubclass(_messages.getString("thrown.subclass"), reason);
			case SystemException_Type :
				throw new SystemExceptionSubclass(_messages.getString("thrown.subclass"), reason);
			case TransactionException_Type :
				throw new TransactionExceptionSubclass(_messages.getString("thrown.subclass"), reason);	
			case UserException_Type :
				throw new UserExceptionSubclass(_messages.getString("thrown.subclass"), reason);
			case CryptoException_Type :
				throw new CryptoExceptionSubclass(_messages.getString("thrown.subclass"), reason);
			case ServiceException_Type :
				throw new ServiceExceptionSubclass(_messages.getString("thrown.subclass"), reason);
			default:
				throw new RemoteException(_messages.getString("thrown.unknown_subclass"));
		}
	}

	/*
	 *
	 * Throw errors
	 *
	 */
	private void throwError(byte[] apdu, int offset)
		throws RemoteException
	{
		// Error codes are two bytes; every code maps to a RemoteException, and codes outside 1..6
		// use the unsupported message.
		short error_type = readShort(apdu, offset);

		switch((int)error_type)
		{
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
			default :
				throw new RemoteException(_messages.getString("error.unsupported"));
		}
	}
}
